/*
 * A LinearLayout that paints its own rounded panel behind its children. dispatchDraw fills a
 * rectangle the size of the measured view, with a 5 px corner radius, in translucent gray. It then
 * strokes the same rectangle with a 4 px white border and calls super, so the children are drawn
 * on top.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PanelLayout extends LinearLayout {
	
	private Paint innerPaint;
	private Paint borderPaint;
	
	public PanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public PanelLayout(Context context) {
		super(context);
		initPaints();
	}
	
	private void initPaints() {
		innerPaint  = new Paint();
		innerPaint.setARGB(225, 120, 120, 120);
		innerPaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(4f);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		rect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		canvas.drawRoundRect(rect, 5, 5, innerPaint);
		canvas.drawRoundRect(rect, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Replacing a paint does not invalidate the view; the new look shows on the next draw.
	 */
	public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
	}
	
	public void setInnerPaint(Paint innerPaint) {
		this.innerPaint = innerPaint;
	}

}
