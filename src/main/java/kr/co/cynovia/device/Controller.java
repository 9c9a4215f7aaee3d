/*
 * Gives static callers such as native code a shared way to reach one Activity. Through it they get
 * screen metrics, start other apps, open or share files, and forward events to a registered
 * listener. The constructor records display metrics and publishes itself as the shared instance,
 * and every static helper works through that instance. Several helpers return neutral defaults or
 * do nothing when no instance exists. The others dereference it directly, so an instance must be
 * constructed before they are called. The listener must be set before the forwarding helpers run,
 * or their events are dropped.
 */
package kr.co.cynovia.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lge.android.lgmv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.cynovia.LLog;

public class Controller {
    /**
     * packages
     */
    private static final String PACKAGE_CHROME = "com.android.chrome";
    /**
     * Package of the service app that startHvacServiceApp launches and isHvacServiceAppExisted
     * probes.
     */
    private static final String PACKAGE_HVAC_SERVICE = "com.lge.service.solution";
    /**
     * Package that showFile requires for ppt and pptx files; without it the user gets a toast
     * instead of a viewer.
     */
    private static final String PACKAGE_GOOGLE_SLIDES = "com.google.android.apps.docs.editors.slides";
    /**
     * Package that showFile requires for csv files, handled the same way as the slides package.
     */
    private static final String PACKAGE_GOOGLE_SPREAD_SHEET = "com.google.android.apps.docs.editors.sheets";
    /**
     * static instance
     */
    private static Controller _Instance;

    /**
     * Receives the events forwarded by the static helpers; while it is null those calls are
     * silently ignored.
     */
    private ControllListenner contollerListenner = null;

    /**
     * device info member
     */
    private Activity context;
    /**
     * Width and height are read once in the constructor, in pixels, in whatever orientation the
     * display had then; later rotations are not reflected.
     */
    private int deviceWidth;
    private int deviceHeight;
    /**
     * Display density factor returned by density(), for example 2.0 on a screen at twice the
     * baseline density.
     */
    private float density;

    public void setControllListenner(ControllListenner listenner) {
        contollerListenner = listenner;
    }

    /**
     * Callback set used to hand events from the static entry points back to the hosting screen;
     * each method matches one static forwarder below.
     */
    public interface ControllListenner {
        void onInitComplete();
        void onScanWifi();
        void onHideProgressDlg();
        void onRequestCommand(String value);
    }

    /**
     * Every construction overwrites the shared instance, so the most recently built controller is
     * the one all static helpers use.
     */
    public Controller(Activity act) {
        context = act;

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;
        density = dm.density;

        _Instance = this;
    }

    public static Controller instance() {
        return _Instance;
    }

