/*
 * Runs one backup of the call-record database as a foreground service. onStartCommand reads the
 * stored account name and last-sync target, then takes one of two paths. One connects to Google
 * Drive, gets a folder id from DriveFolderTask and uploads into it; the other reads a Dropbox
 * token and uploads with it. Both paths build the same encrypted zip through BackupUtils and, on
 * success, record the backup time and set the daily-backup flag. Every path ends in stopService,
 * and the resulting onDestroy disconnects the Drive client if one was built.
 */
package com.raltavio.callrecord.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltavio.callrecord.backup.DriveFolderTask;
import com.raltavio.callrecord.backup.DriveUploadTask;
import com.raltavio.callrecord.backup.DropboxUploadTask;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.raltavio.callrecord.util.BackupUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.File;

public class BackupOnWifiService extends Service {

    /**
     * Dropbox token read from the "dropboxintegration" shared preferences; it stays null until
     * startDropboxBackup finds one.
     */
    private String accessToken;
    private GoogleApiClient driveClient;
    private AppPreferences settings;
    /**
     * Filled in by the folder callback just before uploadToDrive runs; uploadToDrive stops the
     * service when it is still null.
     */
    private DriveId driveId = null;

    /**
     * Started with startForegroundService, so it enters the foreground at once, as the upload
     * services do.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Sync Cloud Storage")
                .setContentText("Backing up your Recordings");
        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            // From Android O on, a notification needs a channel id to be shown.
            builder.setChannelId(AppUtils.createNotificationChannel(this));
        }
        // Notification id 1; stopForeground(true) in stopService removes this notification again.
        startForeground(1, builder.build());
    }

    private void stopService() {
        Log.e("Call ForegroundService", "Foreground service is stopped.");
        // Passing true also removes the notification; stopSelf then ends the service, which leads
        // to onDestroy disconnecting the Drive client.
        stopForeground(true);
        stopSelf();
    }

    private void connectDrive() {

        String accountName = settings.getAccountName();

        // onStartCommand has already checked the account name before calling here, so this guard
        // normally passes.
        if (!AppUtils.isNullOrEmpty(accountName)) {
            try {
                driveClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {

                                // The account name is read again because the connection finishes
                                // asynchronously. Storing "Google Drive" keeps the next run on
                                // this path, since onStartCommand tests for "Google".
                                if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {
                                    settings.setLastSync("Google Drive");
                                    // The folder lookup runs as an asynchronous task. A null id
                                    // ends the service without an upload.
                                    DriveFolderTask folderTask = new DriveFolderTask(driveClient, new DriveFolderTask.FolderCallback() {
                                        @Override
                                        public void onFolderReady(DriveId id) {
                                            if (id != null) {
                                                driveId = id;
                                                uploadToDrive();
                                            } else {
                                                stopService();
                                            }
                                        }
                                    });
                                    folderTask.execute();
                                }

                            }

                            @Override
                            public void onConnectionSuspended(int i) {

                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                // A failed connection ends the service with no backup time
                                // recorded.
                                Log.e("connect", "connectfail");
                                stopService();
                            }
                        })
                        .setAccountName(accountName).build();

                // connect() returns at once; the work continues in onConnected or
                // onConnectionFailed. An exception while building or connecting is only logged.
                driveClient.connect();
            } catch (Exception e) {
                Log.e("connect", "error " + e.getMessage());
            }
        }
    }

    private void startDropboxBackup() {
        // The token is read only when an account name is stored; otherwise accessToken keeps its
        // current value, which is null on a new service instance.
        if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {
            SharedPreferences sharedPreferences = getSharedPreferences("dropboxintegration", MODE_PRIVATE);
            accessToken = sharedPreferences.getString("access-token", null);
        }

        if (accessToken != null) {
            uploadToDropbox();
        } else {
            stopService();
        }


    }

    private void uploadToDropbox() {

        // The zip key is derived from the account name, so a restore needs the same account name
        // to decrypt it.
        File file = BackupUtils.createBackupZip(this, BackupUtils.hashString(settings.getAccountName()));
        DropboxUploadTask uploadTask = new DropboxUploadTask(AppUtils.createDropboxClient(accessToken), getApplicationContext(), true, file, new DropboxUploadTask.DropboxUploadCallback() {
            @Override
            public void onComplete(boolean isComplete) {
                // Only a successful upload records the time and sets the daily-backup flag back to
                // true, which AlarmReceiver cleared before starting this service. A failed upload
                // still stops the service.
                if (isComplete) {
                    settings.setBackupLastSync("Last Backup at :" + AppUtils.formatDate(System.currentTimeMillis()));
                    settings.setDailyBackup(true);
                }
                stopService();
            }
        });
        uploadTask.execute();
    }

    private void uploadToDrive() {
        if (driveId != null) {
            File file = BackupUtils.createBackupZip(this, BackupUtils.hashString(settings.getAccountName()));
            DriveUploadTask uploadTask = new DriveUploadTask(driveClient, getApplicationContext(), driveId, file, true, new DriveUploadTask.DriveUploadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(boolean isComplete) {

                    if (isComplete) {
                        settings.setDailyBackup(true);
                        settings.setBackupLastSync("Last Backup at :" + AppUtils.formatDate(System.currentTimeMillis()));
                    }
                    stopService();
                }
            });

            uploadTask.execute();

        } else {
            stopService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (driveClient != null)
            driveClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action skips every case, so nothing is started.
        if (intent != null && intent.getAction() != null)
            switch (intent.getAction()) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    Log.e("Call ForegroundService", "Foreground service is started.");
                    startForegroundNotification();
                    // settings is assigned here, before connectDrive or startDropboxBackup, which
                    // both read it; those methods depend on this order.
                    settings = AppPreferences.getInstance(this);

                    // Both values must be present. The last-sync text names the cloud used before:
                    // anything containing "Google" takes the Drive path, and any other value takes
                    // the Dropbox path.
                    if (AppUtils.isNullOrEmpty(settings.getAccountName()) || AppUtils.isNullOrEmpty(settings.getLastSync())) {
                        stopService();
                    } else {
                        if (settings.getLastSync().contains("Google")) {
                            connectDrive();
                        } else {
                            startDropboxBackup();
                        }

                    }
                    break;
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopService();
                    Log.e("BackuponWifi", "Foreground service is stopped.");
                    break;

                // ACTION_PLAY also only stops the service.
                case "ACTION_PLAY":
                    stopService();

                    break;
                default:
                    break;
            }
        return super.onStartCommand(intent, flags, startId);

    }
}
