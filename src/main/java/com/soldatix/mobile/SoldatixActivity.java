/*
 * Qt-based main activity that coordinates a Wi-Fi multicast lock, the UDP listener and the
 * foreground service across lifecycle callbacks, and exposes screen and window controls. UDP
 * reception exists only after startService runs: it starts the service, sets the monitor flag and
 * creates the AndroidUdpSocket. From then on, onResume restarts the service and resumes the
 * socket, while leaving the app, or pausing with the screen still on, suspends the socket, stops
 * the service and releases the multicast lock. A pause caused by the screen turning off keeps all
 * three running, so datagrams are still received and can wake the screen.
 */
package com.soldatix.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.qtproject.qt.android.bindings.QtActivity;

import quickandroid.SystemDispatcher;

public class SoldatixActivity extends QtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make application extend over cutout areas (Android version 9 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // SHORT_EDGES lets the window draw into cutouts on the short edges in both portrait
            // and landscape.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_multicastLock = wifi.createMulticastLock("multicastLock");
        // With reference counting off, a single release frees the lock no matter how many times
        // onResume acquired it.
        m_multicastLock.setReferenceCounted(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SoldatixNatives.logDebug("Android-Activity: Activity started");
        // These flags let the window show over the lock screen and turn the screen on when it
        // comes to the front, which matters when a datagram has woken the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoldatixNatives.logDebug("Android-Activity: Activity resumed");
        // Acquired on every resume and released on every pause with the screen on.
        m_multicastLock.acquire();
        SystemDispatcher.onActivityResume();
        // Null until startService has run.
        if(m_udpSocket != null) {
            m_udpSocket.Resume();
        }
        // False until startService, so the service is only restarted once it has been started.
        if(m_monitorUdpCommunication) {
            resumeService();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Only called explicitly when exiting, not when screen is turned off
        SoldatixNatives.logDebug("Android-Activity: Leaving application");
        if(m_udpSocket != null) {
            // This repeats the screen-on branch of onPause, so when leaving, both paths may run
            // and suspend or stop twice.
            m_udpSocket.Suspend();
        }
        if(m_monitorUdpCommunication) {
            stopService();
        }
        m_multicastLock.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SoldatixNatives.logDebug("Android-Activity: Activity paused");
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // This tells a screen-off pause, where reception continues, from one caused by another app
        // coming to the front, where it is suspended.
        if(powerManager.isScreenOn()) {
            SoldatixNatives.logDebug("Android-Activity: Screen is still on");
            m_multicastLock.release();
            if(m_udpSocket != null) {
                m_udpSocket.Suspend();
            }
            if(m_monitorUdpCommunication) {
                stopService();
            }
        }
        else
        {
            SoldatixNatives.logDebug("Android-Activity: Screen is now off");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to SystemDispatcher.
        SystemDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    public void keepDeviceOn(boolean enable) {
        if(enable) {
            // FLAG_KEEP_SCREEN_ON holds only while this window is visible; it needs no wake lock.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void turnScreenOff() {
        // Clearing this flag lets the normal screen timeout switch the display off after minimum
        // brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_OFF dims the window to minimum brightness. BRIGHTNESS_OVERRIDE_NONE in
        // turnScreenOn returns control to the system setting.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        getWindow().setAttributes(layoutParams);
    }

    public void turnScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Adding the flag back and using BRIGHTNESS_OVERRIDE_NONE reverses both changes made by
        // turnScreenOff.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layoutParams);
    }

    public void showFullScreen(boolean fullScreen) {
        if(fullScreen) {
            // IMMERSIVE_STICKY hides the system bars again automatically after the user swipes
            // them into view.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                            View.SYSTEM_UI_FLAG_FULLSCREEN|
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else {
            // SYSTEM_UI_FLAG_VISIBLE clears every flag and brings the system bars back.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Each call builds a new AndroidUdpSocket on the given port and replaces the reference; the
     * earlier instance keeps its own socket and thread.
     */
    public void startService(int udpCommunicationPort) {
        SoldatixNatives.logDebug("Android-Activity: Starting service");
        // Start service
        SoldatixService.startBackgroundService(this);
        // Start monitor UDP communication
        m_monitorUdpCommunication = true;
        m_udpSocket = new AndroidUdpSocket(this.getApplicationContext(), udpCommunicationPort);
    }

    /**
     * Only restarts the foreground service; the socket is resumed separately in onResume.
     */
    public void resumeService() {
        SoldatixNatives.logDebug("Android-Activity: Resuming service");
        SoldatixService.startBackgroundService(this);
    }

    public void stopService() {
        SoldatixNatives.logDebug("Android-Activity: Stopping service");
        SoldatixService.stopBackgroundService(this);
    }

    public void askForNotificationPermission() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's page in system settings, where the user can grant notifications; no
        // result comes back to the activity.
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivity(intent);
    }

    // UDP socket
    private AndroidUdpSocket m_udpSocket = null;

    // Monitor UDP communication (to keep service on)
    private boolean m_monitorUdpCommunication = false;

    // Allow package to be processed (multicast)
    private WifiManager.MulticastLock m_multicastLock;
}
