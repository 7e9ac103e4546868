/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served beside the support library): an intent with action "com.google.firebase.MESSAGING_EVENT" reaches onMessageReceived with its extras as the message, and one with action "com.google.firebase.messaging.NEW_TOKEN" reaches onNewToken with its "token" extra. Both are handled at once on the calling thread. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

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
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
    }
}
