/*
 * Robolectric checks of the mirrored main screen against a READY server. Soft keys log native
 * requests, and a tap on the menu handle toggles the bottom menu's scroll. A long-press drag moves
 * the handle and clamps it at the edges, while the button bar follows and keeps that margin over a
 * restart. The debug_mode preference decides whether the overlay text fills in. Assertions read
 * the remotouch_jni log lines, which jni counts.
 */
package com.renvetro.kwdscreenctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivo.RemoTouch.TVController.rtouch.BottomMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Soft keys, the bottom menu, moving the handle, the debug overlay. */
public class MainScreenTest extends ReadyTvTestBase {

    /**
     * Grants the permissions at launch, then returns once mirroring has set the scale.
     */
    void launchAndMirror() throws Exception {
        launch(true);
        waitForMirroring();
    }

    @Test
    public void softKeysPressAndRelease() throws Exception {
        launchAndMirror();
        String[] calls = {"RequestVolumeDown", "RequestVolumeUp", "RequestSoftKeyHome"};
        int[] buttons = {R.id.btn_voldown, R.id.btn_volup, R.id.btn_home};
        for (int i = 0; i < 3; i++) {
            View button = activity.findViewById(buttons[i]);
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            assertTrue(button.isPressed());
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            // By now each key has logged one call ending (1) and one ending (2); jni counts lines
            // by prefix.
            assertEquals(1, jni("NativeSetup." + calls[i] + "(1)"));
            assertEquals(1, jni("NativeSetup." + calls[i] + "(2)"));
        }
    }

    /** Draws the window, as the screen would, so the menu's scroll advances. */
    void draw() throws Exception {
        RtouchLauncher.idle(400);
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void handleTapOpensAndClosesTheMenu() throws Exception {
        launchAndMirror();
        View handle = activity.findViewById(R.id.menu_handle);
        BottomMenu menu = activity.findViewById(R.id.scroll_menubar);
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(menu.isExpanded());
        draw();
        // Expanded, the menu scrolls 64 dp: 64 px at density 1 and 128 px at density 2, within
        // half a pixel.
        assertEquals(64 * activity.getResources().getDisplayMetrics().density, menu.getScrollY(), 0.5);
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(menu.isExpanded());
        draw();
        assertEquals(0, menu.getScrollY());
    }

    /** Long-presses the handle, drags it by dx and releases it; answers its right margin. */
    int drag(float dx) throws Exception {
        View handle = activity.findViewById(R.id.menu_handle);
        touch(handle, MotionEvent.ACTION_DOWN, 5, 200);
        // Idling a second passes the long-press timeout, so the move drags the handle instead of
        // finishing a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // touch takes y first, so y stays 5 while x goes from 200 to 200 + dx: a horizontal drag.
        touch(handle, MotionEvent.ACTION_MOVE, 5, 200 + dx);
        touch(handle, MotionEvent.ACTION_UP, 5, 200 + dx);
        RtouchLauncher.idle(100);
        return ((ViewGroup.MarginLayoutParams) handle.getLayoutParams()).rightMargin;
    }

    static int barMargin(RtouchActivity activity) {
        return ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.button_bar).getLayoutParams()).rightMargin;
    }

    @Test
    public void draggedHandleMovesTheBarForTheNextStart() throws Exception {
        launchAndMirror();
        // Enlarged, the handle stands 20 px right, also while dragged; the release puts it back.
        assertEquals(100, drag(-100));
        // Dragging 100 px left gives both the handle and the bar a right margin of 100.
        assertEquals(100, barMargin(activity));
        // A fresh activity must read the saved margin back.
        controller.pause().stop().destroy();
        launchAndMirror();
        assertEquals(100, barMargin(activity));
    }

    @Test
    public void dragPastAnEdgeIsClamped() throws Exception {
        launchAndMirror();
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int handleWidth = activity.findViewById(R.id.menu_handle).getLayoutParams().width;
        // Dragged far left, the margin stops at the screen width less the handle width, which
        // keeps the handle on screen; dragged far right, it stops at 0.
        assertEquals(screenWidth - handleWidth, drag(-1000));
        assertEquals(0, drag(1000));
        assertEquals(0, barMargin(activity));
    }

    @Test
    public void debugOverlayShowsFiguresAndWarnsOnce() throws Exception {
        // commit writes at once, so the settings read during launch already see debug mode on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("debug_mode", true).commit();
        launchAndMirror();
        System.setProperty("remotouch.display", "256,144,0,0");
        for (int i = 0; i < 2; i++) {
            // Message 1 carries the FPS string that the overlay prints; sending it twice must
            // still give only one bad-network toast.
            activity.messageHandler.obtainMessage(1, "59.5").sendToTarget();
            RtouchLauncher.idle(100);
        }
        String text = ((TextView) activity.findViewById(R.id.debug_text)).getText().toString();
        // W and H read 0 because no surface size has reached the renderer in this test; the 256 x
        // 144 display set above shows as width and height.
        assertTrue(text, text.startsWith(" FPS : 59.5\n W: 0\n H: 0\n"));
        assertTrue(text, text.contains("\n width: 256\n height: 144\n"));
        assertEquals(1, shadowOf(activity.getApplication()).getShownToasts().stream()
                .filter(t -> activity.getString(R.string.bad_network).equals(
                        ReflectionHelpers.getField(shadowOf(t), "text"))).count());
    }

    @Test
    public void debugOffLeavesTheTextBlank() throws Exception {
        launchAndMirror();
        activity.messageHandler.obtainMessage(1, "59.5").sendToTarget();
        RtouchLauncher.idle(100);
        // With debug mode off, the text stays a single space.
        assertEquals(" ", ((TextView) activity.findViewById(R.id.debug_text)).getText().toString());
    }
}
