/*
 * Uploads call recordings whose drive status is not "1" to Google Drive or Dropbox while showing a
 * foreground notification. onStartCommand loads the preferences, the database and all records,
 * then picks the provider: last-sync text containing "Google" leads to connectDrive, the Drive
 * connection callback, DriveFolderTask and uploadToDrive; any other text leads to loadDropboxToken
 * and uploadToDropbox. settings, database and recordings are shared by these steps and must be set
 * in onStartCommand first. Each upload runs as an asynchronous task, and on success its record is
 * marked with setRecordInDrive. The service stops as soon as the tasks are queued, not when they
 * finish.
 */
package com.raltavio.callrecord.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltavio.callrecord.activity.GoogleDriveActivity;
import com.raltavio.callrecord.backup.DriveFolderTask;
import com.raltavio.callrecord.backup.DriveUploadTask;
import com.raltavio.callrecord.backup.DropboxUploadTask;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;

public class UploadOnWifiService extends Service {

    /**
     * Set only by the folder callback; uploadToDrive dereferences it, so it must run after a
     * non-null id arrives.
     */
    private DriveId driveId = null;
    private GoogleApiClient driveClient;
    private AppPreferences settings;
    private CallRecordDatabase database;
    /**
     * Filled in onStartCommand; upload callbacks later read it by the index captured when their
     * task was queued, so the list must still hold the same records at those positions.
     */
    private ArrayList<CallRecord> recordings;
    private String accessToken;

    public UploadOnWifiService() {
    }

