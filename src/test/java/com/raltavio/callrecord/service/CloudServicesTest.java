package com.raltavio.callrecord.service;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.backup.CloudHost;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubs.dropbox.DropboxServer;

import static com.raltavio.callrecord.backup.CloudHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The automatic uploads and backups: a network change, the 2 a.m. alarm and the services they start. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AppPreferences settings;
    private DropboxServer server;

    @Before
    public void before() throws Exception {
        app = CloudHost.setUp();
        settings = AppPreferences.getInstance(app);
        server = dropbox(app, folder.getRoot(), true);
        settings.setAccountName(EMAIL);
        settings.setLastSync("Dropbox");
    }

    /** The service started next, as "class action", or null. */
    private String nextService(boolean networkConnected) {
        if (networkConnected) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
            idle();
        }
        Intent next = shadowOf(app).peekNextStartedService();
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getAction();
    }

    @Test
    public void networkChangeStartsTheUploadOfPendingRecordingsAndTheDailyBackup() throws Exception {
        String id = record(app, "+918888888888");
        assertEquals(".service.UploadOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(true));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(".service.BackupOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(false));
        shadowOf(app).clearStartedServices();

        UploadOnWifiService service = Robolectric.buildService(UploadOnWifiService.class, upload).create().startCommand(0, 1).get();
        idle();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(server.getFile("/" + name(app, id) + ".acr"));
        assertEquals("1", find(app, id).getDriveStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Wi-Fi only on mobile data: no upload but the backup; once the day's backup is done, nothing.
        record(app, "+919999999999");
        settings.setWifiOnly(true);
        assertEquals(".service.BackupOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(true));
        shadowOf(app).clearStartedServices();
        settings.setDailyBackup(true);
        assertNull(nextService(true));
    }

    @Test
    public void backupAlarmStartsTheBackupServiceWhichGoesForegroundAndUploadsTheZip() throws Exception {
        TestHost.linkDataDir(app);
        record(app, "+911212121212");
        settings.setDailyBackup(true);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("requestCode", "backup"));
        idle();
        assertFalse(settings.isDailyBackup());
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(BackupOnWifiService.class.getName(), backup.getComponent().getClassName());

        BackupOnWifiService service = Robolectric.buildService(BackupOnWifiService.class, backup).create().startCommand(0, 1).get();
        idle();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(server.getFile("/database.zip"));
        assertTrue(settings.isDailyBackup());
        assertTrue(settings.getBackupLastSync().startsWith("Last Backup at :"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uploadFileServiceUploadsOneRecordingToDriveAndMarksIt() throws Exception {
        settings.setLastSync("Google Drive");
        settings.setDataProtection(false);
        String id = record(app, "+913434343434");
        Intent intent = new Intent(app, UploadFileService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("path", find(app, id).getFilePath()).putExtra("id", id);
        UploadFileService service = Robolectric.buildService(UploadFileService.class, intent).create().startCommand(0, 1).get();
        idle();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(new File(app.getFilesDir(), "drive/ACRCall/" + name(app, id)).isFile());
        assertEquals("1", find(app, id).getDriveStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
