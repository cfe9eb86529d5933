package com.renvetro.kwdscreenctrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Starts RtouchActivity as a user would, under Robolectric, doing the host's part and no more:
 * Wi-Fi on the loopback address, the seven permissions granted when the activity asks, the
 * activity resumed, then the main looper run for -Dlauncher.seconds (default 30) while the
 * toasts, the dialogs and the remotouch_jni log lines are printed as they come. Its name keeps
 * it out of the plain test run: mvn -B test -Dtest=RtouchLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class RtouchLauncher {

    static ActivityController<RtouchActivity> start(boolean grant) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, lowest octet first
        dhcp.netmask = 0x000000FF; // 255.0.0.0
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(dhcp);
        ActivityController<RtouchActivity> controller = Robolectric.buildActivity(RtouchActivity.class).setup();
        RtouchActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return controller;
    }

    /** Runs the main looper, as the device would, for about the given time. */
    static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws InterruptedException {
        start(true);
        int toasts = 0;
        int dialogs = 0;
        int lines = 0;
        for (int i = 0; i < Integer.getInteger("launcher.seconds", 30) * 5; i++) {
            idle(200);
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
            }
            List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
            for (; dialogs < shownDialogs.size(); dialogs++) {
                Dialog dialog = shownDialogs.get(dialogs);
                CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
                System.out.println("dialog: " + dialog.getClass().getSimpleName() + (message != null ? " " + message : ""));
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("remotouch_jni");
            for (; lines < logs.size(); lines++) {
                System.out.println("remotouch_jni: " + logs.get(lines).msg);
            }
        }
    }
}
