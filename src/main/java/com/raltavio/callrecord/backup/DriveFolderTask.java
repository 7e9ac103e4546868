/*
 * Finds the Drive folder titled ACRCall in the root folder, creates it when none is found, and
 * hands its DriveId to the callback on the UI thread. Every Drive call blocks with await inside
 * doInBackground, so the lookup and any creation happen in order on one worker thread.
 */
package com.raltavio.callrecord.backup;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

public class DriveFolderTask extends AsyncTask<Void, Void, DriveId> {


    private final GoogleApiClient client;
    private final FolderCallback callback;

    public DriveFolderTask(GoogleApiClient client, FolderCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface FolderCallback {
        void onFolderReady(DriveId driveId);
    }

    @Override
    protected DriveId doInBackground(Void... params) {
        try {
            // With a disconnected client nothing is queried and null is returned, so the callback
            // receives null.
            if (client.isConnected()) {
                DriveId rootFolder = Drive.DriveApi.getRootFolder(client).getDriveId();
                Query query = new Query.Builder()
                        .addFilter(Filters.and(Filters.in(SearchableField.PARENTS, rootFolder),
                                Filters.eq(SearchableField.TITLE, "ACRCall"),
                                Filters.eq(SearchableField.TRASHED, false),
                                Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE)
                        )).build();
                DriveApi.MetadataBufferResult result = Drive.DriveApi.query(client, query).await();
                boolean folderExists = false;
                DriveId folderId = null;
                // If the query status is not a success, folderExists stays false and the code goes
                // on to create the folder.
                if (result.getStatus().isSuccess()) {
                    for (Metadata md : result.getMetadataBuffer()) {
                        // The first exact title match wins, and any later duplicates are ignored.
                        if (md.getTitle().equals("ACRCall")) {
                            folderId = md.getDriveId();
                            folderExists=true;
                            break;
                        }
                    }
                }
                if (!folderExists) {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("ACRCall").setMimeType(DriveFolder.MIME_TYPE).build();
                    // Creation needs two calls to succeed, creating the folder and then reading
                    // its metadata; if either fails, folderId stays null.
                    DriveFolder.DriveFolderResult folderResult = Drive.DriveApi.getRootFolder(client).createFolder(client, changeSet).await();
                    DriveFolder driveFolder = null;
                    if (folderResult.getStatus().isSuccess()) {
                        driveFolder = folderResult.getDriveFolder();
                    }
                    if (driveFolder != null) {
                        DriveResource.MetadataResult mdRslt = driveFolder.getMetadata(client).await();
                        if (mdRslt.getStatus().isSuccess()) {
                            folderId = mdRslt.getMetadata().getDriveId();
                        }
                    }
                }
                return folderId;
            }
        } catch (Exception ex) {
            // Any exception, such as one thrown by await, is logged and becomes a null result
            // instead of reaching the UI.
            Log.e("error", "error " + ex.getMessage());
        }
        return null;
    }



    @Override
    protected void onPostExecute(DriveId driveId) {
        super.onPostExecute(driveId);
        // Called even when driveId is null, so the callback must handle a missing folder.
        callback.onFolderReady(driveId);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }




}
