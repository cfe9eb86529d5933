/*
 * A GLSurfaceView whose drawing is done by a GLRenderer, set once in the constructor.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class RenderView extends GLSurfaceView {
	protected GLRenderer renderer;
	
	public RenderView(Context context)
	{
		super(context);
		renderer = new GLRenderer(context);
		setRenderer(renderer);
	}
	
}
