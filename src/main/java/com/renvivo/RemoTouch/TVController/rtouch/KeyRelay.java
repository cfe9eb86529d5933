/*
 * Loads the saved margin into margin at construction, 0 when none is stored; applyMargin writes a
 * new margin to the preferences and sets it as the button bar's right margin.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.kwdscreenctrl.RtouchActivity;

/**
 * Keeps the soft-key bar's right margin, which follows the menu handle, across starts.
 */
public class KeyRelay {

    private static final String MARGIN = "key_margin";

    private RtouchActivity activity;
    private SharedPreferences preferences;
    public int margin;

    public KeyRelay(RtouchActivity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        margin = preferences.getInt(MARGIN, 0);
    }

    public void applyMargin(int m) {
        // It is saved before the layout change, so the next start's constructor reads the new
        // value.
        preferences.edit().putInt(MARGIN, m).apply();
        View buttonBar = activity.controlPanel.getButtonBar();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttonBar.getLayoutParams();
        params.rightMargin = m;
        // Setting the params again makes the bar lay out with the new margin.
        buttonBar.setLayoutParams(params);
    }
}
