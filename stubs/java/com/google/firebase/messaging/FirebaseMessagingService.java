/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served beside the support library): an intent with a "token" extra reaches onNewToken with it; any other intent reaches onMessageReceived with its extras as the message (see RemoteMessage). Both are handled at once on the calling thread. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        deliver(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Delivers the intent it is bound with; there is no interface to bind to. */
    @Override
    public IBinder onBind(Intent intent) {
        deliver(intent);
        return null;
    }

    private void deliver(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("token")) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
    }
}
