/*
 * The account, or a caught DbxException, travels from doInBackground to onPostExecute through the
 * return value and the exception field. Exactly one callback method then runs.
 */
package com.raltavio.callrecord.backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

/**
 * Runs client.users().getCurrentAccount() off the UI thread and reports the result or the error to the callback.
 */
public class DropboxAccountTask extends AsyncTask<Void, Void, com.dropbox.core.v2.users.FullAccount> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final DropboxAccountCallback callback;
    /**
     * Written on the worker thread only when getCurrentAccount throws a DbxException, and read
     * afterwards in onPostExecute.
     */
    private Exception exception;

    public DropboxAccountTask(com.dropbox.core.v2.DbxClientV2 client, DropboxAccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface DropboxAccountCallback {
        void onAccount(com.dropbox.core.v2.users.FullAccount result);
        void onError(Exception e);
    }

    @Override
    protected com.dropbox.core.v2.users.FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            e.printStackTrace();
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(com.dropbox.core.v2.users.FullAccount account) {
        super.onPostExecute(account);
        if (account != null && exception == null) {
            callback.onAccount(account);
        } else{
            // Also reached if the call returned null without throwing, in which case onError
            // receives null.
            callback.onError(exception);
        }
    }
}
