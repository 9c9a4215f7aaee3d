/*
 * Wraps android.util.Log under one fixed tag and prefixes each message with the calling file and
 * method. Every wrapper logs only when the compile-time DEBUG flag is true; it is false, so all
 * calls are currently no-ops and buildMsg is never reached through them.
 */
package kr.co.cynovia;

import android.util.Log;

public class LLog {
    static final String TAG = "LGMV";
    static final boolean DEBUG = false;

    public static final void v(String str) {
        if (DEBUG) {
            Log.v(TAG, buildMsg(str));
        }
    }

    public static final void d(String str) {
        if (DEBUG) {
            Log.d(TAG, buildMsg(str));
        }
    }

    public static final void i(String str) {
        if (DEBUG) {
            Log.i(TAG, buildMsg(str));
        }
    }

    public static final void w(String str) {
        if (DEBUG) {
            Log.w(TAG, buildMsg(str));
        }
    }

    public static final void e(String str) {
        if (DEBUG) {
            Log.e(TAG, buildMsg(str));
        }
    }

    public static final void e(String str, Throwable th) {
        if (DEBUG) {
            Log.e(TAG, buildMsg(str), th);
        }
    }

    /**
     * Takes frame 4 of the current stack, which depends on call depth, so calling buildMsg other
     * than through one wrapper reports the wrong frame. For example, a call from method bar in
     * Foo.java with "x" gives "[Foo::bar]x".
     */
    public static String buildMsg(String str) {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String fileName = caller.getFileName();
        return "[" + fileName.replace(".java", "") + "::" + caller.getMethodName() + "]" + str;
    }
}
