/*
 * Reads the debug flag (default false) and the JPEG quality (default 80) once, at construction, so
 * later preference changes reach only a new instance.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, read once from the app's default SharedPreferences.
 */
public class Settings {

    public boolean debugMode;
    public int jpegQuality;

    public Settings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        debugMode = preferences.getBoolean("debug_mode", false);
        jpegQuality = preferences.getInt("jpeg_quality", 80);
    }
}
