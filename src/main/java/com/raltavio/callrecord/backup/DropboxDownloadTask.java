/*
 * Downloads one Dropbox file, named by a path relative to the Dropbox root, into the app's storage
 * directory, and reports the local File or the error to a listener. doInBackground resolves the
 * path to file metadata, streams that revision to disk and asks the media scanner to index it.
 * onPostExecute then picks the listener method based on the exception field.
 */
package com.raltavio.callrecord.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.raltavio.callrecord.storage.StorageUtils;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("StaticFieldLeak")
public class DropboxDownloadTask extends AsyncTask<FileMetadata, Void, File> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final DownloadListener listener;
    private final Context  context;
    private final String path;
    private Exception exception;

    public interface DownloadListener {
        void onSuccess(File downloadedFile);

        void onError(Exception e);
    }


    public DropboxDownloadTask(Context context, com.dropbox.core.v2.DbxClientV2 client, String path, DownloadListener listener) {
        this.context = context;
        this.client = client;
        this.path = path;
        this.listener = listener;

    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        try {

            // A leading slash is added, so path is given without one; for example, a/b becomes
            // /a/b.
            FileMetadata fileMetadata = (FileMetadata) client.files().getMetadata("/"+path);
            Log.e("path", fileMetadata.getPathLower());

            File file = new File(StorageUtils.getStorageDir(context), fileMetadata.getName());
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Downloading the revision named in the metadata fetches exactly the version just
                // looked up, and an existing local file with that name is overwritten.
                client.files().download(fileMetadata.getPathLower(), fileMetadata.getRev()).download(outputStream);
            }
            // The scan broadcast lets media apps see the new file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(mediaScanIntent);
            return file;

        } catch (DbxException | IOException e) {
            this.exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (exception != null) {
            listener.onError(exception);
        } else{
            listener.onSuccess(file);
        }

    }
}
