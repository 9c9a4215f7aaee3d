/*
 * Hosts a Qt-based app and connects it to a device module over Wi-Fi and TCP, along with splash,
 * permission and intent handling on the Android side. onCreate registers appWifiConnListenner with
 * IODeviceController and this activity as Controller's listener. A scan, the user's pick of a
 * module SSID, a local-only Wi-Fi network request and a socket opened in onAvailable then form the
 * link. Writes from IODeviceController go out as bytes through the static sTcpClient, and received
 * bytes flow back one at a time. Network callbacks, the chooser dialog and the listener all share
 * sTcpClient. Launch and new intents that carry extras can raise a confirm dialog through
 * mHandler, which also dismisses the splash when Controller reports init complete.
 */
package kr.co.cynovia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.felhr.utils.HexData;
import com.lge.android.lgmv.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import kr.co.cynovia.device.Controller;
import kr.co.cynovia.device.IODeviceController;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity implements Controller.ControllListenner {
    private static final int BAUD_RATE = 2400;
    /**
     * Command strings exchanged with Controller: the CHECK_ and REQUEST_ names arrive through
     * onRequestCommand, the _FORCHECK replies answer a check, and the plain GRANTED and DENIED
     * replies answer a system permission dialog.
     */
    private static final String CHECK_LOCATION_PERMISSION = "check_location_permission";
    private static final String CHECK_STORAGE_PERMISSION = "check_storage_permission";
    /**
     * Message ids handled by mCommandCallback on the handler created in onCreate.
     */
    private static final int EVENT_ID_INIT_COMPLETE = 1000;
    private static final int EVENT_ID_SHOW_HVAC_MESSAGE = 1002;
    private static final int EVENT_ID_SHOW_MESSAGE = 1003;
    /**
     * Request code for both permission requests; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    public static final int LGMV_REQUEST_PERMISSIONS = 100;
    private static final String LOCATION_PERMISSION_DENIED = "location_permission_denied";
    private static final String LOCATION_PERMISSION_DENIED_FORCHECK = "location_permission_denied_forcheck";
    private static final String LOCATION_PERMISSION_GRANTED = "location_permission_granted";
    private static final String LOCATION_PERMISSION_GRANTED_FORCHECK = "location_permission_granted_forcheck";
    private static final String REQUEST_LOCATION_PERMISSION = "request_location_permission";
    private static final String REQUEST_STORAGE_PERMISSION = "request_storage_permission";
    private static final String STORAGE_PERMISSION_DENIED = "storage_permission_denied";
    private static final String STORAGE_PERMISSION_DENIED_FORCHECK = "storage_permission_denied_forcheck";
    private static final String STORAGE_PERMISSION_GRANTED = "storage_permission_granted";
    private static final String STORAGE_PERMISSION_GRANTED_FORCHECK = "storage_permission_granted_forcheck";
    /**
     * Static, so it is shared by the chooser dialog, the network callbacks and
     * appWifiConnListenner. The chooser replaces it on each pick, and close, onUnavailable and
     * onLost set it to null.
     */
    private static TcpSocketClient sTcpClient;
    private Handler mHandler;
    /**
     * Kept so that setServiceAppFilters can dismiss a dialog that is still showing before a new
     * one is posted.
     */
    private AlertDialog mHvacQnaDialog;
    /**
     * The one outstanding module network request. connectToWifi unregisters the previous one
     * before it replaces it, and onDestroy releases it.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Created once in onCreate and not cancelable by the user, so only hideProgressDlg takes it
     * down.
     */
    private ProgressDialog mProgressDlg;
    private Dialog splashDialog;
    /**
     * Taken only inside close(); the other paths avoid a race by copying sTcpClient into a local
     * before they use it.
     */
    private final ReentrantLock locker = new ReentrantLock();
    /**
     * Waits for a scan result. On success it lists the modules and unregisters itself. On failure
     * it only shows a toast and stays registered, so a later result broadcast still reaches it.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // False means the scan did not produce fresh results, so the cached list is not
            // offered.
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            LLog.i("WSWS / success : " + success);
            MainActivity.this.hideProgressDlg();
            if (success) {
                MainActivity.this.scanSuccess();
                MainActivity.this.unregisterReceiver(this);
                return;
            }
            Toast.makeText(context, "Please try again later.", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Given to IODeviceController in onCreate, so that the controller's open, write and close
     * calls act on the TCP client. setBaudRate only logs, since a socket has no baud rate to set.
     */
    IODeviceController.IOControllListenner appWifiConnListenner = new IODeviceController.IOControllListenner() {
        @Override
        public void setBaudRate(int baudrate) {
            LLog.i("WSWS / appWifiConnListenner / setBaudRate...: " + baudrate);
        }

        @Override
        public void close() {
            LLog.i("WSWS / appWifiConnListenner / close()...");
            // Read once, as onLost may clear the field on another thread.
            TcpSocketClient client = MainActivity.sTcpClient;
            if (client == null) {
                return;
            }
            // Serialises concurrent close() calls so that only one of them disconnects and clears
            // the client.
            MainActivity.this.locker.lock();
            try {
                LLog.i("WSWS / appWifiConnListenner / close(), sTcpClient.isConnected(): " + client.isConnected());
                // The field is cleared only when the client reports connected; a client that is
                // not connected is left in place for the next pick to replace.
                if (client.isConnected()) {
                    client.disconnect();
                    MainActivity.sTcpClient = null;
                }
            } finally {
                MainActivity.this.locker.unlock();
            }
        }

        @Override
        public boolean isOpen() {
            TcpSocketClient client = MainActivity.sTcpClient;
            // A missing client counts as closed, so callers never see open while sTcpClient is
            // null.
            boolean ret = client != null && client.isConnected();
            LLog.i("WSWS / appWifiConnListenner / isOpen() / sTcpClient.isConnected: " + ret);
            return ret;
        }

        @Override
        public void write(String data) {
            LLog.i("WSWS / appWifiConnListenner / write...: " + data);
            TcpSocketClient client = MainActivity.sTcpClient;
            if (client != null) {
                // The data arrives as text and is turned into raw bytes by HexData.stringTobytes
                // before sending. With no client, the write is dropped without notice.
                client.sendData(HexData.stringTobytes(data));
            }
        }
    };
    /**
     * Attached to every client that the chooser creates. Received chunks are split so that
     * IODeviceController sees the stream byte by byte, in order, whatever the chunk boundaries
     * are.
     */
    private TcpSocketClient.Callback mCallback = new TcpSocketClient.Callback() {
        @Override
        public void onReceivedData(byte[] data) {
            for (byte b : data) {
                IODeviceController.onReadByte(b);
            }
        }

        @Override
        public void onSocketDisConnected() {
            LLog.i("WSWS / TcpSocketClient.Callback / onSocketDisConnected...");
            // A drop on the socket side is reported to the controller the same way as a lost
            // network.
            IODeviceController.onDisconnected();
        }
    };
    /**
     * Extras copied from the launch or latest intent by setServiceAppFilters and read when OK is
     * pressed. An absent extra makes a field null. uid is refreshed only for qnaviewer, and id and
     * usertype only for qnatype, so the other fields keep values from an earlier intent.
     */
    private String mExtraValueQnaid = "";
    private String mExtraValueType = "";
    private String mExtraValueUid = "";
    private String mExtraValueId = "";
    private String mExtraValueUsertype = "";
    /**
     * Runs on the main looper, because mHandler is built on the main thread in onCreate, so the
     * dialogs here are created on the UI thread. Returning false lets Handler fall through to its
     * default handleMessage, which has no effect here.
     */
    Handler.Callback mCommandCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MainActivity.EVENT_ID_INIT_COMPLETE:
                    // The splash shown in onCreate stays up until Controller reports init complete
                    // through onInitComplete.
                    MainActivity.this.splashDialog.dismiss();
                    return false;
                default:
                    return false;
                // The message depends on type and locale. For example, type qnatype with locale ko
                // gives the Korean upload text. Any other type builds a dialog that has buttons
                // but no message.
                case MainActivity.EVENT_ID_SHOW_HVAC_MESSAGE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    if ("qnaviewer".equals(MainActivity.this.mExtraValueType)) {
                        if ("ko".equals(Controller.getLocale())) {
                            builder.setMessage(R.string.txt_hvac_download_ko);
                        } else {
                            builder.setMessage(R.string.txt_hvac_download_en);
                        }
                    } else if ("qnatype".equals(MainActivity.this.mExtraValueType)) {
                        if ("ko".equals(Controller.getLocale())) {
                            builder.setMessage(R.string.txt_hvac_upload_ko);
                        } else {
                            builder.setMessage(R.string.txt_hvac_upload_en);
                        }
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fields are read at click time, not when the dialog was built. A
                            // newer intent dismisses this dialog first, so the values sent match
                            // the dialog the user answers.
                            Controller.onResponseHVACCommand(MainActivity.this.mExtraValueQnaid, MainActivity.this.mExtraValueType, MainActivity.this.mExtraValueUid, MainActivity.this.mExtraValueId, MainActivity.this.mExtraValueUsertype);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Stored so that a later intent can find this dialog and dismiss it.
                    MainActivity.this.mHvacQnaDialog = builder.create();
                    MainActivity.this.mHvacQnaDialog.show();
                    return true;
                case MainActivity.EVENT_ID_SHOW_MESSAGE:
                    // Expects msg.obj to hold the String to show; the dialog has only an OK
                    // button.
                    String message = (String) msg.obj;
                    AlertDialog.Builder messageBuilder = new AlertDialog.Builder(MainActivity.this);
                    messageBuilder.setTitle("Message");
                    messageBuilder.setMessage(message);
                    messageBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    messageBuilder.create().show();
                    return true;
            }
        }
    };

    @Override
    public void onInitComplete() {
        // Posting through mHandler moves the splash dismissal onto the main looper, whatever
        // thread Controller calls this from.
        this.mHandler.sendEmptyMessage(EVENT_ID_INIT_COMPLETE);
    }

    @Override
    public void onHideProgressDlg() {
        LLog.i("WSWS / onHideProgressDlg...");
        hideProgressDlg();
    }

    @Override
    public void onRequestCommand(String type) {
        // Forwards each command to a check that replies at once, or to a system request whose
        // answer comes back through onRequestPermissionsResult.
        LLog.i("onRequestCommand:" + type);
        // Commands match without regard to case; unknown ones are ignored. Both requests use code
        // LGMV_REQUEST_PERMISSIONS.
        if (type.equalsIgnoreCase(CHECK_STORAGE_PERMISSION)) {
            handleStoragePermissionCheck();
        } else if (type.equalsIgnoreCase(CHECK_LOCATION_PERMISSION)) {
            handleLocationPermissionCheck();
        } else if (type.equalsIgnoreCase(REQUEST_STORAGE_PERMISSION)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LGMV_REQUEST_PERMISSIONS);
        } else if (type.equalsIgnoreCase(REQUEST_LOCATION_PERMISSION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LGMV_REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions and grantResults arrays are parallel, so each pair is handled on its own
        // and produces its own reply.
        if (requestCode == LGMV_REQUEST_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                handlePermissionResult(permissions[i], grantResults[i]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LLog.i("MainActivity::onCreate:");
        // The window flags are applied before the inherited onCreate, so the screen stays on and
        // shows over the lock screen from the first frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // A Handler built without a Looper binds to the current thread, here the main thread. It
        // must exist before setServiceAppFilters below posts to it.
        this.mHandler = new Handler(this.mCommandCallback);
        this.splashDialog = new Dialog(this, android.R.style.Theme_Holo_Light);
        this.splashDialog.setContentView(R.layout.app_splash);
        this.splashDialog.show();
        this.mProgressDlg = new ProgressDialog(this);
        this.mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDlg.setCancelable(false);
        // Registers the Wi-Fi adapter as IODeviceController's I/O path; the instance itself is not
        // kept.
        new IODeviceController().setControllListenner(this.appWifiConnListenner);
        Controller controller = new Controller(this);
        Controller.disableScreenTurnOff();
        // From here on, onInitComplete, onRequestCommand, onScanWifi and onHideProgressDlg are
        // delivered to this activity.
        controller.setControllListenner(this);
        // Tablets get a sensor-driven landscape and phones a fixed portrait, both set before the
        // inherited onCreate runs.
        if (Controller.isTablet()) {
            LLog.i("SCREEN_ORIENTATION_LANDSCAPE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            LLog.i("SCREEN_ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The splash, the progress dialog and both listeners are in place before the inherited
        // onCreate runs.
        super.onCreate(savedInstanceState);
        setServiceAppFilters();
        showAllFilesAccessDlg();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in setServiceAppFilters read the new extras
        // and not the launch ones.
        setIntent(intent);
        setServiceAppFilters();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void disableScreenTurnOff() {
        // Sets only the keep-screen-on flag, a subset of the flags that onCreate adds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setWifiListFilter() {
        LLog.i("WSWS / setWifiListFilter... ");
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered again on every scan.
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(this.wifiScanReceiver, intentFilter);
    }

    @Override
    public void onScanWifi() {
        // A scan is started only when Wi-Fi is on; otherwise a localized toast asks the user to
        // enable it, and no receiver is registered.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        LLog.i("WSWS / connectToWifi...2 : isWifiEnabled: " + wifiManager.isWifiEnabled());
        if (wifiManager.isWifiEnabled()) {
            // The receiver is registered before startScan so that the result broadcast cannot
            // arrive unheard.
            setWifiListFilter();
            wifiManager.startScan();
            if ("ko".equals(Controller.getLocale())) {
                // The progress dialog stays up until wifiScanReceiver hides it on the next result
                // broadcast.
                showProgressDlg(getString(R.string.txt_wifi_scan_ko));
                return;
            } else {
                showProgressDlg(getString(R.string.txt_wifi_scan_en));
                return;
            }
        }
        if ("ko".equals(Controller.getLocale())) {
            showToastMsg(getString(R.string.txt_turn_on_wifi_ko));
        } else {
            showToastMsg(getString(R.string.txt_turn_on_wifi_en));
        }
    }

    /**
     * The work is posted to the UI thread, so this can be called from any thread, including the
     * network callback thread in connectToWifi. The dialog appears asynchronously, after this
     * method returns.
     */
    private void showProgressDlg(final String msg) {
        LLog.i("WSWS / showProgressDlg...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.mProgressDlg.setMessage(msg);
                        MainActivity.this.mProgressDlg.show();
                    }
                });
            }
        }).start();
    }

    private void hideProgressDlg() {
        LLog.i("WSWS / hideProgressDlg...");
        // Does nothing if the dialog is not showing.
        if (this.mProgressDlg != null && this.mProgressDlg.isShowing()) {
            this.mProgressDlg.dismiss();
        }
    }

    /**
     * Posts to the UI thread like showProgressDlg and uses the application context, so it does not
     * depend on the activity window.
     */
    private void showToastMsg(final String msg) {
        LLog.i("WSWS / showToastMsg : " + msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps only SSIDs with the module prefix, in scan order. For example, results named prefix
     * plus A1, a home network and prefix plus B2 give a two-item chooser. With no match, a toast
     * is shown and nothing else happens.
     */
    private void scanSuccess() {
        LLog.i("WSWS / scanSuccess...");
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<String> ssidList = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.startsWith("LGE_MV-")) {
                ssidList.add(scanResult.SSID);
            }
        }
        final String[] ssidArray = ssidList.toArray(new String[0]);
        if (ssidArray.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose a network");
            builder.setItems(ssidArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into ssidArray, whose order is the order of the dialog
                    // items.
                    String ssid = ssidArray[which];
                    LLog.i("WSWS / scanSuccess() / select ssid: " + ssid);
                    // Picking a network always starts from a fresh client: any existing one is
                    // disconnected and dropped first.
                    if (MainActivity.sTcpClient != null) {
                        MainActivity.sTcpClient.disconnect();
                        MainActivity.sTcpClient = null;
                    }
                    MainActivity.sTcpClient = TcpSocketClient.newInstance();
                    // The callback is set before any connection is made, so no received data or
                    // disconnect event is missed.
                    MainActivity.sTcpClient.setCallback(MainActivity.this.mCallback);
                    LLog.i("WSWS / scanSuccess() / sTcpClient.isConnected(): " + MainActivity.sTcpClient.isConnected());
                    // A new client normally reports not connected, so connectToWifi runs. The
                    // socket itself is opened later, in onAvailable.
                    if (!MainActivity.sTcpClient.isConnected()) {
                        MainActivity.this.connectToWifi(ssid);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            // The chooser cannot be dismissed without a pick, whether by the back key or by
            // touching outside it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }
        showToastMsg("There is no Wi-Fi module available for connection.");
    }

    /**
     * WifiNetworkSpecifier needs API 29 or later. The request has the internet capability removed,
     * so a module network without internet access can satisfy it.
     */
    private void connectToWifi(String ssid) {
        LLog.i("WSWS / connectToWifi!! / ssid : " + ssid);
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
        wifiNetworkSpecifierBuilder.setSsid(ssid);
        NetworkRequest netReq = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(wifiNetworkSpecifierBuilder.build()).build();
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unregistering the previous callback also releases the network it held, so only one
        // module request is active.
        if (this.mNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(this.mNetworkCallback);
        }
        this.mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LLog.i("WSWS / onAvailable... / ssid: " + Controller.getWifiNm());
                super.onAvailable(network);
                if ("ko".equals(Controller.getLocale())) {
                    MainActivity.this.showProgressDlg(MainActivity.this.getString(R.string.txt_check_network_ko));
                } else {
                    MainActivity.this.showProgressDlg(MainActivity.this.getString(R.string.txt_check_network_en));
                }
                // The process is bound to the module network only while the socket is set up, then
                // unbound below so other traffic goes back to the default network.
                connectivityManager.bindProcessToNetwork(network);
                try {
                    if (MainActivity.sTcpClient != null) {
                        // The socket is connected first and then bound to the module network. Both
                        // kinds of failure are logged but not rethrown, so the process binding is
                        // always cleared afterwards.
                        MainActivity.sTcpClient.connectSocket();
                        network.bindSocket(MainActivity.sTcpClient.getSocket());
                    } else {
                        LLog.e("WSWS / sTcpClient is null in onAvailable");
                    }
                } catch (IllegalStateException e) {
                    LLog.e("WSWS / bindSocket: (IllegalStateException)", e);
                } catch (IOException e) {
                    LLog.e("WSWS / bindSocket (IOException)", e);
                }
                connectivityManager.bindProcessToNetwork(null);
                // Reported only once the link is up.
                if (MainActivity.this.appWifiConnListenner.isOpen()) {
                    IODeviceController.onConnected();
                }
            }

            @Override
            public void onUnavailable() {
                LLog.i("WSWS / onUnavailable...");
                super.onUnavailable();
                if (MainActivity.sTcpClient != null) {
                    MainActivity.sTcpClient.disconnect();
                    MainActivity.sTcpClient = null;
                } else {
                    LLog.e("WSWS / sTcpClient is null in onUnavailable");
                }
                IODeviceController.onDisconnected();
            }

            @Override
            public void onLost(Network network) {
                LLog.i("WSWS / onLost...");
                super.onLost(network);
                // Read once, as close() may clear the field on another thread.
                TcpSocketClient client = MainActivity.sTcpClient;
                if (client != null) {
                    client.disconnect();
                    MainActivity.sTcpClient = null;
                } else {
                    LLog.e("WSWS / sTcpClient is null in onLost");
                }
                IODeviceController.onDisconnected();
            }
        };
        connectivityManager.requestNetwork(netReq, this.mNetworkCallback);
    }

    private void disconnectFromWifi() {
        // Clears any process binding to a specific network, so traffic uses the default network
        // again.
        LLog.i("WSWS / disconnectFromWifi...");
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
    }

    private void setServiceAppFilters() {
        // Called from onCreate and onNewIntent. Without an intent, nothing changes and no dialog
        // is posted.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String message = intent.getStringExtra("lgcacapp");
        // Shows the lgcacapp text as a toast when it is present and not empty.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        this.mExtraValueQnaid = intent.getStringExtra("qnaid");
        this.mExtraValueType = intent.getStringExtra("type");
        // The literal is on the left, so a missing type (null) matches neither branch and no
        // dialog is posted. For example, type qnaviewer stores uid and leaves id and usertype
        // untouched.
        if ("qnaviewer".equals(this.mExtraValueType)) {
            this.mExtraValueUid = intent.getStringExtra("uid");
            if (this.mHvacQnaDialog != null && this.mHvacQnaDialog.isShowing()) {
                this.mHvacQnaDialog.dismiss();
            }
            // Any dialog already showing is dismissed before the new one is posted, so at most one
            // confirm dialog is up at a time.
            this.mHandler.sendEmptyMessage(EVENT_ID_SHOW_HVAC_MESSAGE);
            return;
        }
        if ("qnatype".equals(this.mExtraValueType)) {
            this.mExtraValueId = intent.getStringExtra("id");
            this.mExtraValueUsertype = intent.getStringExtra("usertype");
            if (this.mHvacQnaDialog != null && this.mHvacQnaDialog.isShowing()) {
                this.mHvacQnaDialog.dismiss();
            }
            this.mHandler.sendEmptyMessage(EVENT_ID_SHOW_HVAC_MESSAGE);
        }
    }

    private void handleStoragePermissionCheck() {
        // Only API levels M through S_V2 are checked against the permission; others report granted
        // without asking. For example, SDK 33 gives granted_forcheck, and SDK 30 with the
        // permission missing gives denied_forcheck.
        int sdkVersion = Controller.getDeviceSDKVersion();
        if (sdkVersion < Build.VERSION_CODES.M || sdkVersion > Build.VERSION_CODES.S_V2) {
            Controller.onResponseCommand(STORAGE_PERMISSION_GRANTED_FORCHECK);
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Controller.onResponseCommand(STORAGE_PERMISSION_GRANTED_FORCHECK);
        } else {
            Controller.onResponseCommand(STORAGE_PERMISSION_DENIED_FORCHECK);
        }
    }

    private void handleLocationPermissionCheck() {
        int sdkVersion = Controller.getDeviceSDKVersion();
        // Only a lower bound applies: below M, location is reported granted; from M upward, the
        // runtime grant decides.
        if (sdkVersion < Build.VERSION_CODES.M) {
            Controller.onResponseCommand(LOCATION_PERMISSION_GRANTED_FORCHECK);
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Controller.onResponseCommand(LOCATION_PERMISSION_GRANTED_FORCHECK);
        } else {
            Controller.onResponseCommand(LOCATION_PERMISSION_DENIED_FORCHECK);
        }
    }

    private void handlePermissionResult(String permission, int grantResult) {
        // The permission name picks the granted reply, the denied reply and the toast text. An
        // unrecognised permission leaves them null and sends no reply.
        String responseCommand = null;
        String deniedResponseCommand = null;
        String message = null;
        if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            responseCommand = STORAGE_PERMISSION_GRANTED;
            deniedResponseCommand = STORAGE_PERMISSION_DENIED;
            message = "Storage permission is required for SD Card access.";
        } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            responseCommand = LOCATION_PERMISSION_GRANTED;
            deniedResponseCommand = LOCATION_PERMISSION_DENIED;
            message = "Location permission is required for network access.";
        }
        if (responseCommand != null && deniedResponseCommand != null) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Controller.onResponseCommand(responseCommand);
                return;
            }
            Controller.onResponseCommand(deniedResponseCommand);
            boolean showRationale = shouldShowRequestPermissionRationale(permission);
            // After a denial, a false rationale means the system will not show the request again,
            // so the toast tells the user why the permission is needed.
            if (!showRationale) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void hideSystemUI() {
        // Hides the status and navigation bars in sticky immersive mode; a swipe brings them back
        // for a moment over the content.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showSystemUI() {
        // Brings the bars back while keeping the layout laid out behind them and stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void showAllFilesAccessDlg() {
        int sdkVersion = Controller.getDeviceSDKVersion();
        // On API 30 and later, when Controller reports old storage folder support and all-files
        // access is not held, this opens the system settings page for this package. The result is
        // not awaited, and each onCreate checks again.
        if (sdkVersion >= Build.VERSION_CODES.R && Controller.isSupportOldStorageFolder() && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the module network request and a scan receiver that is still registered.
        if (this.mNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this.mNetworkCallback);
        }
        try {
            unregisterReceiver(this.wifiScanReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: no scan ran, or the last one unregistered it.
        }
        super.onDestroy();
    }
}
