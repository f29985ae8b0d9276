/*
 * Robolectric tests that drive SoldatixActivity through its lifecycle with an ActivityController,
 * then check window attributes, the multicast lock, the services it starts and stops, and the
 * lines written to Android's log. Each test first calls setup(), which creates, starts and resumes
 * the activity, so every check begins from a resumed activity. The static helpers logged, freePort
 * and multicastLockHeld are also imported by SoldatixMonitoringTest.
 */
package com.soldatix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class SoldatixActivityTest {
    /**
     * Returns true on the first log item under the tag whose level is the given Log constant and
     * whose text is equal to the message, so a longer line that merely contains the message does
     * not count.
     */
    static boolean logged(String tag, int level, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binding to port 0 lets the system pick an unused port, and try-with-resources closes the
     * socket before returning, so the number is free at return but may be taken again before the
     * caller binds it.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Reads the private field m_multicastLock by name, so renaming that field breaks these tests
     * at run time, not at compile time.
     */
    static boolean multicastLockHeld(SoldatixActivity activity) {
        return ReflectionHelpers.<WifiManager.MulticastLock>getField(activity, "m_multicastLock").isHeld();
    }

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own controller
     * and a fresh activity.
     */
    private final ActivityController<SoldatixActivity> controller = Robolectric.buildActivity(SoldatixActivity.class);

    @Test
    public void launch() {
        SoldatixActivity activity = controller.setup().get();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        int shown = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with shown means only these two flags must be set; any other window flags are
        // ignored.
        assertEquals(shown, attributes.flags & shown);
        assertTrue(multicastLockHeld(activity));
        assertTrue(logged("SystemDispatcher", Log.INFO, "onActivityResume"));
        assertTrue(logged("Soldatix", Log.DEBUG, "Android-Activity: Activity resumed"));
        SoldatixNatives.logInfo("info");
        SoldatixNatives.logWarning("warning");
        assertTrue(logged("Soldatix", Log.INFO, "info"));
        assertTrue(logged("Soldatix", Log.WARN, "warning"));
    }

    @Test
    public void leavePauseAndComeBack() throws Exception {
        SoldatixActivity activity = controller.setup().get();
        // Any entries already queued in the shadow's started and stopped lists are taken one at a
        // time by getNext calls, so each later getNext sees only what the following lifecycle step
        // added.
        activity.startService(freePort());
        String service = shadowOf(activity).getNextStartedService().getComponent().getClassName();
        assertEquals(SoldatixService.class.getName(), service);

        // Both pause and userLeaving are expected to release the lock and stop the service, and
        // resume to take the lock and start the service again.
        controller.pause();
        assertFalse(multicastLockHeld(activity));
        assertEquals(service, shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        controller.resume();
        assertTrue(multicastLockHeld(activity));
        assertEquals(service, shadowOf(activity).getNextStartedService().getComponent().getClassName());
        controller.userLeaving();
        assertFalse(multicastLockHeld(activity));
        assertEquals(service, shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        controller.resume();
        // Marks the device non-interactive, as when the screen turns off, so the following pause
        // must keep the lock and the service running.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Clearing the log drops the suspension lines written by the earlier pause and
        // userLeaving, so the assertion below sees only this pause.
        ShadowLog.clear();
        controller.pause();
        assertTrue(multicastLockHeld(activity));
        // Null here means the stopped-service queue is empty, because the two earlier stops were
        // already taken at the checks above.
        assertNull(shadowOf(activity).getNextStoppedService());
        assertFalse(logged("Soldatix", Log.DEBUG, "Android-Socket: Suspending UDP reception"));
    }

    @Test
    public void keepDeviceOn() {
        SoldatixActivity activity = controller.setup().get();
        activity.keepDeviceOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.keepDeviceOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void turnScreenOffAndOn() {
        SoldatixActivity activity = controller.setup().get();
        activity.turnScreenOff();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(0f, attributes.screenBrightness, 0f);
        assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.turnScreenOn();
        attributes = activity.getWindow().getAttributes();
        // Minus one is WindowManager's brightness override of none, which hands brightness back to
        // the system after the zero set by turnScreenOff.
        assertEquals(-1f, attributes.screenBrightness, 0f);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void showFullScreen() {
        SoldatixActivity activity = controller.setup().get();
        View decor = activity.getWindow().getDecorView();
        activity.showFullScreen(true);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        activity.showFullScreen(false);
        // Expects the whole system UI visibility to be zero, not just the three immersive bits, so
        // turning full screen off must clear every flag.
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void askForNotificationPermission() {
        SoldatixActivity activity = controller.setup().get();
        activity.askForNotificationPermission();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.soldatix.mobile"), settings.getData());
    }

    @Test
    public void activityResultReachesDispatcher() {
        SoldatixActivity activity = controller.setup().get();
        Intent request = new Intent("com.soldatix.mobile.REQUEST");
        activity.startActivityForResult(request, 7);
        Intent data = new Intent("com.soldatix.mobile.RESULT");
        // The shadow matches the result to the earlier request intent, so the dispatcher receives
        // request code 7 and result code 3, and the log line ends with the intent's toString.
        shadowOf(activity).receiveResult(request, 3, data);
        assertTrue(logged("SystemDispatcher", Log.INFO, "onActivityResult 7 3 " + data));
    }
}
