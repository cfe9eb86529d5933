/*
 * Runs a screen-mirroring and remote-touch client. Once permissions are granted, a connect thread
 * reads a saved server address and either probes that server or falls back to a network search.
 * Search, probe and stream results come back as messages to one Handler, which shows dialogs and
 * toasts, picks a server and, once the stream links, sizes the mirrored view and starts mirroring.
 * Touches and soft keys on that view are then scaled and passed to native calls, while a monitor
 * thread checks frame loss once a second. Shared flags such as mirroringStarted, mirroringActive
 * and the two open flags decide whether pause, resume and the connect button restart the stream or
 * search again.
 */
package com.renvetro.kwdscreenctrl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.renvivo.RemoTouch.TVController.cast.NativeEvent;
import com.renvivo.RemoTouch.TVController.cast.NativeInit;
import com.renvivo.RemoTouch.TVController.cast.NativeSetup;
import com.renvivo.RemoTouch.TVController.rtouch.ServerFinder;
import com.renvivo.RemoTouch.TVController.rtouch.ServerList;
import com.renvivo.RemoTouch.TVController.rtouch.ServerSearchThread;
import com.renvivo.RemoTouch.TVController.rtouch.ServiceHolder;
import com.renvivo.RemoTouch.TVController.rtouch.ControlPanel;
import com.renvivo.RemoTouch.TVController.rtouch.ServerLinker;
import com.renvivo.RemoTouch.TVController.rtouch.StreamLinker;
import com.renvivo.RemoTouch.TVController.rtouch.Settings;
import com.renvivo.RemoTouch.TVController.rtouch.KeyRelay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Holds all session state for one connection: handler codes, geometry of the mirrored source and
 * view, open flags and the worker threads. Public fields and codes are reachable by the helper
 * objects that are given this activity or its handler.
 */
public class RtouchActivity extends Activity {

    // Handler message codes
    private static final int CONNECTION_TRIGGER = 0;
    /**
     * Public codes can be posted by any class holding messageHandler; for SHOW_DEBUG_LOG, obj is
     * printed as the FPS value.
     */
    public static final int SHOW_DEBUG_LOG = 1;
    public static final int SERVER_SEARCH_FOUND = 32;
    public static final int SERVER_SEARCH_ENDED = 33;
    private static final int SERVERLIST_SELECTED = 34;
    public static final int UPDATE_LABEL = 35;
    public static final int SERVER_FINDER_FOUND = 36;
    public static final int STREAM_CONNECTED = 37;
    private static final int BAD_NETWORK = 39;
    public static final int KEY_CHANGED = 44;
    /**
     * Also used as the failure code that readServerInfo leaves in failureMessage; the handler
     * answers it by starting a search.
     */
    public static final int SERVER_FINDER_TIMEOUT = 4096;
    public static final int STREAM_CONNECT_ERROR = 4097;

    /**
     * Compared with a server's type in the list and with arg1 of SERVERLIST_SELECTED and
     * SERVER_FINDER_FOUND; a busy server is never selected, a toast shows and the connect button
     * is enabled again.
     */
    public static final int AV_BUSY = 67;

    // Indices into NativeSetup.GetDebugInfo()
    private static final int SERVER_FPS = 0;
    /**
     * Positions in the int array from NativeSetup.GetDebugInfo, read only in SHOW_DEBUG_LOG; the
     * highest index read is 18, so the array needs at least 19 entries.
     */
    private static final int SERVER_FRAME = 1;
    private static final int PACKET_LENGTH = 2;
    private static final int PACKET_COUNT = 3;
    private static final int CAPTURE_TIME = 4;
    private static final int COMPRESS_TIME = 5;
    private static final int TRANSMIT_TIME = 6;
    private static final int WIDTH = 7;
    private static final int HEIGHT = 8;
    private static final int BITMAP_SIZE = 9;
    private static final int JPG_SIZE = 10;
    private static final int STATE = 11;
    private static final int CONNECTION_ID0 = 12;
    private static final int CONNECTION_ID1 = 13;
    private static final int CONNECTION_ID2 = 14;
    private static final int CONNECTION_ID3 = 15;
    private static final int FRAME_LOSS = 16;
    private static final int TOTAL_PACKETS = 17;
    private static final int PACKET_LOSS = 18;

    // Source display modes
    private static final int WXGA_MODE = 162;
    /**
     * Chosen in setupMirroring from the exact source size. WXGA removes bezelY from the width and
     * WXGAPLUS removes it from the height, both when sizing the view and when scaling touches.
     */
    private static final int FHD_MODE = 163;
    private static final int WXGAPLUS_MODE = 164;
    private static final int WXGAVV_MODE = 165;
    private static final int UNKNOWN_MODE = 175;

    // Soft key events
    private static final int VOL_DOWN_DOWN = 17;
    /**
     * Press and release codes for the three soft buttons; sendSoftKey turns each press into a
     * native call with 1 and each release into the same call with 2.
     */
    private static final int VOL_DOWN_UP = 18;
    private static final int VOL_UP_DOWN = 19;
    private static final int VOL_UP_UP = 20;
    private static final int HOME_DOWN = 21;
    private static final int HOME_UP = 22;

    /**
     * Last argument of NativeEvent.TouchInput: every touch goes to the mask view, and only down,
     * up and the last pointer of a move batch also go to the action view.
     */
    private static final int IS_MASK_VIEW = 0;
    private static final int IS_ACTION_VIEW = 1;

