package com.renvivo.RemoTouch.TVController.rtouch;

import com.renvetro.kwdscreenctrl.RtouchActivity;
import com.renvivo.RemoTouch.TVController.cast.NativeSetup;

/**
 * Opens the touch and mirroring channels and reads the server's display info, then sends
 * STREAM_CONNECTED (the handler sets up mirroring) or, when a channel or the display info is
 * missing, STREAM_CONNECT_ERROR.
 */
public class StreamLinker extends Thread {

    private RtouchActivity activity;

    public StreamLinker(RtouchActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.openConnections();
        if (activity.touchServerOpen && activity.mirrorServerOpen) {
            NativeSetup.RequestDisplayInfo();
            // Waits at most 3 s for the display info.
            for (int i = 0; i < 30 && !NativeSetup.GetDisplayInfoFlag(); i++) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (NativeSetup.GetDisplayInfoFlag()) {
                float[] info = NativeSetup.GetDisplayInfo();
                activity.sourceWidth = info[0];
                activity.sourceHeight = info[1];
                activity.bezelX = info[2];
                activity.bezelY = info[3];
                activity.messageHandler.sendEmptyMessage(RtouchActivity.STREAM_CONNECTED);
                return;
            }
        }
        activity.messageHandler.sendEmptyMessage(RtouchActivity.STREAM_CONNECT_ERROR);
    }
}
