package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Qt's QtActivity, whose Qt application is not here: like Qt's loader, it loads the
 * app's native library when the activity is created.
 */
public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("soldatix");
    }
}
