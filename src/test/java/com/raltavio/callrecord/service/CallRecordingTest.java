/*
 * Drives call recording end to end under Robolectric. Each test sends the phone-state and
 * outgoing-call broadcasts to a fresh PhoneCallReciever, takes the service start it asks for, and
 * runs ForgroundCallRecordingService by hand through a ServiceController. It then checks the row
 * in CallRecordDatabase. The SIM country set in setUp is what turns local numbers into +91 ones.
 * Robolectric neither runs started services nor writes audio. So the tests build the service from
 * the captured intent, write the recording file themselves and register its length with
 * ShadowMediaPlayer before the call ends.
 */
package com.raltavio.callrecord.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltavio.callrecord.activity.CallEndDialogActivity;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A call from the phone-state broadcasts through the recording service to the saved record. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private Application app;
    private TelephonyManager telephony;
    private CallRecordDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With country "in", a number such as 09876543210 is saved as +919876543210, as the first
        // test asserts.
        shadowOf(telephony).setSimCountryIso("in");
        db = new CallRecordDatabase(app);
    }

    /** As Android does: the call state changes, then the broadcast goes to the manifest receiver. */
    private void phoneState(int callState, String state, String number) {
        // The state is set before the broadcast goes out, so a receiver that asks TelephonyManager
        // sees the same state the intent carries.
        shadowOf(telephony).setCallState(callState, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // Outgoing calls pass null here, so their number comes only from the earlier
        // ACTION_NEW_OUTGOING_CALL broadcast.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        receive(intent);
    }

    /** Android makes a new instance of a manifest receiver for each broadcast. */
    private void receive(Intent intent) {
        // A fresh instance per broadcast means the receiver cannot carry anything from one
        // broadcast to the next in its own fields.
        new PhoneCallReciever().onReceive(app, intent);
        // Runs whatever the receiver posted to the main thread before the test looks at started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallIsRecordedAndEndsWithTheCallEndDialog() throws Exception {
        receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "09876543210"));
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        // Robolectric only records the start, so the test builds the service from that same intent
        // and sees exactly the extras the receiver sent; "2" is the type every outgoing call is
        // saved with.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("+919876543210", start.getStringExtra("phoneNo"));
        assertEquals("2", start.getStringExtra("recordingType"));
        ServiceController<ForgroundCallRecordingService> service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // MediaRecorder writes nothing here: the test writes the recording where it would.
        CallRecord row = db.getAllRecords().get(0);
        // The row already exists after the start command and holds the path the recording will
        // have.
        try (FileOutputStream out = new FileOutputStream(row.getFilePath())) {
            out.write(new byte[1500]);
        }
        // 65000 ms is the length the player reports for this path; it is saved as "1:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row.getFilePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of each MediaPlayer created, so the test can check that the one used to
        // read the length ends released (state END).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The row is read again only after destroy, once the service's end-of-call work has run.
        service.destroy();

        row = db.getAllRecords().get(0);
        assertEquals("+919876543210", row.getNumber());
        assertEquals("2", row.getCallType());
        assertEquals("1:05", row.getDuration());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The 1500 bytes written above show as "1.5 kB".
        assertEquals("1.5 kB", row.getSize());
        // The dialog is not started at once: it appears only after the main looper advances,
        // within 3 seconds.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CallEndDialogActivity.class.getName(), dialog.getComponent().getClassName());
    }

    /** A call from its first broadcast to its end, the recording it starts run as Android runs it. */
    private void call(String number, boolean incoming) {
        // Incoming calls ring with the number and keep it on every later broadcast; outgoing ones
        // announce it through ACTION_NEW_OUTGOING_CALL and go off-hook without one.
        if (incoming) phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        else receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, incoming ? number : null);
        Intent start = shadowOf(app).getNextStartedService();
        // A null start means the receiver chose not to record this call, so there is no service to
        // run or destroy.
        ServiceController<ForgroundCallRecordingService> service = start == null ? null
                : Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, number);
        if (service != null) service.destroy();
        // Drops any starts left over, so the next call's getNextStartedService sees only its own.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void callsInARowAreEachSavedUnderTheirOwnNumberTypeAndFilter() {
        call("09876543210", true);
        call("9988776655", false);
        // Incoming calls are saved with type "1" and outgoing ones with "2"; the 10-digit number
        // without a leading 0 gets +91 too.
        assertEquals(Arrays.asList("+919876543210 1", "+919988776655 2"), saved());

        // "Enabled" off: only the include list (status 1); on: everyone but the exclude list (status 2).
        AppPreferences.getInstance(app).setEnabled(false);
        call("+447911123456", true);
        AppPreferences.getInstance(app).setEnabled(true);
        db.saveContactWithStatus(null, "Excluded", null, "+919876543210", 2);
        call("+919876543210", true);
        // The list is unchanged: neither of the last two calls made a row.
        assertEquals(Arrays.asList("+919876543210 1", "+919988776655 2"), saved());
    }

    /** Each saved row's number and type, sorted. */
    private List<String> saved() {
        List<String> saved = new ArrayList<>();
        for (CallRecord row : db.getAllRecords()) saved.add(row.getNumber() + " " + row.getCallType());
        Collections.sort(saved);
        return saved;
    }

    @Test
    public void rotationWhileRecordingWithNoOverlayKeepsTheService() {
        Intent start = new Intent(app, ForgroundCallRecordingService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("phoneNo", "+919876543210").putExtra("recordingType", "2");
        ForgroundCallRecordingService service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1).get();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is delivered straight to the service, as Android does on
        // rotation.
        service.onConfigurationChanged(landscape);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationStopActionStopsTheService() throws Exception {
        Intent start = new Intent(app, ForgroundCallRecordingService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("phoneNo", "+919876543210").putExtra("recordingType", "2");
        ServiceController<ForgroundCallRecordingService> service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Stop", stop.title.toString());

        // The Stop action's PendingIntent is replayed as the service's second start command, with
        // startId 2.
        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        // The stop may complete after startCommand returns, so the test polls for up to a second
        // (100 × 10 ms) before asserting.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
