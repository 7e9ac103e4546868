package com.raltavio.callrecord.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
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
        shadowOf(telephony).setSimCountryIso("in");
        db = new CallRecordDatabase(app);
    }

    /** As Android does: the call state changes, then the broadcast goes to the manifest receiver. */
    private void phoneState(int callState, String state, String number) {
        shadowOf(telephony).setCallState(callState, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallIsRecordedAndEndsWithTheCallEndDialog() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "09876543210"));
        shadowOf(Looper.getMainLooper()).idle();
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("+919876543210", start.getStringExtra("phoneNo"));
        assertEquals("2", start.getStringExtra("recordingType"));
        ServiceController<ForgroundCallRecordingService> service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // MediaRecorder writes nothing here: the test writes the recording where it would.
        CallRecord row = db.getAllRecords().get(0);
        try (FileOutputStream out = new FileOutputStream(row.getFilePath())) {
            out.write(new byte[1500]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row.getFilePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();

        row = db.getAllRecords().get(0);
        assertEquals("+919876543210", row.getNumber());
        assertEquals("2", row.getCallType());
        assertEquals("1:05", row.getDuration());
        assertEquals("1.5 kB", row.getSize());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CallEndDialogActivity.class.getName(), dialog.getComponent().getClassName());
    }

    /** An incoming call: it rings, is answered and ends. */
    private void incomingCall(String number) {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void excludeListAndIncludeListDecideWhatIsRecorded() {
        // "enabled" on: everyone but the exclude list (status 2).
        db.saveContactWithStatus(null, "Excluded", null, "+919876543210", 2);
        incomingCall("+919876543210");
        assertNull(shadowOf(app).getNextStartedService());

        // "enabled" off: only the include list (status 1).
        AppPreferences.getInstance(app).setEnabled(false);
        incomingCall("+447911123456");
        assertNull(shadowOf(app).getNextStartedService());
        db.saveContactWithStatus(null, "Included", null, "+447911123456", 1);
        incomingCall("+447911123456");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("+447911123456", start.getStringExtra("phoneNo"));
        assertEquals("1", start.getStringExtra("recordingType"));
    }

    @Test
    public void notificationStopActionStopsTheService() throws Exception {
        Intent start = new Intent(app, ForgroundCallRecordingService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("phoneNo", "+919876543210").putExtra("recordingType", "2");
        ServiceController<ForgroundCallRecordingService> service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Stop", stop.title.toString());

        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
