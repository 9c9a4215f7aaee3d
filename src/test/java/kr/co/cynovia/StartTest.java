/*
 * Checks what MainActivity does on a launcher start: it shows a splash dialog, sets the
 * keep-screen-on window flag and requests an orientation by screen class. The splash must close
 * once Controller.initializeComplete runs. Both tests start through StartRun.launch and read the
 * splash from ShadowDialog.
 */
package kr.co.cynovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.WindowManager;

import kr.co.cynovia.device.Controller;
import kr.co.cynovia.device.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsSplashKeepsScreenOnAndSetsOrientation() {
        MainActivity phone = StartRun.launch(null).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A nonzero mask means FLAG_KEEP_SCREEN_ON is set on the window.
        assertNotEquals(0, phone.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.getRequestedOrientation());

        // The xlarge-land qualifiers apply to the next launch, which must then ask for sensor
        // landscape.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        MainActivity tablet = StartRun.launch(null).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tablet.getRequestedOrientation());
    }

    @Test
    public void initializeCompleteDismissesSplash() {
        StartRun.launch(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        Controller.initializeComplete();
        // Dismissal is posted to the main looper, so it only happens once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }
}
