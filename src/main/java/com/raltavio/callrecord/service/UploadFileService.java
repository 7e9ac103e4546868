/*
 * Uploads the recording named in each start command, as a foreground service, to the cloud
 * destination last synced with. A start command with a path and an id shows the upload
 * notification. It then checks the wifi-only setting, the last-sync text and, under wifi-only, the
 * size limit before handing the file to Google Drive or Dropbox. The destination is Drive when the
 * last-sync text contains "Google", and each upload writes that text again, so later uploads keep
 * going to the same service. The completion and failure callbacks, and the early exits of
 * onStartCommand, stop with their own command's start id, so the service ends only once the newest
 * command is done.
 */
package com.raltavio.callrecord.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltavio.callrecord.activity.GoogleDriveActivity;
import com.raltavio.callrecord.backup.DriveFolderTask;
import com.raltavio.callrecord.backup.DriveUploadTask;
import com.raltavio.callrecord.backup.DropboxUploadTask;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.File;

public class UploadFileService extends Service {

    /**
     * Read from preferences only when an account name is set; otherwise the token from an earlier
     * call, or null, stays in place.
     */
    private String dropboxToken;
    private AppPreferences settings;
    private CallRecordDatabase callStore;
    /**
     * The record of the latest start command. Each upload is given its own record id and start id,
     * so a new start command before it finishes changes neither the record it marks nor when the
     * service stops.
     */
    private String recordId;
    private File recordFile;
    private GoogleApiClient driveClient;
    /**
     * Starts null and keeps the last non-null folder from DriveFolderTask across uploads within
     * this service instance.
     */
    private DriveId driveFolderId = null;


    /**
     * recordFile must be set first, since its name is the content text. startForeground with the
     * fixed id 1 replaces the notification on each start command, so it shows the newest file.
     */
    private void showUploadNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTimeoutAfter(System.currentTimeMillis())
                .setTicker(null)
                .setSound((Uri) null)
                .setColor(Color.parseColor("#5878f2"))
                .setContentTitle("Sync Cloud Storage")
                .setContentText(recordFile.getName());


        Intent intent = new Intent(this, GoogleDriveActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            notificationBuilder.setChannelId(AppUtils.createNotificationChannel(this));
        }
        Notification notification = notificationBuilder.build();

