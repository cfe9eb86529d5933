/*
 * Connects the GL thread's callbacks to the native player. The surface's extension string decides
 * NPOT support, the first size creates the player and later sizes resize it, and each frame
 * renders. Each size is also written to the activity's videoWidth and videoHeight, which the debug
 * overlay prints as W and H.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.renvetro.kwdscreenctrl.RtouchActivity;
import com.renvivo.RemoTouch.TVController.cast.NativePlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the native player on RenderView's GL thread, and sends the FPS as SHOW_DEBUG_LOG
 * about once a second.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    private RtouchActivity activity;
    private boolean created = false;
    /**
     * Starting at 0, the first frame already passes the 1000 ms check and posts its FPS; a second
     * frame within the same second posts nothing.
     */
    private long lastDebugTime = 0;

    public GLRenderer(Context context) {
        this.activity = (RtouchActivity) context;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        NativePlayer.SetNPOT(extensions != null
                && (extensions.contains("_npot") || extensions.contains("non_power_of_two")));
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!created) {
            NativePlayer.Create(width, height);
            created = true;
        } else {
            NativePlayer.ReSize(width, height);
        }
        activity.videoWidth = width;
        activity.videoHeight = height;
    }

    public void onDrawFrame(GL10 gl) {
        NativePlayer.Render();
        long now = System.currentTimeMillis();
        if (now - lastDebugTime >= 1000) {
            lastDebugTime = now;
            activity.messageHandler.obtainMessage(RtouchActivity.SHOW_DEBUG_LOG, String.valueOf(NativePlayer.GetFps())).sendToTarget();
        }
    }
}
