/*
 * Checks how MainActivity answers the Qt side's permission and hand-in requests under Robolectric,
 * with ShadowController.received recording each message sent back to the C++ side. Each test
 * starts the activity through StartRun.launch, which also clears that record, and then drives
 * commands or intents before comparing the record, toasts, dialogs and started activities. Static
 * state on ShadowController is shared between tests, so any flag a test sets is put back
 * afterwards.
 */
package kr.co.cynovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lge.android.lgmv.R;

import java.util.Arrays;
import java.util.Collections;

import kr.co.cynovia.device.Controller;
import kr.co.cynovia.device.ShadowController;
import kr.co.cynovia.device.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    @Test
    public void permissionCommandsAnswerTheQtSide() {
        MainActivity activity = StartRun.launch(null).get();
        ShadowController.received.clear();
        // Command words are matched whatever their case, as these three spellings show.
        Controller.onRequestCommand("CHECK_STORAGE_PERMISSION");
        Controller.onRequestCommand("check_location_permission");
        // Location is granted only now, so the earlier location check is expected to report denied
        // and the next one granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Controller.onRequestCommand("Check_Location_Permission");
        // The camera check adds no entry: the expected list stops at three replies.
        Controller.onRequestCommand("check_camera_permission");
        assertEquals(Arrays.asList("onResponseCommand storage_permission_granted_forcheck",
                "onResponseCommand location_permission_denied_forcheck",
                "onResponseCommand location_permission_granted_forcheck"), ShadowController.received);

        ShadowController.received.clear();
        Controller.onRequestCommand("request_location_permission");
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records a permission request but delivers no result, so the result is passed
        // in by hand with the activity's own request code.
        activity.onRequestPermissionsResult(MainActivity.LGMV_REQUEST_PERMISSIONS, location, new int[] {PackageManager.PERMISSION_GRANTED});
        Controller.onRequestCommand("REQUEST_STORAGE_PERMISSION");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(MainActivity.LGMV_REQUEST_PERMISSIONS, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("onResponseCommand location_permission_granted",
                "onResponseCommand storage_permission_denied"), ShadowController.received);
        // A storage refusal brings a toast as well as the denied reply.
        assertEquals("Storage permission is required for SD Card access.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAppHandInPromptsAndAnswers() {
        // The lgcacapp extra's text is shown as a toast.
        StartRun.launch(new Intent().putExtra("lgcacapp", "Sent by the service app"));
        assertEquals("Sent by the service app", ShadowToast.getTextOfLatestToast());

        ActivityController<MainActivity> app = StartRun.launch(new Intent()
                .putExtra("type", "qnaviewer").putExtra("qnaid", "Q1").putExtra("uid", "U1"));
        // Runs queued main-thread work so the prompt is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.get().getString(R.string.txt_hvac_download_en), shadowOf(download).getMessage());
        ShadowController.received.clear();
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply lists qnaid, type and uid in that order, followed by two empty entries.
        assertEquals(Collections.singletonList("onResponseHVACCommand [Q1, qnaviewer, U1, , ]"), ShadowController.received);

        // newIntent does not clear the record the way launch does, so the download reply stays in
        // it.
        app.newIntent(new Intent().putExtra("type", "qnatype").putExtra("qnaid", "Q2").putExtra("id", "I2").putExtra("usertype", "T2"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.get().getString(R.string.txt_hvac_upload_en), shadowOf(upload).getMessage());
        upload.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The size is still 1, so neither the upload prompt nor its cancel button sent anything.
        assertEquals(1, ShadowController.received.size());
    }

    @Test
    public void allFilesAccessSettingsOpenWhenTheQtSideAsks() {
        // A plain launch with default settings starts no other activity.
        assertNull(shadowOf(StartRun.launch(null).get()).getNextStartedActivity());

        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_DEFAULT leaves all-files access ungranted, and together with the old-folder flag
        // this makes launch open the settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ShadowController.supportOldStorageFolder = true;
        try {
            MainActivity activity = StartRun.launch(null).get();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        } finally {
            // The flag is static, so it is reset even when an assertion fails, keeping other tests
            // unaffected.
            ShadowController.supportOldStorageFolder = false;
        }
    }
}
