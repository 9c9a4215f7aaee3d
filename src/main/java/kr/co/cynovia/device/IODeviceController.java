/*
 * Forwards static calls for an I/O device link, covering open state, close, write and baud rate,
 * to the IOControllListenner set on the most recently constructed instance. Each method does
 * nothing, or returns false, until both exist.
 */
package kr.co.cynovia.device;

public class IODeviceController {
    private static final String TAG = "IODeviceController";

    private static IODeviceController _instance;


    /**
     * Null until setControllListenner is called.
     */
    private IOControllListenner controllerListenner = null;

    public interface IOControllListenner {
        boolean isOpen();
        void close();
        void write(String bytes);
        void setBaudRate(int baudrate);
    }

    public void setControllListenner(IOControllListenner listenner) {
        controllerListenner = listenner;
    }

    public static IODeviceController instance() {
        return _instance;
    }

    public IODeviceController () {
        _instance = this;
    }

    /**
     * Implemented through JNI: onReadByte receives one byte per call, and the other two report
     * link changes.
     */
    public static native void onReadByte(byte data);
    public static native void  onConnected();
    public static native void  onDisconnected();




    public static boolean isOpen() {
        if (instance() != null && instance().controllerListenner != null) {
            return  instance().controllerListenner.isOpen();
        }
        return false;
    }

    public static void close() {
        if (instance() != null && instance().controllerListenner != null) {
            instance().controllerListenner.close();
        }
    }

    public static void write(String bytes) {
        if (instance() != null && instance().controllerListenner != null) {
            instance().controllerListenner.write(bytes);
        }
    }
    public static void setBaudRate(int baudrate) {
        if (instance() != null && instance().controllerListenner != null) {
            instance().controllerListenner.setBaudRate(baudrate);
        }
    }

}
