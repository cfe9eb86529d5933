package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends the discovery broadcast to UDP port 5670 of the Wi-Fi broadcast address, through
 * ServerFinder's sender. ServerSearchThread listens for the replies.
 */
public class ServerLinker extends Thread {

    private Context context;
    private Handler handler;

    public ServerLinker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void run() {
        try {
            // The sender runs on this thread, so interrupting it cuts the sending short.
            new ServerFinder(context, handler, getBroadcastAddress()).sendThread.run();
        } catch (Exception e) {
            Log.e("VSC", "S: Error", e);
        }
    }

    /*
     * Wi-Fi broadcast address, lowest octet first as DhcpInfo holds it.
     */
    private String getBroadcastAddress() throws UnknownHostException {
        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhc = mgr.getDhcpInfo();
        int broadcast = (dhc.ipAddress & dhc.netmask) | ~dhc.netmask;
        byte[] bs = new byte[4];
        for (int i = 0; i < 4; i++) {
            bs[i] = (byte) ((broadcast >> (8 * i)) & 0x000000FF);
        }
        return InetAddress.getByAddress(bs).getHostAddress();
    }
}
