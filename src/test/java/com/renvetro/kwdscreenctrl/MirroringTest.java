/*
 * Robolectric checks of connecting and mirroring. System properties set before or during a test
 * choose the display info (width, height, bezel x, bezel y), a refused connection or the frame
 * loss. The assertions count remotouch_jni log lines. The tests cover the display mode and screen
 * layout for each resolution, the refusal path, touches sent as fractions of the image, and
 * blocked touches with the connect button's restart. They also cover pause and resume, the
 * renderer's calls into the native player, and the bad-network toast.
 */
package com.renvetro.kwdscreenctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** Connect and mirror, touches, the connect button, rendering. */
public class MirroringTest extends ReadyTvTestBase {

    @Test
    public void connectMirrorsPerDisplayMode() throws Exception {
        System.setProperty("remotouch.display", "1280,768,0,48");
        launch(true);
        waitForMirroring();
        // A 1280 x 768 display gives mode 162, and the screen view is laid out 320 x 199, centred.
        assertEquals(162, activity.displayMode);
        View screen = activity.controlPanel.getScreenView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screen.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(199, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        // Three mirroring starts have been logged by this point.
        assertEquals(3, jni("NativeSetup.RequestMirroringStart()"));
        assertTrue(screen.isShown());
        assertFalse(activity.findViewById(R.id.logo).isShown());
        assertFalse(activity.findViewById(R.id.btn_connect).isEnabled());
        String[] displays = {"1920,1080,0,0", "2560,1600,0,0", "1280,720,0,0", "1000,1000,0,0"};
        int[] modes = {163, 164, 165, 175};
        for (int i = 0; i < 4; i++) {
            System.setProperty("remotouch.display", displays[i]);
            // Message 34 with "address/id" connects again; each new display info yields its own
            // mode, from 163 for 1920 x 1080 to 175 for 1000 x 1000.
            activity.messageHandler.obtainMessage(34, "127.0.0.1/7").sendToTarget();
            int mode = modes[i];
            // The mode is copied into a local because the lambda cannot read the changing loop
            // index i.
            waitFor(() -> activity.displayMode == mode);
        }
    }

    @Test
    public void refusedConnectionToastsAndTheButtonSearches() throws Exception {
        System.setProperty("remotouch.refuse", "true");
        launch(true);
        waitFor(() -> toasted(R.string.server_not_connected));
        assertTrue(activity.findViewById(R.id.logo).isShown());
        // No mirroring start is logged, the logo stays and connect stays on; clicking connect
        // opens the search's wait dialog.
        assertEquals(0, jni("NativeSetup.RequestMirroringStart()"));
        View connect = activity.findViewById(R.id.btn_connect);
        assertTrue(connect.isEnabled());
        connect.performClick();
        assertTrue(activity.waitDialog.isShowing());
    }

    @Test
    public void touchesReachTheServerAsFractionsOfTheImage() throws Exception {
        // WXGA+ crops the bezel from the height: a 2560x1500 image, 320x187.5 on the screen.
        System.setProperty("remotouch.display", "2560,1600,0,100");
        launch(true);
        waitForMirroring();
        View screen = activity.controlPanel.getScreenView();
        // On the 320 px wide image, x 80 is sent as 0.25 and x 240 as 0.75.
        touch(screen, MotionEvent.ACTION_DOWN, 93.75F, 80);
        touch(screen, MotionEvent.ACTION_MOVE, 93.75F, 80, 240);
        touch(screen, MotionEvent.ACTION_UP, 93.75F, 80);
        // The first finger lifted: the one left, id 1, is at index 0.
        touchFrom(screen, MotionEvent.ACTION_MOVE, 93.75F, 1, 240);
        String[] sent = {
                "(0, 0, 0.25, 0.46875, 0, 1, 0)", "(0, 0, 0.25, 0.46875, 0, 1, 1)",
                "(0, 2, 0.25, 0.46875, 0, 2, 0)",
                "(1, 2, 0.75, 0.46875, 1, 2, 0)", "(1, 2, 0.75, 0.46875, 1, 2, 1)",
                "(0, 1, 0.25, 0.46875, 0, 1, 0)", "(0, 1, 0.25, 0.46875, 0, 1, 1)",
                "(1, 2, 0.75, 0.46875, 0, 1, 1)"};
        // Each listed call must appear exactly once, since jni counts the lines that start with
        // it.
        for (String args : sent) {
            assertEquals(args, 1, jni("NativeEvent.TouchInput" + args));
        }
        assertEquals(0, jni("NativeEvent.TouchInput(0, 2, 0.25, 0.46875, 0, 2, 1)"));
    }

    @Test
    public void blockedTouchSendsNothingUntilTheConnectButtonRestarts() throws Exception {
        launch(true);
        waitForMirroring();
        // Message 39 with arg1 64 blocks touches: the next down logs no TouchInput, and the
        // connect button turns on.
        activity.messageHandler.obtainMessage(39, 64, 0, "lost").sendToTarget();
        RtouchLauncher.idle(100);
        View screen = activity.controlPanel.getScreenView();
        touch(screen, MotionEvent.ACTION_DOWN, 50, 80);
        assertEquals(0, jni("NativeEvent.TouchInput"));
        View connect = activity.findViewById(R.id.btn_connect);
        assertTrue(connect.isEnabled());
        // The click closes both native channels once and restarts mirroring, for six starts in
        // all; after that, one down logs two TouchInput lines.
        connect.performClick();
        assertEquals(1, jni("NativeEvent.Close()"));
        assertEquals(1, jni("NativeSetup.Close()"));
        assertEquals(6, jni("NativeSetup.RequestMirroringStart()"));
        assertFalse(connect.isEnabled());
        touch(screen, MotionEvent.ACTION_DOWN, 50, 80);
        assertEquals(2, jni("NativeEvent.TouchInput"));
    }

    @Test
    public void pauseStopsAndResumeRestartsTheStream() throws Exception {
        launch(true);
        waitForMirroring();
        // Pause logs the mirroring stops, closes both channels once and releases the wake lock.
        // setLock(0) takes the lock again, and resume opens the event channel a second time.
        controller.pause();
        assertEquals(6, jni("NativeSetup.RequestMirroringStop()"));
        assertEquals(1, jni("NativeEvent.Close()"));
        assertEquals(1, jni("NativeSetup.Close()"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.serviceHolder.wakeLockHolder.setLock(0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertEquals(2, jni("NativeEvent.Open()"));
        assertEquals(6, jni("NativeSetup.RequestMirroringStart()"));
    }

    @Test
    public void rendererDrivesTheNativePlayer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("debug_mode", true).commit();
        launch(true);
        waitForMirroring();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.controlPanel.getScreenView(), "renderer");
        // This GL10 answers every call with the string, so glGetString yields an extension list
        // containing "_npot" and SetNPOT(true) follows.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> "GL_OES_rgb8_rgba8 GL_OES_texture_npot");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 640, 360);
        // The first size creates the player at 640 x 360; the second resizes it to 800 x 450.
        renderer.onSurfaceChanged(gl, 800, 450);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // Idling delivers the FPS message. Only the first frame posted one, so GetFps is logged
        // once, and W and H show the last size, 800 x 450.
        RtouchLauncher.idle(100);
        assertEquals(1, jni("NativePlayer.SetNPOT(true)"));
        assertEquals(1, jni("NativePlayer.Create(640, 360)"));
        assertEquals(1, jni("NativePlayer.ReSize(800, 450)"));
        assertEquals(2, jni("NativePlayer.Render()"));
        String text = ((TextView) activity.findViewById(R.id.debug_text)).getText().toString();
        assertTrue(text, text.startsWith(" FPS : 0.0\n W: 800\n H: 450\n"));
        assertEquals(1, jni("NativePlayer.GetFps()"));
    }

    @Test
    public void frameLossOverTenChecksToastsBadNetwork() throws Exception {
        launch(true);
        waitForMirroring();
        // By the time the bad-network toast shows, at least ten frame-loss reads of 31 have been
        // logged.
        System.setProperty("remotouch.frameLoss", "31");
        waitFor(() -> toasted(R.string.bad_network));
        assertTrue(jni("NativeSetup.GetFrameLoss() = 31") >= 10);
    }
}