    /**
     * Builds a silent, minimum-priority notification whose tap opens GoogleDriveActivity, then
     * promotes the service to the foreground under id 1. stopForegroundService removes the
     * notification again with stopForeground(true).
     */
    private void startForegroundNotification() {
        Log.e("UploadOnWifiService", "Foreground service is started.");
        int smallIcon = android.R.drawable.stat_sys_upload;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setTimeoutAfter(System.currentTimeMillis())
                .setTicker(null)
                .setPriority(Notification.PRIORITY_MIN).setSound((Uri) null)
                .setColor(Color.parseColor("#5878f2"))
                .setContentTitle("Sync Cloud Storage")
                .setContentText("Uploading your Recording");


        PendingIntent actionIntent = PendingIntent.getActivity(this, 0, new Intent(this, GoogleDriveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(actionIntent);
        // From API 26 a notification must name a channel, so the channel is created and its id
        // attached only there.
        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            builder.setChannelId(AppUtils.createNotificationChannel(this));
        }
        startForeground(1, builder.build());
    }

    /**
     * Removes the notification and ends the service. Used after uploads are queued, when nothing
     * is configured, when Drive gives no connection or folder, and on the stop action.
     */
    private void stopForegroundService() {
        Log.e("UploadOnWifiService", "Foreground service is stopped.");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Connection runs asynchronously and the callbacks carry the rest of the flow. With an empty
     * account name nothing is started, but onStartCommand only calls this after checking the name
     * is non-empty.
     */
    private void connectDrive() {
        final String accountName = settings.getAccountName();
        if (!AppUtils.isNullOrEmpty(accountName)) {
            try {
                driveClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                // on google drive connect
                                Log.e("connect", "connect");
                                // The account name is checked again when the connection completes.
                                if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {

                                    // Storing "Google Drive" keeps "Google" in the last-sync text,
                                    // so the next start chooses Drive again.
                                    settings.setLastSync("Google Drive");

                                    // create folder in drive
                                    new DriveFolderTask(driveClient,
                                            new DriveFolderTask.FolderCallback() {
                                                @Override
                                                public void onFolderReady(DriveId resourceId) {
                                                    // Uploads start only after the folder id arrives; a
                                                    // null id leaves every recording untouched and stops
                                                    // the service.
                                                    if (resourceId != null) {
                                                        driveId = resourceId;
                                                        uploadToDrive();
                                                    } else {
                                                        stopForegroundService();
                                                    }
                                                }
                                            }).execute();
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {

                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Log.e("connect", "connetfail");
                                // Any connection failure ends the service without uploading.
                                stopForegroundService();
                            }
                        })
                        .setAccountName(accountName)
                        .build();
                driveClient.connect();
            } catch (Exception e) {
                // Errors from building or connecting are only logged, and the service is not
                // stopped here.
                Log.e("connect", "error " + e.getMessage());
            }
        }
    }


    /**
     * The token is read only when an account name is stored. Otherwise accessToken keeps its
     * previous value, which is null on a fresh instance, and the service stops without uploading.
     */
    private void loadDropboxToken() {
        if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {
            // The token comes from the private "dropboxintegration" preferences under
            // "access-token", and is null when that key is missing.
            SharedPreferences prefs = getSharedPreferences("dropboxintegration", MODE_PRIVATE);
            accessToken = prefs.getString("access-token", null);
        }
        if (accessToken != null)
            uploadToDropbox();
        else
            stopForegroundService();
    }

    /**
     * Queues one DropboxUploadTask per record not yet marked "1". With data protection on, the
     * uploaded file is the recording path plus ".acr", so "/rec/a.mp3" becomes "/rec/a.mp3.acr".
     * The File is built for every record, including ones that are skipped.
     */
    private void uploadToDropbox() {
        for (int i = 0; i < recordings.size(); i++) {
            File f;
            if (settings.isDataProtection())
                f = new File(recordings.get(i).getFilePath() + ".acr");
            else
                f = new File(recordings.get(i).getFilePath());

            if (!recordings.get(i).getDriveStatus().equalsIgnoreCase("1")) {
                // The loop index is copied into a final local so the callback marks the record it
                // was queued for.
                final int index = i;
                new DropboxUploadTask(AppUtils.createDropboxClient(accessToken),
                        getApplicationContext(),
                        false,
                        f,
                        new DropboxUploadTask.DropboxUploadCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // change status on db
                                    database.setRecordInDrive(String.valueOf(recordings.get(index).getId()), 1);
                                }
                                // Runs on failure too. The "Drop Box:" prefix has no "Google" in
                                // it, so later starts stay on Dropbox.
                                settings.setLastSync("Drop Box:" + AppUtils.formatDate(System.currentTimeMillis()));
                            }
                        }).execute();
            }

        }
        // Reached right after queuing, so the service ends while the tasks may still be running.
        stopForegroundService();
    }

    // upload call recording to google drive
    private void uploadToDrive() {
        // An empty encoded id skips every upload, and the service is stopped below.
        if (!AppUtils.isNullOrEmpty(driveId.encodeToString())) {
            for (int i = 0; i < recordings.size(); i++) {
                File f;
                if (settings.isDataProtection())
                    f = new File(recordings.get(i).getFilePath() + ".acr");
                else
                    f = new File(recordings.get(i).getFilePath());
                if (!recordings.get(i).getDriveStatus().equalsIgnoreCase("1")) {
                    final int index = i;
                    new DriveUploadTask(driveClient,
                            getApplicationContext(),
                            driveId,
                            f,
                            false,
                            new DriveUploadTask.DriveUploadCallback() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onComplete(boolean isSuccess) {
                                    // Only a successful upload marks the record as 1; a failed one
                                    // stays eligible for the next run.
                                    if (isSuccess) {
                                        // change status on db
                                        database.setRecordInDrive(String.valueOf(recordings.get(index).getId()), 1);
                                    }

                                }
                            }).execute();
                }
            }
        }
        stopForegroundService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unknown action does nothing. The base class's default
        // restart mode is always returned.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    settings = AppPreferences.getInstance(this);
                    database = new CallRecordDatabase(this);
                    recordings = database.getAllRecords();
                    // Both the account name and the last-sync text must be present. The last-sync
                    // text doubles as the provider choice: "Google Drive" goes to Drive, while
                    // "Drop Box:…" goes to Dropbox.
                    if (!AppUtils.isNullOrEmpty(settings.getAccountName()) &&
                            !AppUtils.isNullOrEmpty(settings.getLastSync())) {
                        startForegroundNotification();
                        if (settings.getLastSync().contains("Google"))
                            connectDrive();
                        else
                            loadDropboxToken();
                    } else {
                        stopForegroundService();
                    }
                    break;
                // The stop action ends the service even if upload tasks are still queued.
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopForegroundService();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
