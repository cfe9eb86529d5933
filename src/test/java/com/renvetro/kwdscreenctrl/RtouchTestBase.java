package com.renvetro.kwdscreenctrl;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts RtouchActivity as the launcher does, with the TV stand-in of stubs/ and the server-info
 * file each test sets up, and reads what reached the remotouch_jni stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtouchTestBase {

    static final File SERVER_INFO = new File("/sdcard/kwdscreenctrl/serverinfo.txt");

    ActivityController<RtouchActivity> controller;
    RtouchActivity activity;
    static Process tv;

    /** Starts the TV stand-in answering as id with status (READY or BUSY). */
    static void startTv(String id, String status) throws IOException {
        tv = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TvStandIn.java", id, status)
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(tv.getInputStream())).readLine(); // listening
    }

    static void stopTv() throws InterruptedException {
        if (tv != null) {
            tv.destroy();
            tv.waitFor();
            tv = null;
        }
    }

    /** Keeps address as the last server, or no file when null. */
    static void saveServer(String address) throws IOException {
        SERVER_INFO.delete();
        if (address != null) {
            SERVER_INFO.getParentFile().mkdirs();
            Files.writeString(SERVER_INFO.toPath(), address + "\n");
        }
    }

    void launch(boolean grant) {
        controller = RtouchLauncher.start(grant);
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            RtouchLauncher.idle(100);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** How many remotouch_jni lines start with the given call. */
    static long jni(String call) {
        return ShadowLog.getLogsForTag("remotouch_jni").stream().filter(item -> item.msg.startsWith(call)).count();
    }

    static boolean toasted(int text) {
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
    }

    /** Waits until a server has been connected and its screen is mirrored. */
    void waitForMirroring() throws InterruptedException {
        // setupMirroring keeps the size of the image as the scale.
        waitFor(() -> activity.scaleX != 1.0F);
    }

    /** Touches the view with one pointer at each x, all at y. */
    static void touch(View view, int action, float y, float... xs) {
        touchFrom(view, action, y, 0, xs);
    }

    /** As touch, with pointer ids counted from firstId. */
    static void touchFrom(View view, int action, float y, int firstId, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Pause interrupts the search; the next test needs its UDP port 5671 free.
        for (int i = 0; i < 100; i++) {
            try (DatagramSocket socket = new DatagramSocket(5671, InetAddress.getByName("127.0.0.1"))) {
                break;
            } catch (SocketException busy) {
                Thread.sleep(100);
            }
        }
        System.clearProperty("remotouch.refuse");
        System.clearProperty("remotouch.display");
        System.clearProperty("remotouch.frameLoss");
    }
}
