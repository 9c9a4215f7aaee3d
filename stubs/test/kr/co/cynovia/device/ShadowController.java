package kr.co.cynovia.device;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt app's C++ side, a host program that is not rebuilt here. It receives the
 * native calls of Controller (and, through ShadowIODeviceController, of IODeviceController) and
 * records each, in order, for a run to print and a test to read.
 */
@Implements(Controller.class)
public class ShadowController {
    /** Every native call received, in the order it came. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** What isSupportOldStorageFolder answers: false unless a run sets it. */
    public static boolean supportOldStorageFolder;

    @Implementation
    protected static void onResponseCommand(String command) {
        received.add("onResponseCommand " + command);
    }

    @Implementation
    protected static void onResponseHVACCommand(String command, String commandId, String productId, String data, String readOffset) {
        received.add("onResponseHVACCommand " + Arrays.asList(command, commandId, productId, data, readOffset));
    }

    @Implementation
    protected static boolean isSupportOldStorageFolder() {
        received.add("isSupportOldStorageFolder");
        return supportOldStorageFolder;
    }
}
