/*
 * Downloads, on a background thread, every non-trashed Drive file in one parent folder whose title
 * contains a given text, saving each into local storage. The callback hears onStart on the UI
 * thread before the work begins and onComplete with the outcome after it ends. The Drive query
 * narrows the candidates. For each match the task fetches the metadata, opens the contents
 * read-only and copies them byte for byte into a file of the same title in StorageUtils' storage
 * directory.
 */
package com.raltavio.callrecord.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltavio.callrecord.storage.StorageUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

@SuppressLint("StaticFieldLeak")
public class DriveDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final GoogleApiClient client;
    private final Context context;
    private final DriveId driveId;
    private final String title;
    private final DriveDownloadCallback callback;


    public DriveDownloadTask(Context context, GoogleApiClient client, DriveId driveId, String title, DriveDownloadCallback callback) {
        this.client = client;
        this.context = context;
        this.driveId = driveId;
        this.title = title;
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when no file matches, when the query or any Drive call throws, or when the
        // last matching file was not written.
        boolean isDownloaded = false;

        try {
            Query query = new Query.Builder()
                    .addFilter(Filters.and(Filters.in(SearchableField.PARENTS, driveId),

                            Filters.contains(SearchableField.TITLE, title),

                            Filters.eq(SearchableField.TRASHED, false))).build();
            // await blocks this worker thread until Drive answers, which is why the whole search
            // runs in doInBackground.
            DriveApi.MetadataBufferResult mdResultSet = Drive.DriveApi.query(client, query).await();
            Iterator<Metadata> mdIterator = mdResultSet.getMetadataBuffer().iterator();
            // the result reflects the last file whose title matches
            boolean lastDownloaded = false;
            while (mdIterator.hasNext()) {
                Metadata metadata = mdIterator.next();
                // The title is checked again on the client side, so only files whose title really
                // contains the text are downloaded. With two matches, where the first is written
                // and the second fails with an IOException, the task reports false.
                if (metadata.getTitle().contains(title)) {
                    lastDownloaded = false;
                    DriveFile driveFile = metadata.getDriveId().asDriveFile();
                    DriveResource.MetadataResult mdRslt = driveFile.getMetadata(client).await();
                    // A file whose metadata cannot be fetched is skipped, and it leaves
                    // lastDownloaded false.
                    if (mdRslt.getStatus().isSuccess()) {
                        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(client,
                                DriveFile.MODE_READ_ONLY, null)

                                .await();
                        DriveContents driveContents = driveContentsResult.getDriveContents();

                        InputStream inputStream = driveContents.getInputStream();

                        try {
                            // A local file with the same title is overwritten, since
                            // FileOutputStream truncates by default.
                            FileOutputStream outputStream = new FileOutputStream(new File(StorageUtils.getStorageDir(context),
                                    metadata.getTitle()));
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            // Copies in 1 KB chunks until read returns zero, or -1 at the end of
                            // the stream.
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            outputStream.close();
                            inputStream.close();

                            lastDownloaded = true;

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            isDownloaded = lastDownloaded;

        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
            ex.printStackTrace();
        }
        return isDownloaded;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // Runs on the UI thread. isSuccess is false for every kind of failure, and the cause is
        // only printed to the log.
        callback.onComplete(isSuccess);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();

    }

    public interface DriveDownloadCallback{
        void onStart();
        void onComplete(boolean isSuccess);
    }


}
