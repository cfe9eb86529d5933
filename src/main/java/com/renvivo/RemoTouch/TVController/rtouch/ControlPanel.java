/*
 * Gathers the views of the rtouch layout for the activity and hands them to the rest of the app.
 * attach sets the content view; findViews then looks up the frame, logo, debug text, menu, button
 * bar and connect button, and places a newly built RenderView inside the screen frame. setHandler
 * gives the menu found there to the handle's touch listener, so it belongs after findViews. The
 * remaining methods toggle the screen view and logo, set the debug text and size the screen view.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kwdscreenctrl.R;

/**
 * Holds the main layout's views. Until attach and findViews have run, showLogo and
 * setConnectEnabled do nothing.
 */
public class ControlPanel {

    /**
     * Kept by findViews; findView looks ids up through it, so findView needs findViews to have run
     * first.
     */
    private Activity activity;
    private FrameLayout screenFrame;
    private RenderView screenView;
    private View logo;
    private TextView debugText;
    private LinearLayout menuLayout;
    private View buttonBar;
    private View connectButton;

    public void attach(Activity activity) {
        activity.setContentView(R.layout.rtouch);
    }

    /**
     * The lookups succeed only after attach, since they search the content view set there.
     */
    public void findViews(Activity activity) {
        this.activity = activity;
        screenFrame = (FrameLayout) activity.findViewById(R.id.screen_frame);
        logo = activity.findViewById(R.id.logo);
        debugText = (TextView) activity.findViewById(R.id.debug_text);
        menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
        buttonBar = activity.findViewById(R.id.button_bar);
        connectButton = activity.findViewById(R.id.btn_connect);
        // RenderView has no XML constructor, so it is created here.
        screenView = new RenderView(activity);
        // As a child of the frame it takes FrameLayout.LayoutParams, which resizeScreen relies on.
        screenFrame.addView(screenView);
    }

    public void setHandler(Activity activity, Handler handler) {
        activity.findViewById(R.id.menu_handle).setOnTouchListener(
                new MenuTouchListener(activity, handler, menuLayout));
    }

    public View findView(int id) {
        return activity.findViewById(id);
    }

    public View getButtonBar() {
        return buttonBar;
    }

    public FrameLayout getScreenFrame() {
        return screenFrame;
    }

    public View getScreenView() {
        return screenView;
    }

    public void setConnectEnabled(boolean enabled) {
        if (connectButton != null) {
            connectButton.setEnabled(enabled);
        }
    }

    public void showScreen() {
        screenView.setVisibility(View.VISIBLE);
    }

    public void hideScreen() {
        screenView.setVisibility(View.INVISIBLE);
    }

    public void showLogo(boolean show) {
        if (logo != null) {
            logo.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setDebugText(String text) {
        debugText.setText(text);
    }

    /**
     * Lays the screen view out at width x height, centred in the frame.
     */
    public void resizeScreen(Activity activity, float width, float height, boolean relayout) {
        // The casts drop fractions, so a 187.5 px height becomes 187.
        screenView.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) height, Gravity.CENTER));
    }
}
