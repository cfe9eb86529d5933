/*
 * Declares JNI calls for native drawing: create at a size, render, resize, switch NPOT mode and
 * read the frame rate.
 */
package com.renvivo.RemoTouch.TVController.cast;

public class NativePlayer {
	
	public static native void Create(int Width, int Height);
	public static native float GetFps();
	public static native int  Render();
	public static native void ReSize(int Width, int Height);
	public static native void SetNPOT(boolean IsNpot);
	
}
