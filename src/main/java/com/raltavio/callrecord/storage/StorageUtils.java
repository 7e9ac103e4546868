/*
 * Resolves the folders the app writes to and builds file names and display sizes for recordings.
 * Every call re-reads the chosen folder from AppPreferences and creates it if absent. A changed
 * setting therefore takes effect on the next call without restarting anything.
 */
package com.raltavio.callrecord.storage;

import android.content.Context;
import android.os.Environment;

import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders. Recordings, their encrypted ".acr" copies and the database.zip backups all
 * live in one folder: the one chosen in the general settings, or ACRCall on external storage.
 */
public class StorageUtils {

    public static File getStorageDir(Context context) {
        String path = AppPreferences.getInstance(context).getFilePath();
        File dir = !AppUtils.isNullOrEmpty(path) ? new File(path)
                : new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "ACRCall");
        // The mkdirs result is ignored, so the File is returned even when the folder couldn't be
        // created.
        dir.mkdirs();
        return dir;
    }

    /**
     * This is the same folder as the plain recordings, so deleteFile looks for name + ".acr"
     * beside the plain file.
     */
    public static File getEncryptedDir(Context context) {
        return getStorageDir(context);
    }

    /**
     * Temporary folder for the plain copies made for playback.
     */
    public static File getDecryptedDir(Context context) {
        File dir = new File(context.getCacheDir(), "decrypted");
        dir.mkdirs();
        return dir;
    }

    public static String getBackupDirectory(Context context) {
        return getStorageDir(context).getAbsolutePath();
    }

    /**
     * A new file for one call, e.g. ACRCall/+919876543210_20240131_142501.mp3, in the format
     * chosen in the general settings.
     */
    public static String getRecordingPath(String phoneNo, Context context) {
        String format = AppPreferences.getInstance(context).getFileFormat();
        String extension = AppUtils.isNullOrEmpty(format) ? "mp3" : format.toLowerCase(Locale.US);
        // Names resolve to the second, and the yyyyMMdd_HHmmss form makes the recordings of one
        // number sort by time.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(getStorageDir(context), phoneNo + "_" + time + "." + extension).getAbsolutePath();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Deletes a recording in each form the app keeps it: the plain file, its ".acr" copy and the
     * plain copy made for playback. True when any of them was deleted.
     */
    public static boolean deleteFile(Context context, String path) {
        if (path == null) return false;
        String name = new File(path).getName();
        // Every delete is attempted: |= and placing the call before || keep later deletes from
        // being skipped once one succeeds.
        boolean deleted = new File(path).delete();
        deleted |= new File(getEncryptedDir(context), name + ".acr").delete();
        return new File(getDecryptedDir(context), name).delete() || deleted;
    }

    /**
     * Human-readable size: 1536 gives "1.5 kB" with si units (1000) and "1.5 KiB" without.
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit that fits. For example, 5,000,000 bytes with si gives a
        // log ratio of about 2.23, so exp is 2, the prefix is 'M' and the result is "5.0 MB".
        // Since bytes >= unit, exp is at least 1, so charAt(exp - 1) stays in range.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