    /**
     * Matched in onRequestPermissionsResult to the request made in onCreate.
     */
    private static final int UPDATE_PERMISSIONS_REQUEST = 8;

    /**
     * Set from the first line of the saved file or by selectServer, and handed to ServerFinder;
     * serverId is passed to native code in showConnectDialog.
     */
    public String serverAddress = null;
    public String serverId = null;
    /**
     * Track whether NativeEvent and NativeSetup are open, so openConnections and closeConnections
     * each act at most once per side.
     */
    public boolean touchServerOpen = false;
    public boolean mirrorServerOpen = false;

    private ConnectRunner connectRunner;
    /**
     * Created in onCreate before every object that receives it, so all worker results funnel into
     * one queue.
     */
    public ActivityHandler messageHandler;

    /**
     * While true, the screen view's touch listener drops every event but still consumes it.
     * startMirroring and BAD_NETWORK status 65 clear it; statuses 64 and 66 set it.
     */
    public boolean touchBlocked = false;
    /**
     * Stays true after the first setupMirroring until a STREAM_CONNECT_ERROR clears it. While it
     * is true, resume and the connect button restart the stream instead of searching again.
     */
    private boolean mirroringStarted = false;

    /**
     * Started once, in startAutoMode, and loops for the life of the process.
     */
    private MonitorThread monitorThread;

    public Settings settings;
    public KeyRelay keyRelay;

    /**
     * Filled by SERVER_SEARCH_FOUND and read by SERVER_SEARCH_ENDED to decide between auto-select,
     * retry and giving up.
     */
    protected ServerList serverList = null;

    /**
     * Shown only in the debug text.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * Stays WXGA until the first setupMirroring picks a mode from the source size.
     */
    public int displayMode = WXGA_MODE;
    public int displaySetting = 177;

    /**
     * After setupMirroring these hold the on-screen pixel size of the mirrored view, not a ratio.
     * Dividing a touch by them gives a fraction of the view, so x 800 on a 1600-wide view becomes
     * 0.5.
     */
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    /**
     * Compared by exact float equality in setupMirroring, so any size other than the four listed
     * there falls to UNKNOWN_MODE.
     */
    public float sourceWidth = 0.0F;
    public float sourceHeight = 0.0F;

    public float screenLeft = 0.0F;
    public float screenTop = 0.0F;
    public float screenRight = 0.0F;
    public float screenBottom = 0.0F;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;

    /**
     * Used as a strip cut from the source: from the width in WXGA and from the height in WXGAPLUS,
     * with touches scaled by the same share.
     */
    public float bezelX = 0.0F;
    public float bezelY = 0.0F;

    /**
     * Size of the screen frame, filled only after layout by the post in setupViews; setupMirroring
     * divides them for the view's aspect ratio.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Search and stream threads are made fresh for each attempt; the references let
     * interruptThreads and interruptConnect stop the current ones.
     */
    public ServiceHolder serviceHolder;
    public ServerLinker broadcastThread;
    public ServerSearchThread detectThread;
    public StreamLinker streamThread;

    /**
     * Handler code that ConnectRunner posts when readServerInfo fails. The starting value matches
     * no case, so the handler's default branch ignores it.
     */
    public int failureMessage = 65535;
    /**
     * Allows one automatic repeat of an empty search; the connect button clears it before a manual
     * search.
     */
    public boolean retried = false;

    public Context appContext;

    public ControlPanel controlPanel;


    /**
     * Static with a WeakReference, so queued messages do not keep the activity strongly reachable.
     * Built in onCreate without a Looper argument, it uses the main looper, so every case runs on
     * the UI thread.
     */
    public static class ActivityHandler extends Handler {

        WeakReference<RtouchActivity> activityRef;

