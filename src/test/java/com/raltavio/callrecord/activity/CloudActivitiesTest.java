/*
 * Robolectric tests that drive the backup and cloud screens the way a user would, by clicking
 * their views, and then check the outcome in the database, the Dropbox stub server, toasts,
 * notifications and the next started activity. Each test gets a fresh application from
 * CloudHost.setUp, and the statically imported record, find, name, idle and dropbox helpers come
 * from CloudHost. Most tests follow the same order: create a call record, build the screen, click,
 * call idle(), then assert. The shared backupThenRestore helper is used by the local, Dropbox and
 * Google Drive screens alike, so those three must lay out their backup and restore buttons the
 * same way.
 */
package com.raltavio.callrecord.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.backup.CloudHost;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.dropbox.DropboxServer;

import static com.raltavio.callrecord.backup.CloudHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local backup, the cloud chooser, and the Dropbox and Google Drive screens. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivitiesTest {

    /**
     * Gives each test its own empty directory, which the Dropbox tests hand to dropbox() as the
     * place where the stub server keeps its files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AppPreferences settings;

    /**
     * Runs before every test, so no test sees an earlier test's application, preferences or
     * pending started activities.
     */
    @Before
    public void before() throws Exception {
        app = CloudHost.setUp();
        // Settings are taken from the application that setUp just returned, so they must be
        // fetched after it and not before.
        settings = AppPreferences.getInstance(app);
    }

    /**
     * Robolectric removes each started intent from its queue as it hands it back, so every call
     * consumes one activity. Calling it twice in a row checks two launches, and a null result
     * means nothing else was started.
     */
    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Backs up through the screen's button, loses the record, restores it: the screen must bring it back. */
    private void backupThenRestore(Activity activity, String id, int backup, int restore) throws Exception {
        activity.findViewById(backup).performClick();
        idle();
        // The record is deleted between the two clicks, so finding it afterwards can only be the
        // restore's doing.
        new CallRecordDatabase(app).deleteRecord(id);
        activity.findViewById(restore).performClick();
        idle();
        assertNotNull(find(app, id));
        // Every screen that uses this helper closes itself after a successful restore.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localBackupIsAnEncryptedZipAndRestoreBringsTheRecordsBack() throws Exception {
        TestHost.linkDataDir(app);
        String id = record(app, "+911111111111");
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        backupThenRestore(activity, id, R.id.txtbackup, R.id.txtrestore);
        // Encrypted by the backup, and still so after the restore.
        byte[] zip = Files.readAllBytes(new File(StorageUtils.getBackupDirectory(app), "database.zip").toPath());
        // A plain ZIP file starts with the "PK" signature. ISO_8859_1 maps each byte to one char,
        // so the first two bytes are compared exactly, and any other pair shows the archive was
        // transformed.
        assertNotEquals("PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void localBackupOrRestoreThatFailsIsNotShownAsDone() throws Exception {
        TestHost.linkDataDir(app);
        record(app, "+917777777777");
        // A folder where the zip should be: the zip can't be written, and there is none to restore.
        assertTrue(new File(StorageUtils.getBackupDirectory(app), "database.zip").mkdirs());
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        activity.findViewById(R.id.txtbackup).performClick();
        // Only the success text is ruled out here, so this test does not pin the exact wording of
        // the backup failure toast.
        assertNotEquals("Backup Successfully", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.txtrestore).performClick();
        assertEquals(activity.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        // The screen closes even after a failed restore, just as it does after a successful one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cloudChooserOpensTheCheckedProviderOnlyWithANetwork() {
        // With no active network the chooser must refuse to go on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        View next = activity.findViewById(R.id.btncon);
        next.performClick();
        assertEquals(activity.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
        // The refusal is shown only as a toast, and no activity is launched.
        assertNull(nextActivity());

        TestHost.network(app, ConnectivityManager.TYPE_MOBILE);
        next.performClick();
        // No radio button was changed, so Google Drive is the provider chosen by default.
        assertEquals(GoogleDriveActivity.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
        // The chooser finished after it launched, so a fresh one is built to test the Dropbox
        // choice.
        activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.radiodropbox)).setChecked(true);
        activity.findViewById(R.id.btncon).performClick();
        assertEquals(DropboxActivity.class.getName(), nextActivity());
    }

    @Test
    public void dropboxLinkedShowsTheAccountUploadsPendingAcrCopiesAndSignsOut() throws Exception {
        // With false the screen first sends the user to the Dropbox SDK's AuthActivity, as the
        // next assertion checks. The other Dropbox tests pass true and go straight to a linked
        // screen.
        DropboxServer server = dropbox(app, folder.getRoot(), false);
        settings.setDataProtection(true);
        // Data protection is switched on here, so uploads get the ".acr" suffix checked below. The
        // Wi-Fi test turns it off, and its upload path has no suffix.
        String pending = record(app, "+912222222222");
        String uploaded = record(app, "+913333333333");
        // Marking this record as already in the drive is what keeps it from being uploaded later.
        new CallRecordDatabase(app).setRecordInDrive(uploaded, 1);

        ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class).setup();
        assertEquals(AuthActivity.class.getName(), nextActivity());
        // What the SDK's AuthActivity leaves for Auth.getOAuth2Token() once the user allows the app
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN).putExtra(AuthActivity.EXTRA_UID, "1");
        // The screen reads the auth result only when it resumes, so a pause and resume stand in
        // for the user coming back from AuthActivity.
        controller.pause().resume();
        idle();

        DropboxActivity activity = controller.get();
        assertEquals(EMAIL, text(activity, R.id.accountname));
        assertNotNull(server.getFile("/" + name(app, pending) + ".acr"));
        assertNull(server.getFile("/" + name(app, uploaded) + ".acr"));
        assertEquals("1", find(app, pending).getDriveStatus());
        // A later return to the screen does not load the account again over the last sync.
        String synced = settings.getLastSync();
        controller.pause().resume();
        idle();
        // If the second resume had loaded the account again, the last-sync value would have
        // changed.
        assertEquals(synced, settings.getLastSync());

        activity.findViewById(R.id.accountclose).performClick();
        // Signing out clears the stored token, the SDK's static result, the saved account name,
        // and sends the user back to the chooser.
        assertNull(app.getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE).getString("access-token", null));
        assertNull(AuthActivity.result);
        assertEquals("", settings.getAccountName());
        assertEquals(CloudActivity.class.getName(), nextActivity());
    }

    @Test
    public void dropboxSyncKeepsToWifiOnlyAndTheFreeSizeLimit() throws Exception {
        DropboxServer server = dropbox(app, folder.getRoot(), true);
        settings.setDataProtection(false);
        settings.setWifiOnly(true);
        String id = record(app, "+914444444444");
        DropboxActivity activity = Robolectric.buildActivity(DropboxActivity.class).setup().get();
        idle();
        String uploaded = "/" + name(app, id);
        View sync = activity.findViewById(R.id.btnsync);

        // On mobile data neither the account load nor the sync button uploads.
        assertNull(server.getFile(uploaded));
        sync.performClick();
        idle();
        assertEquals(activity.getString(R.string.wifimsg), ShadowToast.getTextOfLatestToast());
        assertNull(server.getFile(uploaded));

        // Without a purchase or a trial, nothing goes up past 25 MB.
        TestHost.network(app, ConnectivityManager.TYPE_WIFI);
        // A total of 25,000,001 bytes is one byte over 25,000,000, so the sync must refuse.
        // Resetting the total to 0 lets the same click upload.
        settings.setTotalSize(25000001);
        sync.performClick();
        idle();
        assertNull(server.getFile(uploaded));
        settings.setTotalSize(0);
        sync.performClick();
        idle();
        assertNotNull(server.getFile(uploaded));
        // A finished upload posts notification id 105 with a fixed success text.
        Notification result = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(105);
        assertEquals("Uploaded Recording SuccessFully", shadowOf(result).getContentText());
        // A recording already up is not sent again.
        assertTrue(server.getFile(uploaded).delete());
        // The server's copy is gone, yet the record is already marked as uploaded, so this sync
        // sends nothing.
        sync.performClick();
        idle();
        assertNull(server.getFile(uploaded));

        // One click turns the Wi-Fi-only setting from true to false.
        activity.findViewById(R.id.wifiSwtich).performClick();
        assertFalse(settings.isWifiOnly());
    }

    @Test
    public void dropboxRestoreNeedsABackupThenBringsTheRecordsBackAndReopensMain() throws Exception {
        DropboxServer server = dropbox(app, folder.getRoot(), true);
        TestHost.linkDataDir(app);
        String id = record(app, "+915555555555");
        DropboxActivity activity = Robolectric.buildActivity(DropboxActivity.class).setup().get();
        idle();
        // A restore before any backup exists gives the "Enable to Restore" toast and leaves the
        // screen open.
        activity.findViewById(R.id.btnrestore).performClick();
        idle();
        assertEquals("Enable to Restore", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        backupThenRestore(activity, id, R.id.btnbackup, R.id.btnrestore);
        // The cloud backup is stored at the root of the Dropbox stub as database.zip.
        assertNotNull(server.getFile("/database.zip"));
        assertTrue(text(activity, R.id.blastsync).startsWith("Last Backup at :"));
        // After a cloud restore the main screen is opened next.
        assertEquals(MainActivity.class.getName(), nextActivity());
        // The downloaded archive stays encrypted after the restore.
        byte[] zip = Files.readAllBytes(new File(StorageUtils.getBackupDirectory(app), "database.zip").toPath());
        assertNotEquals("PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void dropboxRestoreOfADamagedBackupSaysSoAndStays() throws Exception {
        DropboxServer server = dropbox(app, folder.getRoot(), true);
        TestHost.linkDataDir(app);
        record(app, "+917777777777");
        DropboxActivity activity = Robolectric.buildActivity(DropboxActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.btnbackup).performClick();
        idle();
        // The uploaded backup is overwritten with 64 zero bytes, so the restore cannot read it.
        Files.write(server.getFile("/database.zip").toPath(), new byte[64]);
        activity.findViewById(R.id.btnrestore).performClick();
        idle();
        assertEquals("Enable to Restore", ShadowToast.getTextOfLatestToast());
        // A failed cloud restore leaves the screen open, unlike a successful one.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void googleDriveAccountChosenUploadsIntoAcrCallBacksUpRestoresAndSignsOut() throws Exception {
        TestHost.linkDataDir(app);
        String id = record(app, "+916666666666");
        GoogleDriveActivity activity = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        // Building the screen starts an account chooser for a result. Feeding back an account name
        // stands in for the user picking one.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@gmail.com"));
        idle();

        // In this test setup, Drive uploads end up under files/drive/ACRCall in the app's files
        // directory.
        File acrCall = new File(app.getFilesDir(), "drive/ACRCall");
        assertEquals("user@gmail.com", text(activity, R.id.accountname));
        assertTrue(new File(acrCall, name(app, id) + ".acr").isFile());
        assertEquals("1", find(app, id).getDriveStatus());
        assertTrue(settings.getLastSync().startsWith("Google Drive"));

        backupThenRestore(activity, id, R.id.btnbackup, R.id.btnrestore);
        assertTrue(new File(acrCall, "database.zip").isFile());
        assertEquals(MainActivity.class.getName(), nextActivity());

        // A second screen shows the saved account without a chooser result, so the account
        // outlives the first screen.
        activity = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        idle();
        assertEquals("user@gmail.com", text(activity, R.id.accountname));
        activity.findViewById(R.id.accountclose).performClick();
        assertEquals("", settings.getAccountName());
        assertEquals(CloudActivity.class.getName(), nextActivity());
    }
}
