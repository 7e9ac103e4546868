/*
 * Runs the automatic cloud work under Robolectric against a local Dropbox server and a Drive kept
 * as folders under the app's files directory. A connectivity broadcast or the backup alarm starts
 * UploadOnWifiService, BackupOnWifiService or UploadFileService. Each test then builds that
 * service from the captured intent and idles until its upload ends. Success is read back from the
 * server or the Drive folder, from the record's drive status "1" and from the service stopping
 * itself. Before each test the account, the Dropbox link and "Dropbox" as the chosen cloud are
 * set; some tests switch to "Google Drive".
 */
package com.raltavio.callrecord.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.backup.CloudHost;
import com.raltavio.callrecord.backup.DriveUploadTask;
import com.raltavio.callrecord.util.AppPreferences;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import stubs.dropbox.DropboxServer;

import static com.raltavio.callrecord.backup.CloudHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The automatic uploads and backups: a network change, the 2 a.m. alarm and the services they start. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /**
     * Deleted after each test, so whatever the Dropbox server keeps in it does not carry over to
     * the next one.
     */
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
            // A connected mobile network, not Wi-Fi, so the Wi-Fi-only setting decides whether
            // uploads start.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
            idle();
        }
        // Peeking leaves the start queued for a later getNextStartedService. With networkConnected
        // false, this only reports what is already queued.
        Intent next = shadowOf(app).peekNextStartedService();
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getAction();
    }

    @Test
    public void networkChangeStartsTheUploadOfPendingRecordingsAndTheDailyBackup() throws Exception {
        String id = record(app, "+918888888888");
        // One connectivity broadcast starts two services: the upload is taken off the queue next,
        // so the following peek sees the backup behind it.
        assertEquals(".service.UploadOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(true));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(".service.BackupOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(false));
        shadowOf(app).clearStartedServices();

        UploadOnWifiService service = Robolectric.buildService(UploadOnWifiService.class, upload).create().startCommand(0, 1).get();
        idle();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The recording lands at the Dropbox root under its name with ".acr" added.
        assertNotNull(server.getFile("/" + name(app, id) + ".acr"));
        assertEquals("1", find(app, id).getDriveStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Wi-Fi only on mobile data: no upload but the backup; once the day's backup is done, nothing.
        record(app, "+919999999999");
        settings.setWifiOnly(true);
        // With Wi-Fi only on and a mobile network, the upload is skipped but the backup still
        // starts.
        assertEquals(".service.BackupOnWifiService ACTION_START_FOREGROUND_SERVICE", nextService(true));
        shadowOf(app).clearStartedServices();
        // Marking the day's backup as done leaves the same broadcast nothing to start.
        settings.setDailyBackup(true);
        assertNull(nextService(true));
    }

    @Test
    public void backupAlarmStartsTheBackupServiceWhichGoesForegroundAndUploadsTheZip() throws Exception {
        TestHost.linkDataDir(app);
        record(app, "+911212121212");
        settings.setDailyBackup(true);
        // The alarm carries its job in the "requestCode" extra; "backup" selects the backup.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("requestCode", "backup"));
        idle();
        // The alarm clears the done flag, so the day's backup counts as due, and starts the
        // service; the service sets the flag again once the zip is uploaded.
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
        // Foreground notification id 1, as for the other upload and backup services here.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The test's Drive stores files under the app's files directory, so an upload into the
        // ACRCall folder shows up as drive/ACRCall/<name>.
        assertTrue(new File(app.getFilesDir(), "drive/ACRCall/" + name(app, id)).isFile());
        assertEquals("1", find(app, id).getDriveStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uploadFileServiceMarksEachOfTwoQueuedRecordings() throws Exception {
        settings.setLastSync("Google Drive");
        settings.setDataProtection(false);
        // Built without a start intent; the two start commands are given by hand with startIds 1
        // and 2, both before the main looper is idled.
        UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
        String[] ids = {record(app, "+915656565656"), record(app, "+917878787878")};
        // The second recording is queued before the first upload ends.
        for (int i = 0; i < ids.length; i++) {
            service.onStartCommand(new Intent(app, UploadFileService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                    .putExtra("path", find(app, ids[i]).getFilePath()).putExtra("id", ids[i]), 0, i + 1);
        }
        // Queued work runs only now, so both uploads are pending at once and each must still mark
        // its own record.
        idle();
        for (String id : ids) assertEquals("1", find(app, id).getDriveStatus());
    }

    @Test
    public void driveUploadOfAMissingLocalFileFails() throws Exception {
        // A new upload: nothing is created in the Drive and the record stays pending.
        settings.setLastSync("Google Drive");
        settings.setDataProtection(false);
        String id = record(app, "+914545454545");
        File missing = new File(find(app, id).getFilePath());
        // The record stays in the database while its file is gone.
        assertTrue(missing.delete());
        Robolectric.buildService(UploadFileService.class, new Intent(app, UploadFileService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("path", missing.getPath()).putExtra("id", id)).create().startCommand(0, 1);
        idle();
        assertFalse(new File(app.getFilesDir(), "drive/ACRCall/" + missing.getName()).exists());
        // The record keeps whatever pending status it had instead of the uploaded mark "1".
        assertNotEquals("1", find(app, id).getDriveStatus());

        // A replacement of a file already in the Drive.
        GoogleApiClient client = new GoogleApiClient.Builder(app).build();
        client.connect();
        // Puts a one-byte file of the same name at the Drive root, so the task has an existing
        // file to replace while the local one is missing.
        Files.write(new File(app.getFilesDir(), "drive/" + missing.getName()).toPath(), new byte[]{7});
        // Starts as true, so the assertion below shows that onComplete ran and reported failure.
        boolean[] result = {true};
        new DriveUploadTask(client, app, Drive.DriveApi.getRootFolder(client).getDriveId(), missing, true, new DriveUploadTask.DriveUploadCallback() {
            public void onStart() {
            }

            public void onComplete(boolean isSuccess) {
                result[0] = isSuccess;
            }
        }).execute();
        idle();
        assertFalse(result[0]);
    }

    @Test
    public void servicesThatCannotUploadStop() throws Exception {
        // Wi-Fi only on mobile data.
        settings.setWifiOnly(true);
        String id = record(app, "+912323232323");
        // The service stops itself from its start command alone, before any idling.
        assertTrue(shadowOf(Robolectric.buildService(UploadFileService.class, new Intent(app, UploadFileService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("path", find(app, id).getFilePath()).putExtra("id", id)).create().startCommand(0, 1).get()).isStoppedBySelf());
        // An intent with only the action, reused for the next three services.
        Intent start = new Intent().setAction("ACTION_START_FOREGROUND_SERVICE");

        // Dropbox with no token stored.
        app.getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE).edit().clear().apply();
        // As with the Wi-Fi-only case, this service stops from the start command alone, without
        // idling.
        assertTrue(shadowOf(Robolectric.buildService(UploadOnWifiService.class, start).create().startCommand(0, 1).get()).isStoppedBySelf());

        // Drive with no folder to upload into: a file, not a folder, named ACRCall.
        settings.setLastSync("Google Drive");
        new File(app.getFilesDir(), "drive").mkdirs();
        // createNewFile returns true only because nothing named ACRCall existed, so the blocking
        // file is in place.
        assertTrue(new File(app.getFilesDir(), "drive/ACRCall").createNewFile());
        UploadOnWifiService upload = Robolectric.buildService(UploadOnWifiService.class, start).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(upload).isStoppedBySelf());

        // A backup to Dropbox with no network.
        TestHost.linkDataDir(app);
        settings.setLastSync("Dropbox");
        // Links Dropbox again because its preferences were cleared above, so the lack of network
        // is the only thing in the backup's way.
        dropbox(app, folder.getRoot(), true);
        TestHost.installNetwork(null);
        BackupOnWifiService backup = Robolectric.buildService(BackupOnWifiService.class, start).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(backup).isStoppedBySelf());
    }
}
