/*
 * onCreate either connects with the stored account or opens the account chooser, whose answer in
 * onActivityResult stores the name and connects. A successful connection looks up the folder into
 * driveId and then runs uploadFiles, so uploads begin on every connection, not only from the sync
 * button. The sync, backup and restore buttons all use driveClient and driveId, which are set only
 * by that connect-then-folder sequence. The paused and pinShown flags, together with the PIN
 * screen answering request 210, make up the same lock that the other settings screens use.
 */
package com.raltavio.callrecord.activity;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.backup.DriveDownloadTask;
import com.raltavio.callrecord.backup.DriveFolderTask;
import com.raltavio.callrecord.backup.DriveUploadTask;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.raltavio.callrecord.util.BackupUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;

/**
 * Google Drive account screen, the Drive twin of DropboxActivity. It signs in with a Google account
 * picked on the device, uploads each recording not yet marked uploaded into the "ACRCall" folder,
 * and backs up or restores the database zip there. Wi-Fi-only, delete and notification switches
 * are stored in AppPreferences.
 */
public class GoogleDriveActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult; it is kept apart from 210, the code used for the PIN screen.
     */
    private static final int REQUEST_ACCOUNT = 401;
    private AppPreferences settings;
    private CallRecordDatabase database;
    /**
     * Loaded once in onCreate. uploadFiles indexes it by position, and each upload callback uses
     * that same index to find the record's id.
     */
    private ArrayList<CallRecord> records;
    private ProgressDialog progressDialog;
    private GoogleApiClient driveClient;
    /**
     * Set by the folder lookup in onConnected. It stays null until then, and if the lookup returns
     * null no automatic upload starts.
     */
    private DriveId driveId;
    private ImageView syncButton;
    private ImageView closeButton;
    private TextView lastSync;
    private TextView lastBackup;
    private TextView uploadCount;
    private TextView accountName;
    private LinearLayout syncLayout;
    /**
     * Set on every onPause. Together with pinShown it decides whether onResume opens the PIN
     * screen.
     */
    boolean paused = false;
    /**
     * True while the PIN screen is open, so that the resume which follows its answer does not open
     * a second one.
     */
    boolean pinShown = false;

    /**
     * The account chooser lists the Google accounts on the device; the result comes back in
     * onActivityResult.
     */
    private void chooseAccount() {
        // Only "com.google" accounts are offered. With alwaysPromptForAccount false, a device with
        // a single matching account may get it back without seeing a list.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    /**
     * Connects with the stored account. Once connected, the account is shown, "Google Drive" becomes
     * the last sync, and the "ACRCall" folder is looked up before the pending uploads start.
     */
    private void connectDrive() {
        // The account name is read when the client is built, so it must already be stored. Both
        // callers make sure of this: onCreate checks it is not empty, and onActivityResult stores
        // it first.
        driveClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        accountName.setText(settings.getAccountName());
                        syncLayout.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                        // The next onCreate looks for "Google" in this value, so later visits
                        // connect straight away instead of asking for an account.
                        settings.setLastSync("Google Drive");
                        new DriveFolderTask(driveClient, new DriveFolderTask.FolderCallback() {
                            @Override
                            public void onFolderReady(DriveId id) {
                                driveId = id;
                                if (id != null) {
                                    uploadFiles();
                                }
                            }
                        }).execute();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // A failed connection is only logged. The account text, sync layout and
                        // close button keep whatever state they had before.
                        Log.e("connect", "connectfail");
                    }
                })
                .setAccountName(settings.getAccountName())
                .build();
        // connect() returns at once; onConnected or onConnectionFailed runs later.
        driveClient.connect();
    }

    /**
     * Without a network, or off Wi-Fi while Wi-Fi-only is on, a message is shown and false returned.
     */
    private boolean canTransfer() {
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.nonet), Toast.LENGTH_LONG).show();
            return false;
        }
        if (settings.isWifiOnly() && AppUtils.getNetworkType(getApplicationContext()) != 1) {
            Toast.makeText(this, getString(R.string.wifimsg), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void dismissProgress() {
        // The dialog may never have been shown, because the buttons skip show() while finishing.
        // Checking isShowing() avoids dismissing a dialog that is not on screen.
        if (!isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void restoreDatabase() {
        // "database.zip" is looked up in the folder held in driveId. After a successful download,
        // restoreBackup is given the hash of the stored account name, the same value
        // createBackupZip got in backupDatabase.
        new DriveDownloadTask(this, driveClient, driveId, "database.zip", new DriveDownloadTask.DriveDownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean isSuccess) {
                dismissProgress();
                if (isSuccess && BackupUtils.restoreBackup(GoogleDriveActivity.this, BackupUtils.hashString(settings.getAccountName()))) {
                    Intent intent = new Intent(GoogleDriveActivity.this, MainActivity.class);
                    // If MainActivity is already in the task, the activities above it, including
                    // this one, are cleared and it comes to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    GoogleDriveActivity.this.finish();
                } else {
                    Toast.makeText(GoogleDriveActivity.this, "Enable to Restore", Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    private void backupDatabase() {
        // The zip is built on the calling thread before the upload task starts, keyed by the hash
        // of the account name.
        File backupFile = BackupUtils.createBackupZip(GoogleDriveActivity.this, BackupUtils.hashString(settings.getAccountName()));
        if (settings.isNotification()) {
            AppUtils.showSyncNotification(GoogleDriveActivity.this);
        }
        new DriveUploadTask(driveClient, getApplicationContext(), driveId, backupFile, true, new DriveUploadTask.DriveUploadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean result) {
                if (settings.isNotification()) {
                    AppUtils.showUploadResult(GoogleDriveActivity.this, result);
                }
                dismissProgress();
                if (result) {
                    // The whole display text, prefix included, is stored. onCreate shows it back
                    // exactly as stored.
                    settings.setBackupLastSync("Last Backup at :" + AppUtils.formatDate(System.currentTimeMillis()));
                    lastBackup.setText(settings.getBackupLastSync());
                    Toast.makeText(GoogleDriveActivity.this, "BackUp Sucessfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GoogleDriveActivity.this, "Fail try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Starts one upload task per pending record into the "ACRCall" folder, the ".acr" copy when data
     * protection is on.
     */
    private void uploadFiles() {
        for (int i = 0; i < records.size(); i++) {
            File file;
            // The ".acr" or plain path is chosen per record at the time of the upload, following
            // the current data-protection setting.
            if (settings.isDataProtection()) {
                file = new File(records.get(i).getFilePath() + ".acr");
            } else {
                file = new File(records.get(i).getFilePath());
            }
            // Only a status of "1" counts as uploaded; any other value leaves the record pending.
            // The file chosen above is not used for records that are skipped.
            if (!records.get(i).getDriveStatus().equalsIgnoreCase("1")) {
                // A final copy is needed for the anonymous callback. It indexes records, which
                // this class assigns only in onCreate.
                final int position = i;
                if (settings.isNotification()) {
                    AppUtils.showSyncNotification(GoogleDriveActivity.this);
                }
                new DriveUploadTask(driveClient, getApplicationContext(), driveId, file, false, new DriveUploadTask.DriveUploadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            // Stores 1, the value the "1" test above looks for, against the
                            // record's id, so a later pass skips it.
                            database.setRecordInDrive(String.valueOf(records.get(position).getId()), 1);
                        }
                        // The first upload to finish stops the spinner, even while other uploads
                        // are still running.
                        syncButton.clearAnimation();
                        lastSync.setText(settings.getLastSync());
                        // Shows the count held in settings; within this class it is only ever
                        // reset, by the close button.
                        uploadCount.setText("Total Upload File : " + settings.getCloudCount());
                        if (settings.isNotification()) {
                            AppUtils.showUploadResult(GoogleDriveActivity.this, result);
                        }
                    }
                }).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        paused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(this);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_cloudaccount);
        database = new CallRecordDatabase(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        TextView txtTitle = (TextView) findViewById(R.id.txtaccount);
        syncLayout = (LinearLayout) findViewById(R.id.syncll);
        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.accountlogin);
        closeButton = (ImageView) findViewById(R.id.accountclose);
        accountName = (TextView) findViewById(R.id.accountname);
        syncButton = (ImageView) findViewById(R.id.btnsync);
        lastSync = (TextView) findViewById(R.id.lastsync);
        lastBackup = (TextView) findViewById(R.id.blastsync);
        uploadCount = (TextView) findViewById(R.id.txtcount);
        TextView backupButton = (TextView) findViewById(R.id.btnbackup);
        TextView restoreButton = (TextView) findViewById(R.id.btnrestore);
        Switch wifiSwtich = (Switch) findViewById(R.id.wifiSwtich);
        Switch deleteSwtich = (Switch) findViewById(R.id.deleteSwtich);
        Switch notificationSwtich = (Switch) findViewById(R.id.notificationSwtich);

        // The switches are set before their listeners are attached, so these setChecked calls do
        // not write the settings back.
        wifiSwtich.setChecked(settings.isWifiOnly());
        deleteSwtich.setChecked(settings.isDelete());
        notificationSwtich.setChecked(settings.isNotification());
        uploadCount.setText("Total Upload File : " + settings.getCloudCount());
        wifiSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setWifiOnly(isChecked);
            }
        });
        deleteSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDelete(isChecked);
            }
        });
        notificationSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNotification(isChecked);
            }
        });

        // The list has to be loaded before any connection can finish, because onConnected ends in
        // uploadFiles, which iterates it.
        records = database.getAllRecords();
        txtTitle.setText(getString(R.string.act1));
        accountName.setText("Sign in With Google");
        if (!AppUtils.isNullOrEmpty(settings.getLastSync())) {
            lastSync.setText(settings.getLastSync());
        }
        if (!AppUtils.isNullOrEmpty(settings.getBackupLastSync())) {
            lastBackup.setText(settings.getBackupLastSync());
        }
        // A Google account stays signed in while the last sync names Google Drive; any other
        // provider's account name asks for a Google account first.
        if (!AppUtils.isNullOrEmpty(settings.getAccountName()) && settings.getLastSync().contains("Google")) {
            connectDrive();
        } else {
            chooseAccount();
        }

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account row asks for an account only while there is no client or it is not
                // connected; once connected, a tap does nothing.
                if (driveClient == null || !driveClient.isConnected()) {
                    chooseAccount();
                }
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without purchase or trial, no sync above this total size
                if (canTransfer() && (settings.isPurchased() || settings.isTrail() || settings.getTotalSize() <= 25000000)) {
                    // Spins about the view's centre (0.5 of its own width and height), one turn
                    // every 2000 ms, repeating until an upload callback clears it.
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(2000);
                    syncButton.startAnimation(rotate);
                    uploadFiles();
                }
            }
        });
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canTransfer()) {
                    // The dialog is shown only while the activity is not finishing. The task then
                    // runs whether or not the dialog appeared.
                    if (!isFinishing()) {
                        progressDialog.setMessage("please wait while backuping");
                        progressDialog.show();
                    }
                    backupDatabase();
                }
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canTransfer()) {
                    if (!isFinishing()) {
                        progressDialog.setMessage("please wait while Restoring");
                        progressDialog.show();
                    }
                    restoreDatabase();
                }
            }
        });

        // Resets the options to their defaults, forgets the account and the sync state, and returns
        // to the provider picker.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setWifiOnly(false);
                settings.setNotification(true);
                settings.setDelete(false);
                settings.setAccountName("");
                settings.setLastSync("");
                settings.setBackupLastSync("");
                settings.setCloudCount(0);
                driveClient = null;
                syncLayout.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                accountName.setText("Sign in With Google");
                // Finishing this screen before CloudActivity starts means Back from the provider
                // picker does not return here.
                onBackPressed();
                Intent intent = new Intent(GoogleDriveActivity.this, CloudActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or one with no data changes nothing, and no new chooser is opened.
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (!AppUtils.isNullOrEmpty(name)) {
                settings.setAccountName(name);
                connectDrive();
            }
        }
        // The PIN screen answers just before onResume: that resume asks no more, the next pause
        // asks again. Leaving it without the PIN closes this screen.
        if (requestCode == 210) {
            paused = pinShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // MainActivity reads these static fields when it returns. wasStopped false tells it this
        // pause was not a stop that needs a lock.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same single PIN prompt after a pause as the other settings screens.
        if (paused && !pinShown) {
            // Private mode is turned off on every resume after a pause, before the PIN is asked
            // for, so the status bar below uses the normal colour.
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);
            }
        }
        // setStatusBarColor exists only from Lollipop on; earlier versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (settings.isPrivate()) {
                window.setStatusBarColor(Color.RED);
            } else {
                window.setStatusBarColor(AppUtils.getStatusBarColor(this));
            }
        }
    }
}
