/*
 * A LinearLayout that slides its content with a Scroller to show or hide a menu strip 64 dp high.
 * toggle picks the direction from the current scroll Y and starts a 300 ms animation. The
 * framework then calls computeScroll on each draw, which applies the next offset and asks for
 * another frame until the Scroller finishes.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class BottomMenu extends LinearLayout {

    private boolean expanded = false;
    private Scroller scroller;
    private Context context;
    private int menuHeight;

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public BottomMenu(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * The context must be an Activity, or the cast throws; at density 2.0 the strip is 128 px.
     */
    private void init() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        menuHeight = (int)(64 * metrics.density);
        scroller  = new Scroller(this.context);
    }

    /**
     * Any positive scroll Y counts as open, even partway through an animation, so a second tap
     * while opening reverses from the current position.
     */
    public void toggle() {
        // is it expanded or not?
        if(scroller.getCurrY() > 0) {
            // close it
            scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, scroller.getCurrY() * -1, 300);
            expanded = false;
        } else {
            // Open
            scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, menuHeight, 300 );
            expanded = true;
        } 
        invalidate();
    }

    @Override
    public void computeScroll() {
        if(scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    public boolean isExpanded() {
    	return expanded;
    }

}
