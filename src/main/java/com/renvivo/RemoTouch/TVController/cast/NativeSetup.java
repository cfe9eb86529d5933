/*
 * Declares JNI calls that drive the server link: open and close it, start, stop and set the JPEG
 * quality of mirroring, send volume and home-key presses with an action code, request and read
 * display info, set the server ID, and switch and read debug counters. The Java class holds no
 * state; every result comes from native code.
 */
package com.renvivo.RemoTouch.TVController.cast;

public class NativeSetup {
	
	public static native boolean Open();
    public static native boolean Close();
    public static native void RequestShootMe();
    public static native int GetFrameLoss();
    
    // Debug
    public static native void RequestConnectionCheck(int StartCount);

    //　Volume
    public static native void RequestVolumeUp(int Action);
	public static native void RequestVolumeDown(int Action);
    
    // Softkey
    public static native void RequestSoftKeyHome(int Action);
    
    // Change
    public static native void RequestMirroringJpegQuality(int Quality);
    public static native void RequestMirroringStop();
    public static native void RequestMirroringStart();
    
    // DisplayInfo
    public static native float[] GetDisplayInfo();
    public static native boolean GetDisplayInfoFlag();
    public static native void RequestDisplayInfo();
    
    // ServerId
    public static native void SetServerID(String iServerID);
    
    public static native void SetDebugginOnOff(boolean OnOff);
    public static native int[ ] GetDebugInfo();
	
}
