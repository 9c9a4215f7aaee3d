package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for the Qt runtime's activity, a host program that is not rebuilt here: an Activity
 * and no more, so that MainActivity runs without the Qt app's native side.
 */
public class QtActivity extends Activity {
}
