package com.renvivo.RemoTouch.TVController.rtouch;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import com.renvetro.kwdscreenctrl.RtouchActivity;

public class ServiceHolder {

	private RtouchActivity activity = null;
	
	// -------------------
	// behavior
	// -------------------
	
	// touch state
	public TouchState touchState = null;	
	// sleep blocker
	public WakeLockHolder wakeLockHolder = null;
	// kill background
	public ProcessKiller processKiller = null;
	
	// constructor...
	public ServiceHolder(Context context) {
		// The context must be a RtouchActivity, or the cast throws ClassCastException.
		this.activity = (RtouchActivity)context;
		this.touchState = new TouchState();
		this.wakeLockHolder = new WakeLockHolder();
		this.processKiller = new ProcessKiller();
	}

	// --------------------------------------
	// inner-class 1:
	//
	// touch state
	// --------------------------------------
	public class TouchState {
		
		// private fields
		private long touchTime = 0;
		private int touchCount = 0;
		private float startX = 0;
		private float startY = 0;
		private float lastX = 0;
		
		// constructor
		public TouchState() {}
	}
	
	// --------------------------------------
	// inner-class 2:
	//
	// sleep blocker
	// --------------------------------------
	public class WakeLockHolder {
		
		private PowerManager powerManager = null;
		private PowerManager.WakeLock wakeLock = null;
		
		// constructor
		public WakeLockHolder() {
			powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen and keyboard light on while held.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
		}
		
		// block
		public void setLock(int Mode) 
		{
			// Mode 1 releases the lock and drops it, Mode 0 acquires it (a new one after a drop),
			// and any other value does nothing.
			if (Mode==1){
				if(wakeLock != null)
				{
					wakeLock.release();
					wakeLock=null;
				}
			}
			else if (Mode==0){
	
				if (wakeLock == null) {
					wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
				}
				wakeLock.acquire();
			}
		}
	}
	
	// --------------------------------------
	// inner-class 3:
	//
	// kill background apps
	// --------------------------------------
	public class ProcessKiller {
		
		// constructor
		public ProcessKiller() {}
		
		// public method
		public void kill() {
			ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			// Needs the KILL_BACKGROUND_PROCESSES permission, and targets only this app's own
			// package.
			manager.killBackgroundProcesses(activity.getPackageName());
		}
	}
}
