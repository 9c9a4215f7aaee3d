/*
 * Exercises the Wi-Fi module path. Controller.connectToMVAp starts a scan behind a progress
 * dialog. A scan broadcast then fills a picker with the module SSIDs. Picking one and reporting
 * its network available makes IODeviceController open a TCP link. The link carries hex-coded bytes
 * out and reports each byte read back through onReadByte. A loopback ServerSocket on port 9999
 * plays the module. The app works on threads of its own, so the tests wait with Ui.idleUntil
 * rather than a single idle, and they drive the network callbacks by hand through the
 * ConnectivityManager shadow.
 */
package kr.co.cynovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lge.android.lgmv.R;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.cynovia.device.Controller;
import kr.co.cynovia.device.IODeviceController;
import kr.co.cynovia.device.ShadowController;
import kr.co.cynovia.device.StartRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    private MainActivity activity;
    private WifiManager wifi;

    @Before
    public void start() {
        // Set before each launch so that the loopback host is in place whenever the app reads the
        // property.
        System.setProperty("module.host", "127.0.0.1");
        activity = StartRun.launch(null).get();
        wifi = activity.getSystemService(WifiManager.class);
    }

    /**
     * Yields the message only while a ProgressDialog is the latest dialog and showing, and null
     * otherwise, so callers can wait for one to appear or to go.
     */
    private static CharSequence progressText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage() : null;
    }

    /** Asks for a scan and answers it as the system would, with these SSIDs found. */
    private void scan(boolean updated, String... ssids) throws InterruptedException {
        // Starts from no results, so nothing from an earlier scan can answer this one.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        Controller.connectToMVAp();
        // The progress dialog shows up from the app's own thread, so this waits for it.
        Ui.idleUntil(() -> progressText() != null);
        assertEquals(activity.getString(R.string.txt_wifi_scan_en), progressText());
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        // An updated flag of false stands for a scan that failed.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
        // The progress dialog closing marks the scan answer as handled.
        Ui.idleUntil(() -> progressText() == null);
    }

    /**
     * Returns whatever toast is latest after up to two seconds, so a caller's assertEquals shows
     * the actual text when the expected one never came.
     */
    private static String toastAfterWait(String expected) throws InterruptedException {
        Ui.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    private ConnectivityManager.NetworkCallback networkCallback() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Takes the first callback the app registered; next throws if none was registered.
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /** Scans, picks the module and lets its network come up. */
    private void pickModule() throws Exception {
        scan(true, "LGE_MV-0001");
        // Item 0 is the only module found by the scan above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Network 7 is reused by onLost later, so both calls report on the same network.
        networkCallback().onAvailable(ShadowNetwork.newInstance(7));
    }

    /** Picks the module and returns the module's end of the link. */
    private Socket connect(ServerSocket module) throws Exception {
        pickModule();
        // Makes accept give up after two seconds, so the test fails instead of hanging when the
        // app never connects.
        module.setSoTimeout(2000);
        Socket link = module.accept();
        // The module side can accept before the app has marked the link open, so this waits for
        // isOpen.
        Ui.idleUntil(IODeviceController::isOpen);
        return link;
    }

    @Test
    public void scanOffersOnlyModulesOrSaysWhyNot() throws Exception {
        // The picker must keep the two modules in scan order and leave HomeNet out.
        scan(true, "LGE_MV-0001", "HomeNet", "LGE_MV-0002");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"LGE_MV-0001", "LGE_MV-0002"}, shadowOf(picker).getItems());

        scan(true, "HomeNet");
        String none = "There is no Wi-Fi module available for connection.";
        assertEquals(none, toastAfterWait(none));

        // A scan that reports no update must end in a request to try again rather than in a
        // picker.
        scan(false);
        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast());

        // With Wi-Fi off, connectToMVAp must ask for it to be turned on and show no progress
        // dialog.
        wifi.setWifiEnabled(false);
        Controller.connectToMVAp();
        String turnOn = activity.getString(R.string.txt_turn_on_wifi_en);
        assertEquals(turnOn, toastAfterWait(turnOn));
        assertNull(progressText());
    }

    @Test
    public void pickedModuleConnectsAndLostNetworkDropsTheLink() throws Exception {
        // A backlog of 1 is enough because the app opens one link at a time.
        try (ServerSocket module = new ServerSocket(9999, 1, InetAddress.getLoopbackAddress());
             Socket link = connect(module)) {
            assertTrue(ShadowController.received.contains("onConnected"));
            // After connecting, a check-network progress dialog is expected, and hideProgressDlg
            // must close it at once.
            Ui.idleUntil(() -> progressText() != null);
            assertEquals(activity.getString(R.string.txt_check_network_en), progressText());
            Controller.hideProgressDlg();
            assertNull(progressText());
            assertTrue(IODeviceController.isOpen());

            // Losing the same network must report onDisconnected last, mark the link closed and
            // end it, so the module reads -1.
            networkCallback().onLost(ShadowNetwork.newInstance(7));
            assertEquals("onDisconnected", ShadowController.received.get(ShadowController.received.size() - 1));
            assertFalse(IODeviceController.isOpen());
            assertEquals(-1, link.getInputStream().read());
        }
    }

    @Test
    public void moduleThatRefusesTheLinkIsNotReportedConnected() throws Exception {
        // Nothing listens on the port in this test, so the link is refused and onConnected must
        // never be reported.
        pickModule();
        assertFalse(ShadowController.received.contains("onConnected"));
        assertFalse(IODeviceController.isOpen());
    }

    @Test
    public void onlyTheLiveLinkEndingIsReported() throws Exception {
        try (ServerSocket module = new ServerSocket(9999, 1, InetAddress.getLoopbackAddress());
             Socket first = connect(module)) {
            // The network comes up again, so a second link replaces the first.
            networkCallback().onAvailable(ShadowNetwork.newInstance(7));
            try (Socket second = module.accept()) {
                // Closing the superseded link must neither report a disconnect nor disturb the
                // live one; the pause gives the app time to see that link end.
                first.close();
                Thread.sleep(300);
                // The hex string 01 must go out over the second link as the single byte 1.
                IODeviceController.write("01");
                second.setSoTimeout(2000);
                assertEquals(1, second.getInputStream().read());

                // Cleared so that only the ending of the live link is counted below.
                ShadowController.received.clear();
                second.close();
                Ui.idleUntil(() -> ShadowController.received.contains("onDisconnected"));
                // Exactly one onDisconnected, for the live link alone.
                assertEquals(Arrays.asList("onDisconnected"), ShadowController.received);
                assertFalse(IODeviceController.isOpen());
            }
        }
    }

    @Test
    public void deviceTrafficCrossesTheLinkUntilClosed() throws Exception {
        try (ServerSocket module = new ServerSocket(9999, 1, InetAddress.getLoopbackAddress());
             Socket link = connect(module)) {
            // The digit case is mixed on purpose: 0A1bFF must become 0x0A 0x1B 0xFF.
            IODeviceController.write("0A1bFF");
            byte[] sent = new byte[3];
            link.setSoTimeout(2000);
            // readFully waits for all three bytes, since they may arrive in pieces.
            new DataInputStream(link.getInputStream()).readFully(sent);
            assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, sent);

            // Each byte must come back as two upper-case hex digits; 0x80, which is negative as a
            // Java byte, is formatted as 80.
            link.getOutputStream().write(new byte[] {0x01, (byte) 0x80, 0x7F});
            List<String> expected = Arrays.asList("onReadByte 01", "onReadByte 80", "onReadByte 7F");
            Ui.idleUntil(() -> ShadowController.received.containsAll(expected));
            // The sublist from the first onReadByte shows that the bytes came in order and that
            // nothing followed them.
            assertEquals(expected, ShadowController.received.subList(ShadowController.received.indexOf("onReadByte 01"), ShadowController.received.size()));

            assertTrue(IODeviceController.isOpen());
            // Closing from the app side must end the link, so the module reads -1.
            IODeviceController.close();
            assertFalse(IODeviceController.isOpen());
            assertEquals(-1, link.getInputStream().read());
        }
    }
}
