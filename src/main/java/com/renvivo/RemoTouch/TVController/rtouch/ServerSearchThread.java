/*
 * Runs on its own thread once started: run binds the socket, then each pass checks for
 * interruption, checks the elapsed time, and blocks in receive. Each match is posted immediately,
 * and the running foundCount is sent with the end message.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renvetro.kwdscreenctrl.R;
import com.renvetro.kwdscreenctrl.RtouchActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Listens on UDP port 5671 of the Wi-Fi address and reports each matching reply as
 * SERVER_SEARCH_FOUND, then SERVER_SEARCH_ENDED when the search window closes. Nothing here
 * sends the broadcast.
 */
public class ServerSearchThread extends Thread implements Runnable {
            // サーバー探索開始時刻
            private long startTime = 0;
            
            // タイムアウト判定の基準時刻
            private long lastTime = 0;
            
            // サーバーアドレス
            private String serverIp = null;
            
            // サーバーID
            private String serverId = null;
            
            //発見サーバー数
            private int foundCount = 0;

            // Context
            private Context context;
            
            // UIへのメッセージ
            private Handler handler;
            
            // 端末のIPアドレス
            private static String localIp = null;
            
            public ServerSearchThread(Context context, Handler handler) {
            	this.context = context;
            	this.handler = handler;
            }
            
        	/*
        	  *	端末のIPアドレス取得
        	  */
            private String getLocalIp() throws UnknownHostException {
                // オクテットのIPアドレス文字列を取得
                WifiManager mgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo    dhc = mgr.getDhcpInfo();
                byte[] bs = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // DhcpInfo stores the IPv4 address low byte first, so 0x0501A8C0 becomes
                    // 192.168.1.5.
                    bs[i] = (byte) ((dhc.ipAddress >> (8 * i)) & 0x000000FF);
                }
                localIp = InetAddress.getByAddress(bs).getHostAddress();
                return localIp;
            }
            
            /*
             * UIにメッセージ送信
             */
            private void sendMessage(int what, int arg1, String obj) {
                Message msg = Message.obtain(this.handler);
                msg.what = what;
                msg.arg1 = arg1;
                // A null obj, as in the end message, becomes the string "null".
                msg.obj = String.valueOf(obj);
                msg.sendToTarget();
            }

            public void run() {
                long currentTime;
                
                try {
                    InetAddress addr = InetAddress.getByName(getLocalIp());
                    DatagramSocket sock = 
                            new DatagramSocket(5671, addr);

                    // 受信パケット生成
                    byte[] buffer = new byte[40];
                    DatagramPacket pack = new DatagramPacket(buffer, buffer.length);

                    // サーバー応答待ち
                    sock.setSoTimeout(3000);    //3秒間パケットが来なければ繰り返す
                    // Both times are set here and never moved, so elapsed below is the time since
                    // the search began.
                    startTime =  System.currentTimeMillis();
                	lastTime = startTime;
                	int ready = 0;
                    // The interrupt flag is checked only at the top of each pass.
                    while(!Thread.currentThread().isInterrupted()) {
	                    // ソケット受信
	                    try {	    
                    		//サーバーが何も反応していないか確認
		    				currentTime =  System.currentTimeMillis();
		        			long elapsed = currentTime - lastTime;
		        			// This check runs only between receives, and a receive can block up to
		        			// 3 s, so the window lasts from 2 s to about 5 s. For example, a wait
		        			// that starts at 1.9 s and times out ends the search near 4.9 s.
		        			if (elapsed > 2000) {
		        				sendMessage(RtouchActivity.SERVER_SEARCH_ENDED, foundCount, null);
		        				break;
		        			}
		    	            // 受信し、ソケットクローズ
		    		        sock.receive(pack);
		    		        String serverName = null;
		    		        if (pack.getData() != null) {
		    		           // Only the received bytes are decoded, and a reply over 40 bytes
		    		           // arrives truncated.
		    		           serverName = new String(pack.getData(), 0, pack.getLength());
		    		           Log.d("VSC", "serverName:" + serverName);
		    		           if (serverName.matches(".*TVC201311.*")) {
		    		        	   // ready carries over between replies: a match naming neither
		    		        	   // BUSY nor READY reuses the previous reply's value, or 0 for
		    		        	   // the first reply.
		    		        	   if (serverName.matches(".*BUSY.*")) {
		    		        		   ready = RtouchActivity.AV_BUSY;
		    		        	   }
		    		        	   else if (serverName.matches(".*READY.*")) {
		    		        		   ready = 68;  // READY
		    		        	   }
		    		        	   // The third slash field is the id; a match with fewer fields
		    		        	   // throws, is logged by the inner catch, and the loop continues.
		    		        	   serverId = serverName.split("/")[2];
		    		        	   Log.i("VSC", "ID : " + serverName.split("/")[2]);
		    		        	   Log.i("VSC", "Ready is " + ready);
		    		        	   // The reported name is always the android_pc resource, never
		    		        	   // text from the reply.
		    		        	   serverName = context.getString(R.string.android_pc);
		    		        	   foundCount++;
		    		        	   // obj has the name/address/id layout that ServerList.add
		    		        	   // splits.
		    		        	   sendMessage(RtouchActivity.SERVER_SEARCH_FOUND, ready, serverName + "/" + pack.getAddress().toString().split("/")[1] + "/" + serverId);
		    		        	   serverIp = pack.getAddress().toString().split("/")[1];
		    		           }
		    		        }
	                    } catch (Exception e) {
	                    	// Failures in a pass, including receive timeouts, are logged and the
	                    	// loop goes on.
	                    	Log.e("VSC", "S: Error", e);
	                    }
                    }
                    
                    // ソケットクローズ
                    sock.close();
                    if (sock.isClosed()) {
                    	Log.i("VSC", "Receive Socket Closed");
                    }
                    else {
                    	Log.i("VSC", "Receive Socket Not Closed");
                    }
                } catch (Exception e) {
                	Log.e("VSC", "S: Error", e);
                    // Only setup failures such as binding the socket reach here; the UI then gets
                    // UPDATE_LABEL.
                    sendMessage(RtouchActivity.UPDATE_LABEL, 0, "R: Error");
                }
            }
}
