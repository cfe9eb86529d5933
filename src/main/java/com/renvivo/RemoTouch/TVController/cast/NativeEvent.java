package com.renvivo.RemoTouch.TVController.cast;

/**
 * {@link NativeEvent} TouchInput() メソッドを通して
 * JNI経由でサーバー側に伝える。
 */
public class NativeEvent {

	public static native boolean Open();
	public static native boolean Close();
	/**
	 * Sends one touch sample across JNI; X and Y are ints, so callers must round float
	 * coordinates.
	 */
	public static native void TouchInput(int Action,
            								int PointerID,
            								float pressure,
            								float size,
            								int X,
            								int Y,
            								int PointerCount);
	
}
