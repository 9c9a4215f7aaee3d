/*
 * Checks Controller's file and app helpers against a started MainActivity. showFile and
 * shareDataFile must hand files out as content URIs under the package's .fileprovider authority,
 * and refreshFile must broadcast a media scan. The service-app helpers must find and start one
 * package, and scaleFactor must follow the screen's shorter side. Installed apps are faked through
 * the PackageManager shadow, and started activities are read back in order from the activity
 * shadow.
 */
package kr.co.cynovia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.lge.android.lgmv.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import kr.co.cynovia.MainActivity;
import kr.co.cynovia.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private MainActivity activity;

    @Before
    public void start() throws ReflectiveOperationException {
        // FileProvider keeps its roots for the life of the process, while each test here gets a
        // files dir of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it must be made accessible before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = StartRun.launch(null).get();
    }

    private String file(String name) {
        return new File(activity.getFilesDir(), name).getPath();
    }

    private Uri contentUri(String name) {
        // The URI a file in the files dir is expected to get: the package name plus .fileprovider
        // as authority, and the file under files/.
        return Uri.parse("content://" + activity.getPackageName() + ".fileprovider/files/" + name);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void showFileViewsThroughTheFileProviderWithTheRightApp() throws Exception {
        // Even with no viewer installed, a PDF must be opened by an ACTION_VIEW intent typed
        // application/pdf.
        Controller.showFile(file("report.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(contentUri("report.pdf"), pdf.getData());
        assertEquals("application/pdf", pdf.getType());

        // Once the browser package is installed, an HTML file must be sent to that package with
        // type text/html.
        install("com.android.chrome");
        Controller.showFile(file("log.html"));
        Intent html = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", html.getPackage());
        assertEquals("text/html", html.getType());

        // A CSV file must start nothing and show the CSV app guide instead; the toast comes later,
        // so the test waits for it.
        Controller.showFile(file("data.csv"));
        String guide = activity.getString(R.string.txt_csv_app_guide_en);
        Ui.idleUntil(() -> guide.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(guide, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareDataFileOffersOneOrSeveralFilesInAChooser() {
        // A single file is wrapped in a chooser whose inner intent is ACTION_SEND, with the file
        // in EXTRA_STREAM.
        Controller.shareDataFile(new String[] {file("a.csv")});
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(contentUri("a.csv"), one.getParcelableExtra(Intent.EXTRA_STREAM));

        // Several files must become one ACTION_SEND_MULTIPLE with their URIs in the order given.
        Controller.shareDataFile(new String[] {file("a.csv"), file("b.csv")});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent several = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(Arrays.asList(contentUri("a.csv"), contentUri("b.csv")), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // An empty array must start nothing.
        Controller.shareDataFile(new String[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshFileBroadcastsTheMediaScan() {
        // The scan broadcast must carry the given string unchanged as its data.
        Controller.refreshFile("file:///sdcard/DCIM/photo.jpg");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/photo.jpg", scan.getDataString());
    }

    @Test
    public void hvacServiceAppIsFoundAndStartedWithTheExtra() {
        // The service app is not installed yet, so the check must fail until it is.
        assertFalse(Controller.isHvacServiceAppExisted());
        install("com.lge.service.solution");
        assertTrue(Controller.isHvacServiceAppExisted());

        // Must start the service app's intro activity by explicit component, with the argument in
        // the lgmvapp extra.
        Controller.startHvacServiceApp("case-42");
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.lge.service.solution", "com.lge.service.solution.home.ServiceIntroActivity"), intro.getComponent());
        assertEquals("case-42", intro.getStringExtra("lgmvapp"));
    }

    @Test
    public void scaleFactorFollowsTheShorterSideOfPhoneOrTablet() {
        assertFalse(Controller.isTablet());
        // On the default phone screen the shorter side is 320, and that is divided by the first
        // argument: 320 / 400 = 0.8.
        assertEquals(320 / 400.0, Controller.scaleFactor(400, 200), 1e-9);

        // A fresh launch under tablet qualifiers makes isTablet true, and the shorter side of 800
        // is divided by the second argument: 800 / 200 = 4.0.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
        StartRun.launch(null);
        assertTrue(Controller.isTablet());
        assertEquals(800 / 200.0, Controller.scaleFactor(400, 200), 1e-9);
    }
}
