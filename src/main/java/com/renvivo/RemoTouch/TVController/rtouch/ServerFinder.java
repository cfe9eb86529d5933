/*
 * Finds a server on the local network with one UDP exchange. A sender thread sends a string
 * resource three times to the given address on port 5670, while a listener thread bound to the
 * device's Wi-Fi address on port 5671 waits for a reply containing TVC201311. The first such reply
 * is posted as SERVER_FINDER_FOUND, with the ready state in arg1 and the third slash-separated
 * field in obj; if none arrives in time, SERVER_FINDER_TIMEOUT is sent. Both threads report
 * progress as UPDATE_LABEL messages through the shared handler, and find starts them together with
 * no ordering between them.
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

public class ServerFinder {
	
    // UIへのメッセージ
    private Handler handler = null;
    
    // 端末のIPアドレス
    private static String localIp = null;
    
    // Context
    public Context context = null;
    
    // UDPブロードキャスト送信・受信用Runnable
    Thread sendThread = null;
    Thread receiveThread = null;

	/**
	 * The threads only run after find(); calling find() twice throws
	 * IllegalThreadStateException.
	 */
	public ServerFinder(Context context, Handler handler, String broadcastAddr) {
        this.handler = handler;
        this.context = context;
        
    	// The threads are built here but not started; the sender keeps the address string and
    	// resolves it only when it runs.
    	BroadcastSender sender = new BroadcastSender(broadcastAddr);
    	ReplyListener   listen = new ReplyListener();
        sendThread    = new Thread(sender);
        receiveThread = new Thread(listen);
    }
	
    /*
     * UIにメッセージ送信
     */
    private void sendMessage(int what, int arg1, String obj) {
        Message msg = Message.obtain(this.handler);
        msg.what = what;
        msg.arg1 = arg1;
        // String.valueOf turns a null obj into the string "null", so msg.obj is never null.
        msg.obj = String.valueOf(obj);
        msg.sendToTarget();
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
            bs[i] = (byte) ((dhc.ipAddress >> (8 * i)) & 0x000000FF);
        }
        // The result is also kept in the static localIp, which all instances share.
        localIp = InetAddress.getByAddress(bs).getHostAddress();
        return localIp;
    }

    /*
     * 送信・受信スレッド開始
     */
    public void find() {
        sendThread.start();
        receiveThread.start();
    }
   
    
    /**
     * UDPブロードキャスト送信も兼ねる
     *
     */
	private class  BroadcastSender implements Runnable {
		
		// サーバーIPアドレス
		String serverHost  = null;

		// コンストラクタ(サーバーIPアドレス取得)
		public BroadcastSender(String host) {
			serverHost = host;
		}
		
		public void run() {
			DatagramSocket sock = null;
			try {
				
                // A bad host string fails here and goes to the catch, so no packet is sent and no
                // Send ok label appears.
                InetAddress addr = InetAddress.getByName(serverHost);

                // ソケット作成
                sock = new DatagramSocket();
                byte[] buffer = context.getString(R.string.broadcast_to_server).getBytes();
                
                // データグラムパケットの作成
                DatagramPacket pack = new DatagramPacket(buffer,
                    buffer.length,
                    addr,
                    5670);
                sendMessage(RtouchActivity.UPDATE_LABEL, 0, "S: Sending : " + new String(buffer));
                // 送信
                for (int i = 3; i > 0; i--) {
                    // The same packet is sent three times with a 100 ms sleep after each, about
                    // 300 ms in all.
                    sock.send(pack);
                    Thread.sleep(100);
                }
                sendMessage(RtouchActivity.UPDATE_LABEL, 0, "S: Send ok");
				
			} catch (Exception e) {
                Log.e("FindYou", "S: Error", e);

			} finally {
                // ソケットクローズ
                if (sock != null) {
                    sock.close();
                }
			}
			
		}

		
		
	}

	private class ReplyListener implements Runnable {
		
		private long currentTime = 0;
		private long lastTime = 0;
		private String serverAddress = null;

		public ReplyListener() {
			
		}
		
		public void run() {
			try {
                InetAddress addr = InetAddress.getByName(getLocalIp());
                DatagramSocket sock = 
                        new DatagramSocket(5671, addr);
                // 受信パケット生成
                byte[] buffer = new byte[40];
                // A reply longer than 40 bytes is cut to 40 bytes by receive.
                DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
                // 受信待ち
                sock.setSoTimeout(1000);    // 1秒スルーする
                currentTime =  System.currentTimeMillis();
                lastTime = currentTime;
                int ready = 0;
                while(true) {
                	try {
                        // 受信し、ソケットクローズ
                		currentTime =  System.currentTimeMillis();
                		long time = currentTime - lastTime;
                        sendMessage(RtouchActivity.UPDATE_LABEL, 0, "Gap: " + time + " curr: " + currentTime + " Last: " + lastTime);
                		// lastTime is not updated in the loop, so the search ends about 1 s after
                		// run started, and the handler gets SERVER_FINDER_TIMEOUT.
                		if (time > 1000) {
                			handler.sendEmptyMessage(RtouchActivity.SERVER_FINDER_TIMEOUT);
                			break;
                		}
                       	sendMessage(RtouchActivity.UPDATE_LABEL, 0, "R: Receiving... ");
                        // A timeout here throws SocketTimeoutException, which the inner catch
                        // swallows, so the loop goes back to the time check.
                        sock.receive(pack);
	                    String serverName = null;
	                    if (pack.getData() != null) {
	                       // Only the received bytes are decoded, not the whole 40-byte buffer.
	                       serverName = new String(pack.getData(), 0, pack.getLength());
	                       if (serverName.matches(".*TVC201311.*")) {
	                    	   // ready starts at 0 and stays 0 if the reply names neither BUSY nor
	                    	   // READY; BUSY wins when both appear.
	                    	   if (serverName.matches(".*BUSY.*")) {
	                    		   ready = RtouchActivity.AV_BUSY;
	                    	   }
	                    	   else if (serverName.matches(".*READY.*")) {
	                    		   ready = 68;  // READY
	                    	   }
	                    	   // InetAddress.toString gives host/IP, with an empty host when it is
	                    	   // unresolved, so index 1 holds the IP text.
	                    	   serverAddress = pack.getAddress().toString().split("/")[1];
	                    	   sendMessage(RtouchActivity.UPDATE_LABEL, 0, "R: address= " + serverAddress);
	                    	   // The reply must have at least three slash-separated fields, or
	                    	   // split throws and the inner catch keeps listening.
	                    	   sendMessage(RtouchActivity.SERVER_FINDER_FOUND, ready, serverName.split("/")[2]);
	                    	   break;
	                       }
	                    }
                	}
                	catch (Exception e) {
                		// 受信タイムアウト等は無視して再試行
                	}
                }
                // This is reached after either a match or a timeout, and the socket is closed in
                // both cases.
                sock.close();
                
    			if (sock.isClosed()) {
                    sendMessage(RtouchActivity.UPDATE_LABEL, 0, "Socket Closed");
                }
                else {
                    sendMessage(RtouchActivity.UPDATE_LABEL, 0, "Socket Not Closed");
                }
			} catch (Exception e) {
                // Only setup failures reach this catch, such as no Wi-Fi address or port 5671
                // already being bound.
                sendMessage(RtouchActivity.UPDATE_LABEL, 0, "R: Error");
			}
		}

	}
}