    /*
     * 화면 계속 켜놓기
     */
    public static void disableScreenTurnOff() {
        // Without an instance there is no window to flag, so the call quietly does nothing.
        if (instance() == null) {
            return;
        }

        instance().context.getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /*
     * 화면 크기에 따라 스케일링
     */
    public static double scaleFactor(int baseWidth, int baseHeight) {
        // Returns a neutral factor of 1 when no instance exists, so callers can still lay out at
        // base size.
        if (instance() == null) {
            return 1;
        }
        final int width = instance().deviceWidth;
        final int height = instance().deviceHeight;

        // Both branches divide the shorter screen side, whatever the orientation; tablets divide
        // by baseHeight and phones by baseWidth. Example phone: 1080x1920 with baseWidth 720 gives
        // 1080/720 = 1.5. Example tablet: 2560x1600 with baseHeight 800 gives 1600/800 = 2.0. base
        // is a double, so the division is not truncated.
        double scale = 1;
        if (isTablet()) {
            final double base = (width > height) ? height : width;
            scale = base / baseHeight;
        } else {
            final double base = (width > height) ? height : width;
            scale = base / baseWidth;
        }

        LLog.i("Ref W:" + baseWidth);
        LLog.i("Ref H:" + baseHeight);
        LLog.i("Des W:" + width);
        LLog.i("Des H:" + height);
        LLog.i("Des S:" + scale);
        return scale;
    }

    public static boolean isTablet() {
        if (instance() == null) {
            return false;
        }
        // Large or extra-large size buckets count as tablets; the mask strips the other
        // screenLayout bits before the comparison.
        return (instance().context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float density() {
        if (instance() == null) {
            return 1;
        }
        return instance().density;
    }

    /**
     * These three are declared native, so their bodies live in a native library that must be
     * loaded before any call, or the runtime throws UnsatisfiedLinkError.
     */
    public static native void onResponseCommand(String command);

    public static native void onResponseHVACCommand(String command, String commandId, String productId, String data, String readOffset);

    public static native boolean isSupportOldStorageFolder();

    public static void updateStorageFolder() {

    }

    /**
     * Forwards to the listener's onInitComplete only when both the instance and the listener
     * exist.
     */
    public static void initializeComplete() {
        if (instance() != null && instance().contollerListenner != null) {
            instance().contollerListenner.onInitComplete();
        }
    }

    /**
     * Only triggers the listener's onScanWifi; any scanning or connecting happens in the listener,
     * not here.
     */
    public static void connectToMVAp() {
        LLog.i("WSWS / connectToMVAp...");
        if (instance() != null && instance().contollerListenner != null) {
            LLog.i("WSWS / connectToWifi...1");
            instance().contollerListenner.onScanWifi();
        }
    }

    public static void hideProgressDlg() {
        LLog.i("WSWS / hideProgressDlg...");
        if (instance() != null && instance().contollerListenner != null) {
            instance().contollerListenner.onHideProgressDlg();
        }
    }

    public static String getWifiNm() {
        // Starts as an empty string so that a missing WifiManager or connection info still yields
        // a non-null result.
        String ssid = "";
        WifiManager wm = (WifiManager) instance().context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                ssid = wi.getSSID();
                LLog.i("SSID:"+ssid);
            }
        }
        return ssid;
    }

    /**
     * Static bridge for commands, handed unchanged to the listener's onRequestCommand.
     */
    public static void onRequestCommand(String command) {
        LLog.i("onRequestCommand, " + " command:" + command);
        if (instance() != null && instance().contollerListenner != null) {
            instance().contollerListenner.onRequestCommand(command);
        }
    }

    /*
     * 파일 미디어 업데이트
     */
    public static void refreshFile(String file) {
        // The string goes through Uri.parse as given, so callers must pass it in the URI form the
        // media scanner expects.
        instance().context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse(file)));
    }

    /*
     * 파일 열기
     */
    public static void showFile(String file) {

        File f = new File(file);
        Uri uri = null;
        String ext = null;

        // The instance() call here already assumes an instance exists; this only guards against a
        // null Activity.
        if (instance().context == null) {
            return;
        }
        // Up to API 23 a plain file URI is handed out; newer versions get a content URI. Its
        // authority, package name plus ".fileprovider", must match the provider declared for the
        // app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.fromFile(f);
        } else {
            uri = FileProvider.getUriForFile(instance().context, instance().context.getPackageName() + ".fileprovider", f);
        }
        // Takes the text after the last dot, for example "report.csv" gives "csv". With no dot,
        // lastIndexOf returns -1, so the whole string is used and falls through to the generic
        // type. The match is case-sensitive, so "PDF" also falls through.
        ext = file.substring(file.lastIndexOf(".") + 1);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (ext.equals("html")) {
            boolean isInstalledChrome = false;
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception serves as the installed check.
            try {
                instance().context.getPackageManager().getPackageInfo(PACKAGE_CHROME, PackageManager.GET_ACTIVITIES);
                isInstalledChrome = true;
            } catch (PackageManager.NameNotFoundException e) {
                isInstalledChrome = false;
            }

            if(isInstalledChrome) {
                intent.setDataAndType(uri, "text/html");
                intent.setPackage(PACKAGE_CHROME);
            }else{
                // With no viewer installed, a localized toast is posted to the UI thread and the
                // method returns without launching anything. The same pattern repeats for csv and
                // ppt.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance().context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = "";
                                // Uses the Korean message only when the system language is exactly
                                // "ko"; every other language gets the English text.
                                if("ko".equals(Controller.getLocale())) {
                                    msg = instance().context.getString(R.string.txt_html_app_guide_ko);
                                }else{
                                    msg = instance().context.getString(R.string.txt_html_app_guide_en);
                                }
                                Toast toast = Toast.makeText(instance().context, msg, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                });
                t.start();
                return;
            }

        } else if (ext.equals("csv")) {
            boolean isInstalledSheets = false;
            try {
                instance().context.getPackageManager().getPackageInfo(PACKAGE_GOOGLE_SPREAD_SHEET, PackageManager.GET_ACTIVITIES);
                isInstalledSheets = true;
            } catch (PackageManager.NameNotFoundException e) {
                isInstalledSheets = false;
            }

            if(isInstalledSheets) {
                intent.setDataAndType(uri, "text/csv");
                intent.setPackage(PACKAGE_GOOGLE_SPREAD_SHEET);
            }else{
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance().context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = "";
                                if("ko".equals(Controller.getLocale())){
                                    msg = instance().context.getString(R.string.txt_csv_app_guide_ko);
                                }else{
                                    msg = instance().context.getString(R.string.txt_csv_app_guide_en);
                                }
                                Toast toast = Toast.makeText(instance().context, msg, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                });
                t.start();
                return;
            }

        } else if (ext.equals("pdf")) {
            intent.setDataAndType(uri, "application/pdf");
        } else if (ext.equals("mp4")) {
            intent.setDataAndType(uri, "video/mp4");
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            boolean isInstalledSlides = false;
            try {
                instance().context.getPackageManager().getPackageInfo(PACKAGE_GOOGLE_SLIDES, PackageManager.GET_ACTIVITIES);
                isInstalledSlides = true;
            } catch (PackageManager.NameNotFoundException e) {
                isInstalledSlides = false;
            }

            if(isInstalledSlides) {
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                intent.setPackage(PACKAGE_GOOGLE_SLIDES);
            }else{
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance().context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = "";
                                if("ko".equals(Controller.getLocale())){
                                    msg = instance().context.getString(R.string.txt_ppt_app_guide_ko);
                                }else{
                                    msg = instance().context.getString(R.string.txt_ppt_app_guide_en);
                                }
                                Toast toast = Toast.makeText(instance().context, msg, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                });
                t.start();
                return;
            }

        } else {
            // Unrecognized extensions use a wildcard type and leave the choice of app to the
            // system.
            intent.setDataAndType(uri, "*/*");
        }
        // NEW_TASK starts the viewer in its own task. The read grant lets the target open the
        // content URI created above.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (instance().context == null) return;
        // Any exception from startActivity, such as no activity matching the intent, is swallowed,
        // so the call then ends with no visible result.
        try {
            instance().context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /*
     * iso 규격
     */
    public static String getLocale() {
        instance().context.getResources();
        // Reads the system-wide configuration rather than the app's resources, and returns an ISO
        // language code such as "ko" or "en".
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static int getDeviceSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static int getTargetSDKVersion() {
        // The target SDK declared in this app's manifest, as opposed to the runtime level returned
        // by getDeviceSDKVersion.
        return instance().context.getApplicationInfo().targetSdkVersion;
    }

    /*
     * 파일 보내기
     */
    public static void shareDataFile(String[] files) {
        final Intent intent = new Intent();
        // One file uses ACTION_SEND and several use ACTION_SEND_MULTIPLE; an empty array returns
        // before anything is launched.
        if (1 == files.length) {
            intent.setAction(Intent.ACTION_SEND);
        } else if (1 < files.length) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            return;
        }
        // Action and type must be set before getUri runs, because getUri queries activities that
        // match this intent to decide which packages get URI grants.
        intent.setType("application/*");

        final ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < files.length; i++) {
            uris.add(getUri(intent, new File(files[i])));
        }
        // ACTION_SEND expects a single Parcelable stream, while SEND_MULTIPLE expects an ArrayList
        // under the same extra key.
        if (1 == files.length) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Wrapping the intent in a chooser makes the user pick a target on every share, instead of
        // a remembered default.
        instance().context.startActivity(Intent.createChooser(intent,
                "Share files to.."));
    }

    /**
     * Builds a shareable URI for one file; on API 24 and later it also grants read and write
     * access to every activity that currently resolves the intent.
     */
    private static Uri getUri(final Intent intent, final File file_stream) {
        Uri stream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stream = FileProvider.getUriForFile(
                    instance().context,
                    instance().context.getApplicationContext().getPackageName() + ".fileprovider", file_stream);
            // Only default-category matches are returned, so these are the packages the chooser
            // can offer; a target outside this list receives no explicit grant.
            List<ResolveInfo> resInfoList = instance().context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                instance().context.grantUriPermission(packageName, stream, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            // Below API 24 raw file URIs are still accepted, so no grant is needed.
            stream = Uri.fromFile(file_stream);
        }
        return stream;
    }

    /*
     * HVAC 서비스 앱 실행 (extradata 를 intent extra 로 전달)
     */
    public static void startHvacServiceApp(String extradata) {

        // Names an explicit activity, so the launch goes only to that package. If it is not
        // installed, startActivity throws; callers can check isHvacServiceAppExisted first.
        ComponentName comp = new ComponentName(PACKAGE_HVAC_SERVICE, "com.lge.service.solution.home.ServiceIntroActivity");

        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The receiving app reads the payload under the extra key "lgmvapp".
        intent.putExtra("lgmvapp", extradata);

        intent.setComponent(comp);
        instance().context.startActivity(intent);

        LLog.i("startHvacServiceApp" +
                " / extraData: " + extradata
        );
    }

    public static boolean isHvacServiceAppExisted() {
        // HavcApp 이 존재하는지 확인한다 (PackageManager 를 통한 어플리케이션 정보 확인)
        try {
            // A thrown NameNotFoundException means the package is absent and maps to false; any
            // other exception propagates.
            instance().context.getPackageManager().getPackageInfo(PACKAGE_HVAC_SERVICE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
