/*
 * Handles touches on the menu handle: a tap slides the bottom menu open or shut. A long press,
 * allowed only while the menu is closed, turns the handle into an enlarged knob that moves
 * sideways by changing its right margin. The GestureDetector sees each event first, so its
 * long-press callback sets dragging before the following MOVE events. On release after a drag, the
 * handle gets its size back, snaps to an edge if it reached a limit, and its final margin is
 * posted to the handler.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvetro.kwdscreenctrl.R;
import com.renvetro.kwdscreenctrl.RtouchActivity;

class MenuTouchListener implements View.OnTouchListener {
        Context context = null;
        Handler handler = null;
        private GestureDetector gestureDetector = null;
        private BottomMenu bottomMenu;
        private ImageView menuHandle;
        private boolean dragging = false;
        private float startRawX = 0;
        private int startMargin;
        private int screenWidth;
        private int originalWidth;
        private int originalHeight;
        private final int minMargin = -20;
        public int enlargedWidth = 0;
        public int enlargedHeight = 0;
        
    	/**
    	 * Both views must exist in rtouchLayout under these ids, and the handle's layout params
    	 * must be MarginLayoutParams for the casts below to work.
    	 */
    	public  MenuTouchListener(Context context, Handler handler, LinearLayout rtouchLayout) {
            	   this.context = context;
                   this.handler = handler;
                   bottomMenu = (BottomMenu)rtouchLayout.findViewById(R.id.scroll_menubar);
                   menuHandle = (ImageView)rtouchLayout.findViewById(R.id.menu_handle);
                   
                   gestureDetector = new GestureDetector(this.context,
                           new GestureDetector.SimpleOnGestureListener() {
                    	   	
                		    	@Override
                		    	public void onLongPress(MotionEvent e) {
                		    		if (!bottomMenu.isExpanded()) {
                		        		WindowManager wm = (WindowManager)MenuTouchListener.this.context.getSystemService(Context.WINDOW_SERVICE);
                		        		screenWidth = wm.getDefaultDisplay().getWidth();
                		    			dragging = true;
										ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) menuHandle.getLayoutParams();
										originalWidth = param.width;
										originalHeight = param.height;
										// This 20 px shift to the right is matched by the -20 in
										// the MOVE formula and undone by the +20 on release.
										param.rightMargin -= 20;
										menuHandle.setLayoutParams(param);
										
		    							// Example: a 100×80 handle becomes 140×104 while dragged,
		    							// and enlargedWidth then sets the right-hand clamp.
		    							param.width = (int)(param.width * 1.4f);
		    							param.height = (int)(param.height * 1.3f);
		    			            	enlargedWidth = param.width;
		    			            	enlargedHeight = param.height;
		                		        menuHandle.setImageResource(R.drawable.touch_enlarge2);
		                		    	menuHandle.setLayoutParams(param);
		    			            	Vibrator vibrator = (Vibrator)MenuTouchListener.this.context.getSystemService(Context.VIBRATOR_SERVICE);
		                		    	vibrator.vibrate(100);
		                		    }
                		    	}
                   });
      	
                   
    	}
    	
        /**
         * Only what and arg1 are set, so the handler reads the margin from arg1.
         */
        private void sendMessage(int what, int arg1) {
            Message msg = Message.obtain(this.handler);
            msg.what = what;
            msg.arg1 = arg1;
            msg.sendToTarget();
        }

    	@Override
    	public boolean onTouch(View v, MotionEvent e) {
    		
    	    // Every event goes to the detector so it can time a long press from DOWN and cancel it
    	    // on UP or on movement.
    	    gestureDetector.onTouchEvent(e); 

            switch (e.getAction() & MotionEvent.ACTION_MASK) {
               case MotionEvent.ACTION_DOWN:
            	   // startMargin is read from v before the long press shifts the margin, which is
            	   // why the MOVE formula subtracts 20.
            	   startRawX = e.getRawX();
            	   ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            	   startMargin = param.rightMargin;
                   break;
               case MotionEvent.ACTION_MOVE:
                   if (dragging) {
	                   float delta = startRawX - e.getRawX();
	                   
	                   ViewGroup.MarginLayoutParams param2 = (ViewGroup.MarginLayoutParams) menuHandle.getLayoutParams();
	                   // Dragging left raises rightMargin: rawX going from 500 to 400 with
	                   // startMargin 30 gives 130, less the 20 px shift while enlarged.
	                   param2.rightMargin = (int)delta + startMargin - 20;
	                   // Clamps to the range from -20 to screenWidth - enlargedWidth + 20; with a
	                   // 1080 px screen and a 140 px enlarged width, the top is 960.
	                   if (param2.rightMargin > screenWidth - enlargedWidth + 20) { 
	                	   param2.rightMargin = screenWidth - enlargedWidth + 20;
	                   }
	                   else if (param2.rightMargin < minMargin) {
	                	   param2.rightMargin = minMargin;
	                   }
	                   menuHandle.setLayoutParams(param2);
                   }
                   break;
               case MotionEvent.ACTION_CANCEL:
               // CANCEL is handled like UP, so a cancelled plain touch also toggles the menu.
               case MotionEvent.ACTION_UP:
            	   if (!dragging) {
	                  bottomMenu.toggle();
            	   }
            	   else {
            		   ViewGroup.MarginLayoutParams param3 = (ViewGroup.MarginLayoutParams) menuHandle.getLayoutParams();
            		   param3.width = originalWidth;
            		   param3.height = originalHeight;
            		   
            		   // Exact equality with a clamp value means the drag ended at that limit.
            		   if (param3.rightMargin == minMargin) {
            			   param3.rightMargin = 0;
            		   }
            		   else if (param3.rightMargin == screenWidth - enlargedWidth + 20) {
            			   // Example: with a 1080 px screen, original width 100 and enlarged width
            			   // 140, a release at 960 becomes 980, which puts the handle flush
            			   // against the left edge.
            			   param3.rightMargin = screenWidth - originalWidth;
            		   }
            		   else {
            			   // Away from the limits, adding 20 undoes the shift made on the long
            			   // press.
            			   param3.rightMargin += 20;
            		   }
            		   
            		   menuHandle.setImageResource(R.drawable.touch01);
            		   menuHandle.setLayoutParams(param3);
            		   
                       dragging = false;
            		   // The final margin is sent as KEY_CHANGED only after a drag; plain taps send
            		   // nothing.
            		   sendMessage(RtouchActivity.KEY_CHANGED, param3.rightMargin);
            	   }
            	   break;
           }
            
    		// Returning true keeps the MOVE and UP events coming to this listener.
    		return true;
    	}
}
