/*
 * Shared setup for the backup and cloud tests. setUp makes AsyncTasks run inline and provides a
 * mobile network, and dropbox installs the network stubs and creates the stub account. record,
 * find and name create recordings and read them back through CallRecordDatabase. The record id
 * returned by record is the key that find and name take.
 */
package com.raltavio.callrecord.backup;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import stubs.dropbox.DropboxServer;

import static org.robolectric.Shadows.shadowOf;

/** The host side of the backup and cloud tests: a network, the Dropbox account, saved recordings. */
public class CloudHost {

    /**
     * The token that the Dropbox stub accepts and that dropbox stores when linking; the email is
     * the account's address.
     */
    public static final String TOKEN = "dropbox-token-1";
    public static final String EMAIL = "user@example.com";

    /** Fresh preferences, a validated mobile network; AsyncTasks run at once, their results wait for idle(). */
    public static Application setUp() throws Exception {
        // Background work runs on the calling thread, while results posted to the main looper wait
        // until idle() runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        TestHost.network(app, ConnectivityManager.TYPE_MOBILE);
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Dropbox replacement in dir with one account; with storeToken, the app is linked to it. */
    public static DropboxServer dropbox(Context context, File dir, boolean storeToken) throws Exception {
        TestHost.installNetwork(dir);
        if (storeToken) {
            // A token stored under access-token in the dropboxintegration preferences is what
            // makes the app count as linked.
            context.getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE).edit().putString("access-token", TOKEN).apply();
        }
        return DropboxServer.create(dir, TOKEN, EMAIL, "Test User");
    }

    /** A saved recording with its .acr copy, not yet uploaded; returns its id. */
    public static String record(Context context, String number) throws Exception {
        String path = StorageUtils.getRecordingPath(number, context);
        // The recording holds the number's bytes and its .acr copy holds three fixed bytes, so the
        // two files can be told apart.
        Files.write(new File(path).toPath(), number.getBytes());
        Files.write(new File(path + ".acr").toPath(), new byte[]{1, 2, 3});
        // Inserted with 0 as the last argument; the id that insertRecord returns is the one find
        // compares.
        return new CallRecordDatabase(context).insertRecord(context, path, number, 0);
    }

    /** The record as the database holds it now, or null. */
    public static CallRecord find(Context context, String id) {
        // Scans all records and compares ids as strings, since getId's value goes through
        // String.valueOf.
        for (CallRecord record : new CallRecordDatabase(context).getAllRecords()) {
            if (String.valueOf(record.getId()).equals(id)) return record;
        }
        return null;
    }

    public static String name(Context context, String id) {
        // Takes the file name from the path the database holds now.
        return new File(find(context, id).getFilePath()).getName();
    }
}
