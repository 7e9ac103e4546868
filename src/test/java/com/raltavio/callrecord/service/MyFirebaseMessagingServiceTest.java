/*
 * Checks the two deliveries MyFirebaseMessagingService gets from Firebase, each given as a start
 * intent. The first is a new token, which MainActivity then registers with the local ApiServer
 * together with the install referrer. The second is a push message, which becomes a notification
 * that opens MainActivity. The server comes fresh from ApiHost before each test and is stopped
 * after it. Its requests are answered asynchronously, so the tests wait on it with ApiHost.await.
 */
package com.raltavio.callrecord.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.raltavio.callrecord.activity.ApiHost;
import com.raltavio.callrecord.activity.MainActivity;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.api.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Firebase's deliveries to the service: a new token (registration with the server) and a push message. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Delivers the intent to the service as Firebase does. */
    private static void deliver(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenBeforeMainActivityRegistersDeviceAndLaterLaunchSendsFeedback() throws Exception {
        // The referrer arrives before any token or screen and must still reach the device
        // registration as "refer_by".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "CRFRIEND1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The token arrives before any MainActivity exists, so it has to be kept until the launch
        // below registers the device.
        deliver(new Intent().putExtra("token", "fcm-token-1"));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppPreferences settings = AppPreferences.getInstance(app);
        ApiHost.await(settings::isRegistered);
        Map<String, String> device = server.devices().get(0);
        assertEquals("CRFRIEND1", device.get("refer_by"));
        assertEquals("fcm-token-1", device.get("notytoken"));
        // The referral code the server assigned to the device is the one the app saves.
        assertEquals(device.get("referral_code"), settings.getReferral());

        first.pause().stop().destroy();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each launch opens one session, so two exist at this point.
        ApiHost.await(() -> server.sessions().size() == 2);
        // Only the live screen answers the token broadcast: the destroyed one asks nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("registrationComplete").putExtra("token", "fcm-token-1"));
        // Waiting for at least 3 and then asserting exactly 3 shows the destroyed screen added no
        // session of its own.
        ApiHost.await(() -> server.sessions().size() >= 3);
        assertEquals(3, server.sessions().size());
        later.submitFeedback("Clear recordings");
        ApiHost.await(() -> !server.feedback().isEmpty());
        assertEquals("Clear recordings", server.feedback().get(0).get("feedback"));
        assertEquals("Successfully Submit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageShowsNotificationThatOpensMainActivity() throws Exception {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("data", new HashMap<>(Map.of("message", "Backup finished", "type", "1"))));

        // 211 is the id the push notification is posted under.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(211);
        assertEquals("Backup finished", shadowOf(notification).getContentText());
        // Sending the content intent starts the activity, as tapping the notification would.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Backup finished", opened.getStringExtra("message"));
    }
}
