package quickandroid;

import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for QuickAndroid's SystemDispatcher: the Qt side that would hear these calls is not
 * here, so each call writes its name and values to Android's log.
 */
public class SystemDispatcher {
    private static final String TAG = "SystemDispatcher";

    public static void dispatch(String type, Map message) {
        Log.i(TAG, "dispatch " + type + " " + message);
    }

    public static void onActivityResume() {
        Log.i(TAG, "onActivityResume");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
