package com.renvivo.RemoTouch.TVController.cast;

/**
 * {@link NativeEvent} TouchInput() メソッドを通して
 * JNI経由でサーバー側に伝える。
 */
public class NativeEvent {

	public static native boolean Open();
	public static native boolean Close();
	/**
	 * Sends one touch sample across JNI; X and Y are fractions of the displayed image, and
	 * TargetView is 0 for the mask view and 1 for the action view.
	 */
	public static native void TouchInput(int PointerID,
            								int Action,
            								float X,
            								float Y,
            								int PointerIndex,
            								int PointerCount,
            								int TargetView);
	
}
