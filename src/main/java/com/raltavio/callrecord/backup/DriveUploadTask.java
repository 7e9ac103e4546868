/*
 * Uploads one local file into a given Drive folder. It either adds the file as new or, when
 * replace is set, rewrites the contents of an existing file with the same title. doInBackground
 * queries the folder for non-trashed files with that exact title, handles each match, and creates
 * a new file only if none matched. writeContents copies the local bytes into Drive contents and
 * serves both branches. onPostExecute updates the stored size, cloud count and last-sync text in
 * AppPreferences, may delete the local file, and then reports to the callback.
 */
package com.raltavio.callrecord.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class DriveUploadTask extends AsyncTask<Void, Void, Boolean> {

    private final GoogleApiClient client;
    private final DriveId driveId;
    private final File file;
    /**
     * When false, a file that already exists in Drive is left untouched and the task still counts
     * as a success.
     */
    private final boolean replace;
    private final DriveUploadCallback callback;
    private AppPreferences preferences;



    public interface DriveUploadCallback {
        void onStart();
        void onComplete(boolean isSuccess);
    }


    public DriveUploadTask(GoogleApiClient client,Context context, DriveId driveId, File file, boolean replace, DriveUploadCallback callback) {
        this.client = client;
        this.driveId = driveId;
        this.file = file;
        this.callback = callback;
        this.replace = replace;
        preferences = AppPreferences.getInstance(context);
    }

    /**
     * Fills the given contents with the file's bytes and returns them, or asks Drive for new
     * contents when contents is null. Returns null when file is null, when new contents cannot be
     * created, or when copying throws.
     */
    private DriveContents writeContents(DriveContents contents, File file) {
        if (file == null) {
            return null;
        }
        if (contents == null) {
            DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(client).await();
            if (result.getStatus().isSuccess())
                contents = result.getDriveContents();
            else
                contents = null;
        }

        if (contents == null) {
            return null;
        }

        try {
            OutputStream stream = contents.getOutputStream();
            if (stream != null) {
                try {
                    InputStream in = new FileInputStream(file);
                    byte[] buf = new byte[4096];
                    int c;
                    // Copies in 4 KB chunks and flushes after each write, until read returns zero
                    // or -1.
                    while ((c = in.read(buf, 0, buf.length)) > 0) {
                        stream.write(buf, 0, c);
                        stream.flush();
                    }
                } finally {
                    stream.close();
                }
            }
            return contents;
        } catch (Exception ignore) {
            return null;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isUploaded = false;
        if (client.isConnected()) {
            try {
                Query query = new Query.Builder()
                        .addFilter(Filters.and(Filters.in(SearchableField.PARENTS, driveId),
                                Filters.eq(SearchableField.TITLE, file.getName()),
                                Filters.eq(SearchableField.TRASHED, false)
                        )).build();
                DriveApi.MetadataBufferResult result = Drive.DriveApi.query(client, query).await();

                boolean fileExists = false;
                Iterator<Metadata> resultBufferIterator = result.getMetadataBuffer().iterator();
                while (resultBufferIterator.hasNext()) {
                    Metadata metadata = resultBufferIterator.next();

                    // Each exact match sets the result. With replace set, the result starts false
                    // and becomes true only if the commit succeeds, so with several matches the
                    // last one decides.
                    if (metadata.getTitle().equals(file.getName())) {
                        isUploaded = !replace;
                        if (replace) {

                            // The metadata is updated first, and the new bytes are written and
                            // committed only when that update succeeds.
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("audio/mpeg").build();
                            DriveFile driveFile = metadata.getDriveId().asDriveFile();
                            DriveResource.MetadataResult mdRsltNew = driveFile.updateMetadata(client, changeSet).await();
                            if (mdRsltNew.getStatus().isSuccess()) {
                                DriveFile originalFile = metadata.getDriveId().asDriveFile();
                                DriveApi.DriveContentsResult driveContentsResult = originalFile.open(client,
                                        DriveFile.MODE_WRITE_ONLY, null).await();
                                if (driveContentsResult.getStatus().isSuccess()) {
                                    DriveContents driveContents = driveContentsResult.getDriveContents();
                                    driveContents = writeContents(driveContents, file);
                                    com.google.android.gms.common.api.Status status = driveContents.commit(client, changeSet).await();
                                    isUploaded = status.isSuccess();
                                }
                            }
                        }
                        // Set for any match, with or without replace, so the create branch below
                        // is skipped.
                        fileExists = true;
                    }
                }

                DriveFolder driveFolder = driveId.asDriveFolder();
                DriveFile driveFile = null;
                if (!fileExists) {
                    // Passing null asks writeContents for fresh contents, since this is a new
                    // file. Without them nothing is uploaded.
                    DriveContents driveContents = writeContents(null, file);
                    if (driveContents == null)
                        return false;
                    // Creates the new file in the target folder together with its contents in one
                    // call.
                    MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("application/zip").build();
                    DriveFolder.DriveFileResult fileResult = driveFolder.createFile(client, metadataChangeSet, driveContents).await();
                    if (fileResult.getStatus().isSuccess()) {
                        driveFile = fileResult.getDriveFile();
                    }
                    if (driveFile != null) {
                        DriveResource.MetadataResult mdRslt = driveFile.getMetadata(client).await();
                        if (mdRslt.getStatus().isSuccess()) {
                            // For a new file, success means Drive created it and its metadata can
                            // be read back with a DriveId.
                            if (mdRslt.getMetadata().getDriveId() != null) {
                                isUploaded = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception leaves isUploaded at whatever the loop had already set, so an
                // earlier match may have made it true.
                e.printStackTrace();
            }
        }


        return isUploaded;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only a successful upload changes the preferences; a failed one just reaches the
        // callback.
        if (result) {
            // Totals and deletion apply only when replace is false; a replace only updates the
            // last-sync text.
            if (!replace) {

                // The size is read before the possible delete because length() returns 0 for a
                // missing file. For a 2048-byte file and a stored total of 10000, the total
                // becomes 12048 and the cloud count rises by one.
                long fileSize = file.length();
                if (preferences.isDelete() && file.exists()) {
                    file.delete();
                }
                Log.e("fsize", file.length() + " ");
                preferences.setTotalSize(preferences.getTotalSize() + fileSize);
                preferences.setCloudCount(preferences.getCloudCount() + 1);
            }
            preferences.setLastSync("Google Drive:" + AppUtils.formatDate(System.currentTimeMillis()));
        }
        callback.onComplete(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
