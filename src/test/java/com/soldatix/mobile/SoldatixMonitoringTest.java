/*
 * Tests the foreground service and its UDP reception by sending real datagrams over the loopback
 * address to a port from freePort. Reception runs apart from the test thread, so tests poll the
 * log with awaitLogged before asserting. SystemDispatcher.dispatch logs each event as "dispatch",
 * its type and the map, which dispatched and count read back, and pause and resume are expected to
 * suspend and restore reception.
 */
package com.soldatix.mobile;

import static com.soldatix.mobile.SoldatixActivityTest.freePort;
import static com.soldatix.mobile.SoldatixActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SoldatixMonitoringTest {
    /**
     * Prefix of each logged dispatch of a received message; counting lines that contain it gives
     * the number of messages passed on.
     */
    private static final String RECEIVED = "dispatch com.soldatix.mobile.socket_message_received ";

    private final ActivityController<SoldatixActivity> controller = Robolectric.buildActivity(SoldatixActivity.class);

    /**
     * Sends from a socket on an ephemeral port, encoding the text as UTF-8.
     */
    private static void send(int port, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * Counts lines of any level whose text contains the part, unlike logged, which needs an exact
     * match and level.
     */
    private static long count(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(part)).count();
    }

    /** Waits until the log holds {@code count} lines of {@code tag} that contain {@code part}. */
    private static void awaitLogged(String tag, String part, int count) throws Exception {
        // Polls up to 200 times with 25 ms pauses, so it gives up after about five seconds.
        for (int tries = 0; tries < 200; tries++) {
            if (count(tag, part) >= count) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError(count + " x not logged: " + part);
    }

    /**
     * Expects the map text with senderAddress before message, so a change in how the map prints
     * breaks this match.
     */
    private static boolean dispatched(String text) {
        return logged("SystemDispatcher", Log.INFO, RECEIVED + "{senderAddress=127.0.0.1, message=" + text + "}");
    }

    @Test
    public void foregroundService() {
        SoldatixActivity activity = controller.setup().get();
        // Port 0 suffices here because no datagram is sent.
        activity.startService(0);
        Intent started = shadowOf(activity).getNextStartedService();
        SoldatixService service = Robolectric.buildService(SoldatixService.class, started).create().get();
        // START_STICKY asks the system to restart the service if it is killed, and the null binder
        // means no client can bind to it.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertNull(service.onBind(started));

        // Checks the foreground notification: id 1, the service icon, a low-importance channel,
        // and a content intent that opens the activity in a new task.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.service_icon, notification.getSmallIcon().getResId());
        assertNotNull(service.getDrawable(R.drawable.service_icon));
        assertEquals("com.soldatix.android_service_channel", notification.getChannelId());
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel(notification.getChannelId()).getImportance());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SoldatixActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        activity.stopService();
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        activity.resumeService();
        assertEquals(started.getComponent(), shadowOf(activity).getNextStartedService().getComponent());
    }

    @Test
    public void udpReception() throws Exception {
        SoldatixActivity activity = controller.setup().get();
        int port = freePort();
        activity.startService(port);

        // Of these four messages the two valid ones, with keys and the sender type in any letter
        // case and with an unknown type, are expected to be dispatched; plain text and the object
        // with an extra key are the two expected unexpected-message lines.
        String mixedCase = "{\"HEADER.V1\":{\"MessageId\":\"1\",\"Sender\":{\"applicationType\":\"sErVeR\"}},\"Message.v1\":{\"any\":1}}";
        String unknownType = "{\"header.v1\":{\"messageId\":\"2\",\"sender\":{\"applicationType\":\"relay\"}},\"message.v1\":{}}";
        send(port, "not json");
        send(port, "{\"header.v1\":{},\"message.v1\":{},\"extra\":1}");
        send(port, mixedCase);
        send(port, unknownType);
        // Waits only for the last message sent, then checks the others, so it relies on the
        // earlier datagrams having been handled by then.
        awaitLogged("SystemDispatcher", unknownType, 1);
        assertTrue(dispatched(mixedCase));
        assertTrue(dispatched(unknownType));
        assertEquals(2, count("SystemDispatcher", RECEIVED));
        assertEquals(2, count("Soldatix", "Android-Socket: Unexpected message received"));

        String whileSuspended = "{\"header.v1\":{\"messageId\":\"3\"},\"message.v1\":{}}";
        String afterResume = "{\"header.v1\":{\"messageId\":\"4\"},\"message.v1\":{}}";
        // While paused, a datagram must be logged as inactive and not dispatched; after resume,
        // reception dispatches again, bringing the total to three.
        controller.pause();
        send(port, whileSuspended);
        awaitLogged("Soldatix", "Android-Socket: UDP monitoring inactive", 1);
        controller.resume();
        send(port, afterResume);
        awaitLogged("SystemDispatcher", afterResume, 1);
        assertFalse(dispatched(whileSuspended));
        assertTrue(dispatched(afterResume));
        assertEquals(3, count("SystemDispatcher", RECEIVED));
    }

    @Test
    public void socketError() throws Exception {
        SoldatixActivity activity = controller.setup().get();
        // The test holds this port open while startService runs, so the service cannot bind it and
        // an error with code 1 is dispatched.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            activity.startService(taken.getLocalPort());
        }
        assertTrue(logged("SystemDispatcher", Log.INFO, "dispatch com.soldatix.mobile.socket_error {errorCode=1}"));
        // Lifecycle steps after a failed bind must not throw; the test has no assertion beyond
        // that.
        controller.pause().resume().userLeaving();
    }
}
