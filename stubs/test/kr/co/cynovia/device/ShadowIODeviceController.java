package kr.co.cynovia.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt app's C++ side, a host program that is not rebuilt here: receives the
 * native calls of IODeviceController and records them in ShadowController.received.
 */
@Implements(IODeviceController.class)
public class ShadowIODeviceController {
    @Implementation
    protected static void onReadByte(byte data) {
        ShadowController.received.add(String.format("onReadByte %02X", data));
    }

    @Implementation
    protected static void onConnected() {
        ShadowController.received.add("onConnected");
    }

    @Implementation
    protected static void onDisconnected() {
        ShadowController.received.add("onDisconnected");
    }
}
