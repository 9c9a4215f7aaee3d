package kr.co.cynovia;

public class LLog {
    static final String TAG = "LGMV";
    static final boolean DEBUG = false;

    public static final void v(String str) {
    }

    public static final void d(String str) {
    }

    public static final void i(String str) {
    }

    public static final void w(String str) {
    }

    public static final void e(String str) {
    }

    public static final void e(String str, Throwable th) {
    }

    /**
     * Index 4 assumes a fixed number of frames between the logging call site and this method, so
     * adding or removing a wrapper layer changes which caller gets reported.
     */
    public static String buildMsg(String str) {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String fileName = caller.getFileName();
        return "[" + fileName.replace(".java", "") + "::" + caller.getMethodName() + "]" + str;
    }
}
