/*
 * Robolectric tests drive the activity through start, the back-key exit dialog and destroy,
 * checking toasts, the wake lock, visible views, dialogs and call counts reported by jni. Most
 * tests save a server address, or none, before launch; destroyStopsEverything also starts a TV
 * with startTv and stops it in a finally block.
 */
package com.renvetro.kwdscreenctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Start, exit and destroy. */
public class StartTest extends RtouchTestBase {

    @Test
    public void grantedStartsAutoModeOnTheMainScreen() throws Exception {
        saveServer(null);
        launch(true);
        assertTrue(toasted(R.string.auto_mode_message));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Exactly one debugging-off call is expected during start.
        assertEquals(1, jni("NativeSetup.SetDebugginOnOff(false)"));
        waitFor(() -> activity.waitDialog != null);
        assertTrue(activity.findViewById(R.id.logo).isShown());
        assertTrue(activity.findViewById(R.id.menu_handle).isShown());
        assertTrue(activity.findViewById(R.id.button_bar).isShown());
    }

    @Test
    public void deniedFinishes() {
        // With false, start ends with a permission toast and the activity finishing, and the
        // auto-mode toast never appears.
        launch(false);
        assertEquals("Should have all permissions to run", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(toasted(R.string.auto_mode_message));
    }

    @Test
    public void backKeyAsksToExit() throws Exception {
        saveServer(null);
        launch(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal settle before checking that the negative button left the activity
        // running.
        RtouchLauncher.idle(100);
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls, since finishing after the positive button need not happen synchronously.
        waitFor(activity::isFinishing);
    }

    @Test
    public void destroyStopsEverything() throws Exception {
        startTv("7", "READY");
        try {
            saveServer("127.0.0.1");
            launch(true);
            waitForMirroring();
            controller.pause().stop();
            // Snapshot after pause and stop so the assertion below counts only stops made by
            // destroy.
            long stops = jni("NativeSetup.RequestMirroringStop()");
            controller.destroy();
            // Destroy must issue exactly three more mirroring-stop calls, e.g. 2 before gives 5
            // after.
            assertEquals(stops + 3, jni("NativeSetup.RequestMirroringStop()"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            assertEquals(activity.getPackageName(), shadowOf(manager).getBackgroundPackage());
        } finally {
            // Stops the TV even when an assertion above fails.
            stopTv();
        }
    }
}