        startForeground(1, notification);

    }

    /**
     * Connects a GoogleApiClient for the stored account. On connect, it records "Google Drive" as
     * the last sync, resolves the target folder, uploads the file into it, flags the record on
     * success and stops for startId. A connection failure also stops for startId.
     */
    private void uploadToGoogleDrive(final File file, final String id, final int startId) {


        final String accountName = settings.getAccountName();
        if (AppUtils.isNullOrEmpty(accountName))
            return;

        try {

            driveClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                            Log.e("connect", "connect");

                            if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {

                                // Written before the upload, so Drive stays the destination for
                                // later start commands whatever this upload's outcome.
                                settings.setLastSync("Google Drive");

                                new DriveFolderTask(driveClient, new DriveFolderTask.FolderCallback() {
                                    @Override
                                    public void onFolderReady(DriveId folderId) {

                                        // A null folder leaves driveFolderId unchanged, which is
                                        // still null on this instance's first upload.
                                        if (folderId != null) {
                                            driveFolderId = folderId;
                                        }

                                        new DriveUploadTask(driveClient, getApplicationContext(), driveFolderId, file, false, new DriveUploadTask.DriveUploadCallback() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onComplete(boolean success) {
                                                if (success)
                                                    callStore.setRecordInDrive(id, 1);

                                                // Stops with this upload's own startId whether or
                                                // not the upload succeeded.
                                                stopUploadService(startId);
                                            }
                                        }).execute();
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

                            Log.e("connect", "connectfail");
                            stopUploadService(startId);

                        }
                    })
                    .setAccountName(accountName)
                    .build();
            driveClient.connect();
        } catch (Exception e) {
            Log.e("connect", "error " + e.getMessage());

        }


    }

    /**
     * Stops only when startId is the latest start command, so an upload queued after this one keeps
     * the service and its notification until it ends too.
     */
    private void stopUploadService(int startId) {

        if (stopSelfResult(startId)) {
            Log.e("UploadFileService", "Foreground service is stopped.");
            // Passing true also removes the upload notification.
            stopForeground(true);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }


    /**
     * On completion, the last-sync text becomes "Drop Box:" plus the formatted time whether or not
     * the upload succeeded. That text does not contain "Google", so Dropbox stays the destination.
     */
    private void uploadToDropbox(File file, final String id, final int startId) {

        if (!AppUtils.isNullOrEmpty(settings.getAccountName())) {
            dropboxToken = getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE).getString("access-token", null);
        }
        // With no token, this start command ends at once without uploading.
        if (dropboxToken == null) {
            stopUploadService(startId);
            return;
        }
        new DropboxUploadTask(AppUtils.createDropboxClient(this.dropboxToken),
                getApplicationContext(), false, file, new DropboxUploadTask.DropboxUploadCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success)
                    callStore.setRecordInDrive(id, 1);

                settings.setLastSync("Drop Box:" + AppUtils.formatDate(System.currentTimeMillis()));
                stopUploadService(startId);
            }
        }).execute();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    Log.e("UploadFileService", "Foreground service is started.");
                    settings = AppPreferences.getInstance(this);
                    callStore = new CallRecordDatabase(this);
                    // Both extras are needed; without them this start command only stops for its
                    // id.
                    if (intent.hasExtra("path") && intent.hasExtra("id")) {
                        String recordingPath = intent.getStringExtra("path");
                        recordId = intent.getStringExtra("id");
                        recordFile = new File(recordingPath);
                        // Called before any check can stop the service, so a start made through
                        // startForegroundService always reaches startForeground.
                        showUploadNotification();

                        if (settings.isWifiOnly()) {
                            // Under wifi-only, a network type other than 1 stops without
                            // uploading.
                            if (AppUtils.getNetworkType(getApplicationContext()) != 1) {
                                stopUploadService(startId);
                                return super.onStartCommand(intent, flags, startId);
                            }
                            // An empty last-sync text means no destination has been chosen yet, so
                            // nothing is uploaded.
                            if (AppUtils.isNullOrEmpty(settings.getLastSync())) {
                                stopUploadService(startId);
                                return super.onStartCommand(intent, flags, startId);
                            }

                            // Under wifi-only, users who are neither purchased nor on trial are
                            // held to a total size of 25000000. At 25000001 this start command
                            // stops without uploading; at 25000000 it uploads.
                            if (settings.getLastSync().contains("Google")) {
                                if (!settings.isPurchased() && !settings.isTrail() && settings.getTotalSize() > 25000000) {
                                    stopUploadService(startId);
                                } else {
                                    uploadToGoogleDrive(recordFile, recordId, startId);
                                }
                                return super.onStartCommand(intent, flags, startId);
                            }

                            if (!settings.isPurchased() && !settings.isTrail() && settings.getTotalSize() > 25000000) {
                                stopUploadService(startId);
                                return super.onStartCommand(intent, flags, startId);
                            }

                            uploadToDropbox(recordFile, recordId, startId);

                        } else {
                            // Without wifi-only there is no network type or size check; only the
                            // last-sync text picks the destination.
                            if (AppUtils.isNullOrEmpty(settings.getLastSync())) {
                                stopUploadService(startId);
                                return super.onStartCommand(intent, flags, startId);
                            }

                            if (settings.getLastSync().contains("Google")) {
                                uploadToGoogleDrive(recordFile, recordId, startId);
                            } else {
                                uploadToDropbox(recordFile, recordId, startId);
                            }
                        }
                    } else {
                        stopUploadService(startId);
                    }
                    break;
                // This command's id is the newest at that moment, so the service stops even if
                // earlier uploads are still running.
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopUploadService(startId);
                    break;
            }

        }

        return super.onStartCommand(intent, flags, startId);

    }


}
