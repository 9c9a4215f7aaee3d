package kr.co.cynovia.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.WindowManager;

import kr.co.cynovia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, playing the host's part: starts MainActivity in Robolectric from the manifest's
 * launcher intent, then makes the Qt app's first call, Controller.initializeComplete(), printing
 * what the screen shows after each step and what the C++ stand-in received. Run by the README's
 * start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    /**
     * Starts MainActivity from the launcher intent, with extras added to it when given; the C++
     * side's record starts anew with it.
     */
    public static ActivityController<MainActivity> launch(Intent extras) {
        ShadowController.received.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        Activity activity = launch(null).get();
        print("MainActivity started", activity);
        Controller.initializeComplete();
        shadowOf(Looper.getMainLooper()).idle();
        print("Controller.initializeComplete()", activity);
        System.out.println("C++ side received: " + ShadowController.received);
    }

    private static void print(String step, Activity activity) {
        Dialog splash = ShadowDialog.getLatestDialog();
        boolean keepOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println(step + ": splash " + (splash != null && splash.isShowing() ? "up" : "gone")
                + ", orientation asked " + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape")
                + ", keep screen on " + keepOn);
    }
}