        ActivityHandler(RtouchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            RtouchActivity activity = activityRef.get();

            switch (message.what) {
                case CONNECTION_TRIGGER:
                    // ConnectRunner posts this before anything else, so the views are wired before
                    // any search or connect result in the queue is handled.
                    activity.setupViews();
                    return;
                case SERVER_SEARCH_FOUND:
                    // arg1 is the server's type and obj its text, stored together in the list.
                    activity.serverList.add(message.arg1, message.obj.toString());
                    return;
                case SERVER_SEARCH_ENDED:
                    if (activity.waitDialog != null) {
                        activity.waitDialog.dismiss();
                    }
                    // With one server found it connects at once unless that server is busy; with
                    // two or more the handler does nothing here.
                    if (activity.serverList.size() == 1) {
                        if (activity.serverList.getType(0) == AV_BUSY) {
                            Toast.makeText(activity, activity.getString(R.string.server_status_busy),
                                    Toast.LENGTH_SHORT).show();
                            activity.controlPanel.setConnectEnabled(true);
                            return;
                        }
                        activity.selectServer(activity.serverList.getAddress(0),
                                activity.serverList.getId(0));
                        return;
                    } else if (activity.serverList.size() == 0) {
                        // serverFound is false only after a stream connected or failed, so the
                        // user is told nothing was found and no retry runs.
                        if (!activity.serverFound) {
                            Toast.makeText(activity, activity.getString(R.string.server_not_detected), 
                                    Toast.LENGTH_SHORT).show();
                            activity.controlPanel.setConnectEnabled(true);
                            return;
                        }
                        else if (activity.retried) {
                            activity.controlPanel.hideScreen();
                            activity.controlPanel.showLogo(true);
                            Toast.makeText(activity, activity.getString(R.string.server_not_detected),
                                    Toast.LENGTH_SHORT).show();
                            activity.controlPanel.setConnectEnabled(true);
                            return;
                        } else {
                            // First empty result while a server is expected: toast, search again
                            // and mark the retry used, so a second empty result stops.
                            Toast.makeText(activity, activity.getString(R.string.redetect), 
                                    Toast.LENGTH_SHORT).show();
                            activity.startSearch();
                            activity.retried = true;
                            return;
                        }
                    }
                    else {
                        return;
                    }
                case SERVERLIST_SELECTED:
                    if (message.arg1 == AV_BUSY) {
                        Toast.makeText(activity, activity.getString(R.string.server_status_busy),
                                Toast.LENGTH_SHORT).show();
                        activity.controlPanel.setConnectEnabled(true);
                        return;
                    }
                    // obj must hold the address and id split by "/", as in "A/B" giving address A
                    // and id B; text without a slash has no index 1.
                    activity.selectServer(message.obj.toString().split("/")[0],
                            message.obj.toString().split("/")[1]);
                    return;
                case UPDATE_LABEL:
                    // Labels are only logged, and only in debug mode.
                    if (activity.settings.debugMode) {
                        Log.d("Message", message.obj.toString());
                    }
                    return;
                case SERVER_FINDER_FOUND:
                    if (message.arg1 == AV_BUSY) {
                        Toast.makeText(activity, activity.getString(R.string.server_status_busy),
                                Toast.LENGTH_SHORT).show();
                        activity.controlPanel.setConnectEnabled(true);
                        return;
                    }
                    // obj carries the id of the server at the saved address, so it connects
                    // directly without a search.
                    activity.serverId = message.obj.toString();
                    activity.showConnectDialog();
                    return;
                case STREAM_CONNECTED:
                    if (activity.connectDialog != null) {
                        activity.connectDialog.dismiss();
                    }
                    // Clears serverFound so a later empty search reports not detected at once
                    // instead of retrying.
                    activity.serverFound = false;
                    // Blocks this UI thread for about 1.03 s inside setupMirroring before the
                    // screen is shown.
                    activity.setupMirroring();
                    activity.controlPanel.showScreen();
                    return;
                case SERVER_FINDER_TIMEOUT:
                    // Posted by ConnectRunner when no saved address could be read, so the code
                    // falls back to a full search.
                    activity.startSearch();
                    return;
                case STREAM_CONNECT_ERROR:
                    // Clearing mirroringStarted makes the next resume or connect press search
                    // again rather than restart a stream.
                    activity.mirroringStarted = false;
                    activity.serverFound = false;
                    activity.controlPanel.hideScreen();
                    activity.controlPanel.showLogo(true);
                    if (activity.connectDialog != null) {
                        activity.connectDialog.dismiss();
                    }
                    Toast.makeText(activity, activity.getString(R.string.server_not_connected), 
                            Toast.LENGTH_SHORT).show();
                    activity.controlPanel.setConnectEnabled(true);
                    return;
                case SHOW_DEBUG_LOG:
                    // Read on every tick; when debug mode is off the text is only blanked.
                    int[] debugInfo = NativeSetup.GetDebugInfo();
                    if (activity.settings.debugMode) {
                        // The loss share truncates: 5 lost of 200 is 0.025 times 100, shown as 2%.
                        // With zero packets, 0/0 is NaN and the cast shows 0%.
                        int packet_count = debugInfo[TOTAL_PACKETS];
                        int loss_count = debugInfo[PACKET_LOSS];

                        activity.controlPanel.setDebugText(" FPS : " + message.obj + 
                            "\n W: " + activity.videoWidth + "\n H: " + activity.videoHeight +
                            "\n server_fps: " + debugInfo[SERVER_FPS] + "\n server_frame: " + debugInfo[SERVER_FRAME] + 
                            "\n packet_length: " + debugInfo[PACKET_LENGTH] + "\n packet_count: " + debugInfo[PACKET_COUNT] +
                            "\n capture_time: " + debugInfo[CAPTURE_TIME] + "\n compress_time: " + debugInfo[COMPRESS_TIME] +
                            "\n transmit_time: " + debugInfo[TRANSMIT_TIME] + "\n width: " + debugInfo[WIDTH] + 
                            "\n height: " + debugInfo[HEIGHT] + "\n bitmap_size: " + debugInfo[BITMAP_SIZE] +
                            "\n jpg_size: " + debugInfo[JPG_SIZE] + "\n state: " + String.format("0x%08x", debugInfo[STATE]) + 
                            "\n id: " + debugInfo[CONNECTION_ID0] + " " + debugInfo[CONNECTION_ID1] + " " + debugInfo[CONNECTION_ID2] + " " + debugInfo[CONNECTION_ID3] +
                            "\n frameLoss: " + debugInfo[FRAME_LOSS] + "%" +
                            "\n packetLoss: " + loss_count + "/" + packet_count + "(" + (int)(((float)loss_count/(float)packet_count) * 100) + "%)");
                        // A 256 by 144 frame raises the bad-network toast once.
                        // badNetworkToastShown is then 0 until any other size sets it back to 1,
                        // and this only happens in debug mode.
                        if (debugInfo[WIDTH] == 256 && debugInfo[HEIGHT] == 144) {
                            if (badNetworkToastShown == 1) {
                                Toast.makeText(activity, activity.getString(R.string.bad_network), 
                                        Toast.LENGTH_SHORT).show();
                                badNetworkToastShown = 0;
                            }
                        }
                        else {
                            badNetworkToastShown = 1;
                        }
                    }
                    else {
                        activity.controlPanel.setDebugText(" ");
                    }
                    return;
                case KEY_CHANGED:
                    // arg1 is the new button margin, stored in keyRelay and then applied.
                    activity.keyRelay.margin = message.arg1;
                    activity.keyRelay.applyMargin(message.arg1);
                    return;
                case BAD_NETWORK:
                    // arg1 is a status value. Any other value toasts a non-null obj.
                    if (message.arg1 == 65) {
                        Toast.makeText(activity, message.obj.toString(), Toast.LENGTH_SHORT).show();
                        activity.touchBlocked = false;
                        activity.controlPanel.setConnectEnabled(false);
                        activity.controlPanel.showScreen();
                    } else if (message.arg1 == 64) {
                        Toast.makeText(activity, message.obj.toString(), Toast.LENGTH_SHORT).show();
                        activity.touchBlocked = true;
                        activity.controlPanel.setConnectEnabled(true);
                        activity.controlPanel.hideScreen();
                    } else if (message.arg1 == 66) {
                        activity.touchBlocked = true;
                        activity.controlPanel.setConnectEnabled(true);
                        activity.controlPanel.hideScreen();
                    } else if (message.obj != null) {
                        Toast.makeText(activity, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Decides how an empty search ends: true allows one automatic retry, false reports not
     * detected at once. ConnectRunner sets it true on failure; stream connect or error sets it
     * false.
     */
    private boolean serverFound = true;
    /**
     * True between startMirroring and stopMirroring; the monitor checks frames only while this and
     * mirroringStarted are both true.
     */
    private boolean mirroringActive = false;

    /**
     * On screen off it closes dialogs and interrupts the search and stream threads; it leaves
     * connections and mirroring as they are.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                RtouchActivity.this.dismissDialogs();
                RtouchActivity.this.interruptThreads();
                RtouchActivity.this.interruptConnect();
            }
        }
    };

    public ProgressDialog connectDialog = null;
    public ProgressDialog waitDialog = null;

    public boolean permissionsGranted = false;

    /**
     * Pairs with the registration in onCreate, which runs whether or not permissions are granted.
     */
    private void unregisterScreenOffReceiver() {
        unregisterReceiver(screenOffReceiver);
    }


    /**
     * True only when all seven permissions are granted; one denial gives false, and after the
     * request that makes the activity finish.
     */
    private boolean hasAllPermissions() {
        return (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * A Thread can be started only once, so this must run at most once per instance. onCreate
     * calls it when permissions already hold; otherwise the permission result does.
     */
    protected void startAutoMode() {

        connectRunner.start();
        monitorThread.start();

        // Pushes the saved debug flag to native code before any stream exists.
        NativeSetup.SetDebugginOnOff(settings.debugMode);

        Toast.makeText(this, getString(R.string.auto_mode_message), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appContext = this;

        // Checked first; if anything is missing the request below goes out, and startAutoMode
        // waits for its result.
        permissionsGranted = hasAllPermissions();
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WAKE_LOCK, Manifest.permission.KILL_BACKGROUND_PROCESSES,
                            Manifest.permission.VIBRATE
                    },
                    UPDATE_PERMISSIONS_REQUEST);
        }

        NativeInit.logLoaded();

        messageHandler = new ActivityHandler(this);

        controlPanel = new ControlPanel();

        serviceHolder = new ServiceHolder(this);
        connectRunner = new ConnectRunner();
        settings = new Settings(this);
        keyRelay = new KeyRelay(this);
        monitorThread = new MonitorThread();

        // requestWindowFeature must come before any content is added; views are only attached
        // later, in setupViews.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        serverList = new ServerList(this, this.messageHandler);

        // Set to 0 here and to 1 in onPause and onDestroy.
        serviceHolder.wakeLockHolder.setLock(0);
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.screenOffReceiver, screenOffFilter);

        // Without permissions, only the handler, helpers and receiver exist; no thread runs until
        // the permission result.
        if (permissionsGranted) {
            startAutoMode();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate whether or not the permissions are granted.
        unregisterScreenOffReceiver();
        // Threads, connections and the wake lock are only set up when permissions were granted, so
        // cleanup is skipped otherwise.
        if (permissionsGranted) {
            if (this.mirroringStarted) {
                stopMirroring();
            }
            closeConnections();
            serviceHolder.wakeLockHolder.setLock(1);
            serviceHolder.processKiller.kill();
        }
    }

    /**
     * Runs on the UI thread from CONNECTION_TRIGGER; attaches the panel and wires the touch area
     * and the four buttons.
     */
    public void setupViews() {

        controlPanel.attach(this);

        controlPanel.findViews(this);

        controlPanel.setHandler(this, this.messageHandler);

        ViewGroup.MarginLayoutParams controlLayoutParams = (ViewGroup.MarginLayoutParams) 
                controlPanel.getButtonBar().getLayoutParams();
        // Applies the margin currently held by keyRelay to the button bar; KEY_CHANGED can change
        // it later.
        controlLayoutParams.rightMargin = keyRelay.margin;
        controlPanel.getButtonBar().setLayoutParams(controlLayoutParams);

        // Measured in a posted task because the frame has no size before layout; until it runs,
        // viewWidth and viewHeight stay 0.
        controlPanel.getScreenFrame().post(new Runnable() {
            public void run() {
                RtouchActivity.this.viewWidth = controlPanel.getScreenFrame().getWidth();
                RtouchActivity.this.viewHeight = controlPanel.getScreenFrame().getHeight();
            }
        });

        // Always returns true, so the view keeps getting the rest of a gesture even while touches
        // are blocked.
        controlPanel.getScreenView().setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (!touchBlocked) {
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            // The pointer index sits in the action's upper bits: a second finger
                            // down is ACTION_POINTER_DOWN 5 plus 1 shifted left 8, which is 0x105,
                            // giving index 1.
                            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);
                            int pointerCount = event.getPointerCount();
                            if (pointerId != -1) {
                                final float x = event.getX(pointerIndex);
                                final float y = event.getY(pointerIndex);
                                // Pointer downs are reported as plain ACTION_DOWN, so native code
                                // only sees down, up and move.
                                sendTouchEvent(pointerId, MotionEvent.ACTION_DOWN, x, y, pointerIndex, 
                                        pointerCount);
                            }
                            break;
                        }
                        // Cancel is reported as an up, so native code releases the pointer.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP: {
                            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);
                            int pointerCount = event.getPointerCount();
                            if (pointerId != -1) {
                                final float x = event.getX(pointerIndex);
                                final float y = event.getY(pointerIndex);
                                sendTouchEvent(pointerId, MotionEvent.ACTION_UP, x, y, pointerIndex, 
                                        pointerCount);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            int pointerCount = event.getPointerCount();
                            // A move carries every pointer, so each one is sent; the raw action
                            // has no index bits and equals ACTION_MOVE.
                            for (int i = 0; i < pointerCount; i++) {
                                final int pointerId = event.getPointerId(i);
                                if (pointerId != -1) {
                                    final float x = event.getX(i);
                                    final float y = event.getY(i);
                                    sendTouchEvent(pointerId, action, x, y, i, pointerCount);
                                }
                            }
                            break;
                        }
                    }
                }
                return true;
            }
        });

        controlPanel.findView(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Closes first, then either restarts the existing stream the same way onResume
                // does or starts a fresh search; without permissions it only closes.
                closeConnections();
                if (permissionsGranted) {
                    if (RtouchActivity.this.mirroringStarted) {
                        openConnections();
                        NativeSetup.RequestShootMe();
                        NativeSetup.SetDebugginOnOff(settings.debugMode);
                        startMirroring();
                        return;
                    }
                    controlPanel.showLogo(true);
                    // A new search gets its own automatic retry.
                    RtouchActivity.this.retried = false;
                    startSearch();
                }
            }
        });

        // Press and release each send one soft key; other actions, such as moves, return false.
        controlPanel.findView(R.id.btn_voldown).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        controlPanel.findView(R.id.btn_voldown).setPressed(true);
                        sendSoftKey(VOL_DOWN_DOWN);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        controlPanel.findView(R.id.btn_voldown).setPressed(false);
                        sendSoftKey(VOL_DOWN_UP);
                        break;
                    }
                    default: {
                        handled = false;
                    }
                }
                return handled;
            }
        });

        controlPanel.findView(R.id.btn_volup).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        controlPanel.findView(R.id.btn_volup).setPressed(true);
                        sendSoftKey(VOL_UP_DOWN);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        controlPanel.findView(R.id.btn_volup).setPressed(false);
                        sendSoftKey(VOL_UP_UP);
                        break;
                    }
                    default: {
                        handled = false;
                    }
                }
                return handled;
            }
        });

        controlPanel.findView(R.id.btn_home).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        controlPanel.findView(R.id.btn_home).setPressed(true);
                        sendSoftKey(HOME_DOWN);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        controlPanel.findView(R.id.btn_home).setPressed(false);
                        sendSoftKey(HOME_UP);
                        break;
                    }
                    default: {
                        handled = false;
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Codes that match none of the six soft keys are ignored.
     */
    public void sendSoftKey(int softkey) {

        if (softkey == VOL_DOWN_DOWN) {
            NativeSetup.RequestVolumeDown(1);
        } else if (softkey == VOL_DOWN_UP) {
            NativeSetup.RequestVolumeDown(2);
        }
        else if (softkey == VOL_UP_DOWN) {
            NativeSetup.RequestVolumeUp(1);
        }
        else if (softkey == VOL_UP_UP) {
            NativeSetup.RequestVolumeUp(2);
        }
        else if (softkey == HOME_DOWN) {
            NativeSetup.RequestSoftKeyHome(1);
        }
        else if (softkey == HOME_UP) {
            NativeSetup.RequestSoftKeyHome(2);
        }
    }

    /**
     * Scales view coordinates to a fraction of the mirrored view and sends them natively. isLast
     * is true for down and up, and for a move only on its last pointer: in a two-finger move,
     * index 0 goes to the mask view only and index 1 to both views.
     */
    public void sendTouchEvent(int pointerId, int action, float x, float y, int pointerIndex, int pointerCount) {

        boolean isLast = false;
        float coerced_x = 0.0F;
        float coerced_y = 0.0F;
        if (action == MotionEvent.ACTION_MOVE) {
            if (pointerIndex == (pointerCount - 1)) {
                isLast = true;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            isLast = true;
        } else if (action == MotionEvent.ACTION_UP) {
            isLast = true;
        }

        // WXGAPLUS cuts the bezel from the height: with sourceHeight 1600 and bezelY 160 the
        // factor is 0.9, so y 450 on a 900-high view becomes 0.5 times 0.9, or 0.45.
        if (this.displayMode == WXGAPLUS_MODE) {
            coerced_x = x / scaleX;
            coerced_y = (1.0F - this.bezelY / this.sourceHeight) * y / scaleY;
        } else if (this.displayMode == WXGA_MODE) {
            // WXGA cuts the bezel from the width, so x shrinks by bezelY over sourceWidth.
            coerced_x = (1.0F - this.bezelY / this.sourceWidth) * x / scaleX;
            coerced_y = y / scaleY;
        } else if (this.displayMode == FHD_MODE) {
            coerced_x = x / scaleX;
            coerced_y = y / scaleY;
        } else if (this.displayMode == WXGAVV_MODE) {
            coerced_x = x / scaleX;
            coerced_y = y / scaleY;
        } else {
            coerced_x = x / scaleX;
            coerced_y = y / scaleY;
        }

        NativeEvent.TouchInput(pointerId, action, coerced_x, coerced_y, pointerIndex, pointerCount, IS_MASK_VIEW);

        if (isLast) {
            NativeEvent.TouchInput(pointerId, action, coerced_x, coerced_y, pointerIndex, pointerCount, IS_ACTION_VIEW);
        }
    }

    /**
     * Stores the chosen server, gives the address to serverList.saveToFile, then starts the
     * connect dialog and stream thread.
     */
    public void selectServer(String address, String id) {
        this.serverAddress = address;
        this.serverId = id;

        serverList.saveToFile(this.serverAddress);
        showConnectDialog();
    }

    @Override
    protected void onPause() {
        // Leaves mirroringStarted set, so onResume restarts the stream instead of searching.
        super.onPause();
        if (permissionsGranted) {
            dismissDialogs();
            interruptThreads();
            interruptConnect();
            if (this.mirroringStarted) {
                stopMirroring();
            }
            closeConnections();
            // Sets the wake lock value to 1, the same value onDestroy uses.
            serviceHolder.wakeLockHolder.setLock(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionsGranted) {
            // Same restart as the connect button: open both sides, request a shot, push the debug
            // flag, then start mirroring.
            if (this.mirroringStarted) {
                openConnections();
                NativeSetup.RequestShootMe();
                NativeSetup.SetDebugginOnOff(settings.debugMode);
                startMirroring();
                return;
            }
            // With no stream yet, only the logo shows; the first connect attempt comes from
            // ConnectRunner or the connect button.
            controlPanel.showLogo(true);
        }
    }

    /**
     * Each dialog is dismissed only if it was ever created.
     */
    public void dismissDialogs() {
        if (this.connectDialog != null) {
            this.connectDialog.dismiss();
        }
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
        }
    }

    /**
     * Each native side closes only if flagged open, and the flag is then cleared, so a second call
     * does nothing. Mirroring is stopped before its side closes.
     */
    public void closeConnections() {
        if (this.touchServerOpen) {
            NativeEvent.Close();
            this.touchServerOpen = false;
        }
        if (this.mirrorServerOpen) {
            stopMirroring();
            NativeSetup.Close();
            this.mirrorServerOpen = false;
        }
    }

    /**
     * The two sides open independently: a touch failure does not stop the mirror attempt. Sides
     * already open are skipped.
     */
    public void openConnections() {
        if (!this.touchServerOpen) {
            if (!NativeEvent.Open()) {
                Log.d("VSC", "Touch Server Connection Error");
                this.touchServerOpen = false;
            } else {
                Log.d("VSC", "Touch Server Connection OK");
                this.touchServerOpen = true;
            }
        }
        if (!this.mirrorServerOpen) {
            if (!NativeSetup.Open()) {
                Log.d("VSC", "Mirroring Server Connection Error");
                this.mirrorServerOpen = false;
                return;
            }
            Log.d("VSC", "Mirroring Server Connection OK");
            this.mirrorServerOpen = true;
        }
    }

    /**
     * Only the first line of the file is used, as the server address. A missing file, an empty or
     * absent first line, or a read error returns false with SERVER_FINDER_TIMEOUT, and
     * ConnectRunner then starts a search.
     */
    public boolean readServerInfo() {

        // The two resource strings are joined with no separator, so the directory string must
        // supply one.
        String filename = getString(R.string.server_info_filedir) + 
                getString(R.string.server_info_filename);
        if (!new File(filename).exists()) {
            this.failureMessage = SERVER_FINDER_TIMEOUT;
            return false;
        } else {
            try {
                FileReader fileReader = new FileReader(filename);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                    String line = bufferedReader.readLine();
                    // serverAddress takes the line even when it is null or empty, and keeps it
                    // after the failure return.
                    this.serverAddress = line;
                    if (line == null || line.equals("")) {
                        this.failureMessage = SERVER_FINDER_TIMEOUT;
                        fileReader.close();
                        bufferedReader.close();
                        return false;
                    }
                } catch (IOException ex) {
                    this.failureMessage = SERVER_FINDER_TIMEOUT;
                    fileReader.close();
                    bufferedReader.close();
                    return false;
                }
                fileReader.close();
                bufferedReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.failureMessage = SERVER_FINDER_TIMEOUT;
                return false;
            }
            // Runs on the ConnectRunner thread, so both native sides are opened before
            // ServerFinder probes the address.
            openConnections();
            return true;
        }
    }

    /**
     * Sends two shot requests, waits about 1.03 s, then picks the display mode from sourceWidth
     * and sourceHeight. Reached from STREAM_CONNECTED, it runs on the handler thread, which
     * the sleeps block for that time.
     */
    public boolean setupMirroring() {

        NativeSetup.RequestShootMe();
        try {
            Thread.sleep(30L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        NativeSetup.RequestShootMe();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Exact matches only: 1280 by 768 is WXGA, 1280 by 720 is WXGAVV, and 1366 by 768 falls to
        // UNKNOWN_MODE.
        if ((this.sourceWidth == 1280.0F) && (this.sourceHeight == 768.0F)) {
            this.displayMode = WXGA_MODE;
        } else if ((this.sourceWidth == 1920.0F) && (this.sourceHeight == 1080.0F)) {
            this.displayMode = FHD_MODE;
        } else if ((this.sourceWidth == 2560.0F) && (this.sourceHeight == 1600.0F)) {
            this.displayMode = WXGAPLUS_MODE;
        } else if ((this.sourceWidth == 1280.0F) && (this.sourceHeight == 720.0F)) {
            this.displayMode = WXGAVV_MODE;
        } else {
            this.displayMode = UNKNOWN_MODE;
        }

        // Pushes the saved JPEG quality before mirroring starts.
        NativeSetup.RequestMirroringJpegQuality(this.settings.jpegQuality);

        // False on the first setup and true on later ones, so resizeScreen knows whether a layout
        // already exists.
        boolean relayout = this.mirroringStarted;

        float window_width = 0.0F;
        float window_height = 0.0F;
        float coerced_width = 0.0F;
        float coerced_height = 0.0F;

        if (this.displayMode == WXGA_MODE) {
            window_width = this.sourceWidth - this.bezelY;
            window_height = this.sourceHeight;
        } else if (this.displayMode == WXGAPLUS_MODE) {
            window_width = this.sourceWidth;
            window_height = this.sourceHeight - this.bezelY;
        } else if (this.displayMode == FHD_MODE) {
            window_width = this.sourceWidth;
            window_height = this.sourceHeight;
        } else if (this.displayMode == WXGAVV_MODE) {
            window_width = this.sourceWidth;
            window_height = this.sourceHeight;
        } else {
            window_width = this.sourceWidth;
            window_height = this.sourceHeight;
        }
        // Fits the source into the view with its aspect kept: WXGA 1280 by 768 with bezelY 0 has
        // aspect 1.667, under a 1920 by 1080 view's 1.778, so height is 1080 and width 1800.
        float window_aspect_ratio = window_width / window_height;

        float screen_aspect_ratio = (float) this.viewWidth / this.viewHeight;
        if (window_aspect_ratio > screen_aspect_ratio) {
            coerced_width = this.viewWidth;
            coerced_height = this.viewWidth / window_aspect_ratio;
        } else {
            coerced_height = this.viewHeight;
            coerced_width = this.viewHeight * window_aspect_ratio;
        }

        controlPanel.resizeScreen(this, coerced_width, coerced_height, relayout);

        // Stored as the touch divisors used by sendTouchEvent.
        this.scaleX = coerced_width;
        this.scaleY = coerced_height;

        // Set before startMirroring so the monitor, pause and resume treat the stream as set up
        // from here on.
        this.mirroringStarted = true;
        startMirroring();

        controlPanel.setConnectEnabled(false);
        controlPanel.showLogo(false);

        return true;
    }

    /**
     * Clears mirroringActive first, so the monitor stops checking, then sends three stop requests.
     */
    public void stopMirroring() {
        this.mirroringActive = false;
        for (int i = 0; i < 3; i++) {
            NativeSetup.RequestMirroringStop();
        }
    }

    /**
     * Sends three start requests, then unblocks touch and disables connect while the stream runs.
     */
    public void startMirroring() {
        for (int i = 0; i < 3; i++) {
            NativeSetup.RequestMirroringStart();
        }
        this.touchBlocked = false;
        this.mirroringActive = true;
        controlPanel.setConnectEnabled(false);
    }

    /**
     * Wakes about once a second and, while mirroring runs, requests a connection check and reads
     * frame loss. Ten checks in a row above 30 post a bad-network message.
     */
    class MonitorThread extends Thread implements Runnable {
        private int badFrameCount = 0;
        private int frameLoss = 0;
        private long lastCheckTime = 0;
        private long currentTime = 0;
        private float elapsedSeconds = 0;

        MonitorThread() {

        }

        public void run() {
            super.run();
            while (true) {
                // lastCheckTime is refreshed only when no interval is pending, so an early wake,
                // such as an interrupted sleep, keeps adding time until a full second has passed.
                if (this.elapsedSeconds == 0) {
                    this.lastCheckTime = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (RtouchActivity.this.mirroringStarted && RtouchActivity.this.mirroringActive) {
                    this.currentTime = System.currentTimeMillis();
                    this.elapsedSeconds = (this.currentTime - this.lastCheckTime) * 0.001F;
                    if (this.elapsedSeconds >= 1.0F) {
                        this.elapsedSeconds = 0.0F;

                        NativeSetup.RequestConnectionCheck((int) SystemClock.uptimeMillis());
                        this.frameLoss = NativeSetup.GetFrameLoss();

                        // Any check at 30 or below resets the run, so only about ten seconds of
                        // steady loss triggers the message.
                        if (this.frameLoss > 30) {
                            this.badFrameCount += 1;
                        } else {
                            this.badFrameCount = 0;
                        }
                        if (this.badFrameCount == 10) {
                            this.badFrameCount = 0;
                            Message message = RtouchActivity.this.messageHandler.obtainMessage();
                            message.what = BAD_NETWORK;
                            message.arg1 = 0;
                            message.obj = RtouchActivity.this.getString(R.string.bad_network);
                            // Goes to the front of the queue so the warning is not delayed by
                            // pending debug updates.
                            RtouchActivity.this.messageHandler.sendMessageAtFrontOfQueue(message);
                        }
                    }
                }
            }
        }

    }

    /**
     * Interrupts the search threads that are still alive and enables connect; it is called on
     * screen off, on pause and when the wait dialog is cancelled.
     */
    public void interruptThreads() {

        if ((this.broadcastThread != null) && (this.broadcastThread.isAlive())) {
            this.broadcastThread.interrupt();
        }
        if ((this.detectThread != null) && (this.detectThread.isAlive())) {
            this.detectThread.interrupt();
        }
        controlPanel.setConnectEnabled(true);
    }

    public void startSearch() {

        // Clears both open flags, so the next openConnections opens both sides again.
        this.touchServerOpen = false;
        this.mirrorServerOpen = false;
        // The wait dialog is dismissed by SERVER_SEARCH_ENDED; cancelling it interrupts the
        // search.
        this.waitDialog = ProgressDialog.show(this, 
                "", getString(R.string.wait2), true);
        this.waitDialog.setCancelable(true);

        this.waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialogInterface) {
                RtouchActivity.this.interruptThreads();
            }
        });
        this.broadcastThread = new ServerLinker(this, this.messageHandler);
        // Each thread is newly built, so isAlive is false and start always runs.
        if (!broadcastThread.isAlive()) {
            this.broadcastThread.start();
        }

        detectThread = new ServerSearchThread(this, this.messageHandler);
        if (!detectThread.isAlive()) {
            this.detectThread.start();
        }

    }

    /**
     * Runs once from startAutoMode and does nothing if a stream was already set up.
     */
    class ConnectRunner extends Thread implements Runnable {

        ConnectRunner() {

        }

        public void run() {
            super.run();
            if (!RtouchActivity.this.mirroringStarted) {
                // Posted before the file read, so the views exist before any result message.
                RtouchActivity.this.messageHandler.sendEmptyMessage(CONNECTION_TRIGGER);
                if (RtouchActivity.this.readServerInfo()) {
                    try {
                        // The half-second pause comes after the connections are opened and before
                        // the saved server is probed.
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    new ServerFinder(appContext, messageHandler, serverAddress).find();
                } else {
                    // serverFound is set true before the failure code is posted, so an empty
                    // search after this gets one automatic retry.
                    RtouchActivity.this.serverFound = true;
                    RtouchActivity.this.messageHandler.sendEmptyMessage(RtouchActivity.this.failureMessage);
                }
            }
        }
    }

    /**
     * Re-enables connect only when a stream thread was still running and got interrupted.
     */
    public void interruptConnect() {

        if ((this.streamThread != null) && (this.streamThread.isAlive())) {
            this.streamThread.interrupt();
            controlPanel.setConnectEnabled(true);
        }
    }

    public void showConnectDialog() {

        // The server id goes to native code before the stream thread starts; STREAM_CONNECTED or
        // STREAM_CONNECT_ERROR later dismisses this dialog.
        NativeSetup.SetServerID(this.serverId);
        this.connectDialog = ProgressDialog.show(this, null, null, true);
        this.connectDialog.setCancelable(true);
        this.connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                RtouchActivity.this.interruptConnect();
            }
        });
        this.connectDialog.setContentView(R.layout.wait_dialog);
        // Clears the screen view's background before a new stream is drawn.
        controlPanel.getScreenView().setBackgroundResource(0);

        this.streamThread = new StreamLinker(this);
        if (!streamThread.isAlive()) {
            this.streamThread.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case UPDATE_PERMISSIONS_REQUEST: {
                // Re-checks all permissions instead of reading grantResults; if any is missing,
                // the activity finishes, and onDestroy then only unregisters the receiver.
                if (hasAllPermissions()) {
                    permissionsGranted = true;
                    startAutoMode();
                }
                else {
                    Toast.makeText(this, "Should have all permissions to run", Toast.LENGTH_LONG)
                            .show();
                    finish();
                }
                return;
            }
        }
    }

    // No state saving
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    static int debugLevel = 1;
    /**
     * Static, so the debug toast's armed state is shared by every instance: 1 means the next 256
     * by 144 frame shows it.
     */
    static int badNetworkToastShown = 1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back asks for confirmation and finishes only on yes; every other key gets the
                // default handling.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.exit))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .show();
                // Consume the key so the activity only closes when the user confirms
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
