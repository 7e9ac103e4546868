package com.raltavio.callrecord.backup;

import android.os.AsyncTask;

import com.dropbox.core.g;

/**
 * Runs client.b().a() off the UI thread and reports the result or the error to the callback.
 */
public class DropboxAccountTask extends AsyncTask<Void, Void, com.dropbox.core.e.f.d_2> {

    private final com.dropbox.core.e.a_2 client;
    private final DropboxAccountCallback callback;
    private Exception exception;

    public DropboxAccountTask(com.dropbox.core.e.a_2 client, DropboxAccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface DropboxAccountCallback {
        void onAccount(com.dropbox.core.e.f.d_2 result);
        void onError(Exception e);
    }

    @Override
    protected com.dropbox.core.e.f.d_2 doInBackground(Void... params) {
        try {
            return client.b().a();
        } catch (g e) {
            e.printStackTrace();
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(com.dropbox.core.e.f.d_2 account) {
        super.onPostExecute(account);
        // onError can receive null when the call returned null without throwing.
        if (account != null && exception == null) {
            callback.onAccount(account);
        } else{
            callback.onError(exception);
        }
    }
}
