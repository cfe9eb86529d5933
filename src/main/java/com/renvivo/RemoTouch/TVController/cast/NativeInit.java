/*
 * Loads remotouch_jni and runs its native class setup once, when this class is first initialized;
 * calling logLoaded is enough to trigger that.
 */
package com.renvivo.RemoTouch.TVController.cast;

import android.util.Log;

public class NativeInit {
	

    static {        
        System.loadLibrary("remotouch_jni");
        NativeInit.nativeClassInit();
    }
    
    public static void logLoaded() {
    	Log.d("NativeInit", "Loaded");
    }
    
    private static native void nativeClassInit();

}
