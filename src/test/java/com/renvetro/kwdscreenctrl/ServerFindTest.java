/*
 * Robolectric checks of finding a server. With a saved address, the launch asks that address
 * first: READY connects and sets the server id, BUSY toasts busy, and silence falls back to a
 * network search under the wait dialog. A search saves and connects a READY server, and toasts for
 * a BUSY one without saving it. After finding none, it retries once before giving up. Cancelling,
 * screen-off and picks from the list through message 34 are covered too.
 */
package com.renvetro.kwdscreenctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

/** Reconnect to the last server, search the network, pick from the list. */
public class ServerFindTest extends RtouchTestBase {

    @After
    public void tvOff() throws InterruptedException {
        // Each test starts its own server with its own id and status, so the server is stopped
        // after every test; stopTv does nothing when none was started.
        stopTv();
    }

    boolean connectEnabled() {
        return activity.findViewById(R.id.btn_connect).isEnabled();
    }

    boolean searching() {
        // The dialog is null before any search has begun, and a null dialog counts as not
        // searching.
        return activity.waitDialog != null && activity.waitDialog.isShowing();
    }

    @Test
    public void savedReadyServerConnects() throws Exception {
        startTv("9", "READY");
        saveServer("127.0.0.1");
        launch(true);
        waitFor(() -> activity.connectDialog != null);
        assertEquals("9", activity.serverId);
        assertEquals(1, jni("NativeSetup.SetServerID(9)"));
        // No wait dialog was ever made, so the saved address connected without a search.
        assertNull(activity.waitDialog);
        waitForMirroring();
    }

    @Test
    public void savedBusyServerToastsBusy() throws Exception {
        startTv("9", "BUSY");
        saveServer("127.0.0.1");
        launch(true);
        waitFor(() -> toasted(R.string.server_status_busy));
        assertTrue(connectEnabled());
        assertNull(activity.connectDialog);
    }

    @Test
    public void savedServerSilentFallsBackToSearch() throws Exception {
        // No server process runs, so the saved address never answers.
        saveServer("127.0.0.1");
        launch(true);
        waitFor(this::searching);
    }

    @Test
    public void searchSelectsSavesAndConnectsTheReadyServer() throws Exception {
        startTv("5", "READY");
        saveServer(null);
        launch(true);
        waitFor(this::searching);
        waitFor(() -> activity.connectDialog != null);
        assertFalse(searching());
        // The found server's address becomes the saved one.
        assertEquals("127.0.0.1", Files.readAllLines(SERVER_INFO.toPath()).get(0));
        assertEquals(1, jni("NativeSetup.SetServerID(5)"));
        waitForMirroring();
    }

    @Test
    public void searchReplyShorterThanTheBufferKeepsItsId() throws Exception {
        saveServer(null);
        launch(true);
        waitFor(this::searching);
        // The id must come out as "5", bounded by the reply's own length rather than the receive
        // buffer's.
        byte[] reply = "TVC201311/READY/5".getBytes();
        try (DatagramSocket tv = new DatagramSocket()) {
            // Repeats from one address make one list entry.
            for (int i = 0; i < 30 && activity.connectDialog == null; i++) {
                // Sent to port 5671, where the search listens, about every 100 ms for at most 30
                // tries, until the connect dialog appears.
                tv.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 5671));
                RtouchLauncher.idle(100);
            }
        }
        assertEquals("5", activity.serverId);
    }

    @Test
    public void searchFindingABusyServerToastsBusy() throws Exception {
        startTv("5", "BUSY");
        saveServer(null);
        launch(true);
        waitFor(() -> toasted(R.string.server_status_busy));
        assertTrue(connectEnabled());
        // A busy server is not saved.
        assertFalse(SERVER_INFO.exists());
    }

    @Test
    public void searchFindingNoneRetriesOnceThenGivesUp() throws Exception {
        saveServer(null);
        launch(true);
        waitFor(() -> toasted(R.string.redetect));
        // After the first empty search, the dialog stays up and no give-up toast has shown yet.
        assertTrue(searching());
        assertFalse(toasted(R.string.server_not_detected));
        waitFor(() -> toasted(R.string.server_not_detected));
        assertTrue(activity.findViewById(R.id.logo).isShown());
        assertTrue(connectEnabled());
    }

    @Test
    public void cancellingTheWaitDialogStopsTheSearch() throws Exception {
        saveServer(null);
        launch(true);
        waitFor(this::searching);
        activity.waitDialog.cancel();
        RtouchLauncher.idle(100);
        // Cancelling interrupts the detect thread; join waits up to 5 s for it to end, and after
        // that no retry toast may follow.
        assertTrue(activity.detectThread.isInterrupted());
        activity.detectThread.join(5000);
        RtouchLauncher.idle(500);
        assertFalse(toasted(R.string.redetect));
    }

    @Test
    public void screenOffDropsTheDialogAndStopsTheSearch() throws Exception {
        saveServer(null);
        launch(true);
        waitFor(this::searching);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        RtouchLauncher.idle(100);
        // Screen-off dismisses the dialog and interrupts the search, as cancel does.
        assertFalse(searching());
        assertTrue(activity.detectThread.isInterrupted());
    }

    @Test
    public void pickingFromTheListConnectsUnlessBusy() throws Exception {
        startTv("7", "READY");
        saveServer("127.0.0.1");
        launch(true);
        waitForMirroring();
        // With arg1 67 the pick gives a busy toast and no connection; with arg1 68 it connects
        // server 3 and saves its address.
        activity.messageHandler.obtainMessage(34, 67, 0, "127.0.0.2/3").sendToTarget();
        RtouchLauncher.idle(100);
        assertTrue(toasted(R.string.server_status_busy));
        assertEquals(0, jni("NativeSetup.SetServerID(3)"));
        activity.messageHandler.obtainMessage(34, 68, 0, "127.0.0.2/3").sendToTarget();
        waitFor(() -> "3".equals(activity.serverId) && !activity.connectDialog.isShowing());
        assertEquals(1, jni("NativeSetup.SetServerID(3)"));
        assertEquals("127.0.0.2", Files.readAllLines(SERVER_INFO.toPath()).get(0));
    }
}
