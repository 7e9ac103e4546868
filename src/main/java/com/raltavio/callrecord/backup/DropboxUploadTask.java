/*
 * Uploads one local file to the Dropbox root on a background thread. Then, on the UI thread, it
 * shows an optional notification, updates the stored totals and last-sync text, may delete the
 * local copy, and reports the outcome to the callback.
 */
package com.raltavio.callrecord.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@SuppressLint("StaticFieldLeak")
public class DropboxUploadTask extends AsyncTask<Void, Void, Boolean> {

    private final DbxClientV2 client;
    private final DropboxUploadCallback callback;
    private final File file;
    private final boolean keepLocal;
    private AppPreferences preferences;
    private Context context;

    public DropboxUploadTask(DbxClientV2 client, Context context,
                             boolean keepLocal,
                             File file,
                             DropboxUploadCallback callback) {
        this.context = context;
        this.client = client;
        this.file = file;
        this.callback = callback;
        this.keepLocal = keepLocal;
        preferences = AppPreferences.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // OVERWRITE replaces any Dropbox file with the same name in the root folder instead of
            // failing or renaming.
            client.files().uploadBuilder("/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            Log.e("Upload Status", "Success");

            return true;
        } catch (DbxException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Both Dropbox and I/O failures end here and are reported only as false.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);

        if(preferences.isNotification()) {
            AppUtils.showUploadResult(context, isSuccess);
        }
        // Size, count and deletion are handled only for a successful upload with keepLocal false.
        // The size is read before deleting because length() is 0 afterwards.
        if (isSuccess && !keepLocal) {



            Log.e("fsize",file.length()+" ");
            long fileSize = file.length();
            if (preferences.isDelete() && file.exists()) {
                file.delete();
            }
            preferences.setTotalSize(preferences.getTotalSize()+fileSize);
            preferences.setCloudCount(preferences.getCloudCount()+1);
        }

        // The last-sync text is written after every run, including failed uploads.
        preferences.setLastSync("Drop Box:" + AppUtils.formatDate(System.currentTimeMillis()));

        callback.onComplete(isSuccess);

    }

    public interface DropboxUploadCallback {
        void onComplete(boolean isSuccess);

    }
}
