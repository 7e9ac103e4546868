/*
 * Turns Firebase Cloud Messaging traffic into local state and notifications. A new token is saved
 * to shared preferences and announced through an in-process local broadcast. For a message, the
 * data map supplies the text, an optional type and two image URLs. Both images are fetched over
 * HTTP, then one notification with a fixed id is posted that opens MainActivity with the text. The
 * type is kept in a field, and while it is 0 each notification is removed 500 ms after it is
 * posted.
 */
package com.raltavio.callrecord.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Overwritten only by messages that carry "type", so the value persists: after a message with
     * type "0", a later message with no type is also removed after 500 ms.
     */
    private int notificationType = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("Notification", "new token received");
        // Stored where the receivers store it, so a token that comes with no screen open is kept.
        getSharedPreferences("ah_firebase", MODE_PRIVATE).edit().putString("regId", token).apply();

        // Only receivers registered through LocalBroadcastManager in this process get this intent,
        // with the token in the "token" extra.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Returns null on any failure. A null link makes the URL constructor throw into the catch, so
     * a message without that key simply shows no image.
     */
    private Bitmap downloadBitmap(String link) {

        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    private String createNotificationChannel() {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        // The id of the channel.
        String channelId = "Notify";
        // The user-visible name of the channel.
        CharSequence channelName = "Notify";
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // The importance from the constructor is replaced before registration, so the channel is
        // created at high importance. Registering the same id again on later messages leaves an
        // existing channel's importance unchanged.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);


        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }


    private void showNotification(final String message, Bitmap bigPicture, Bitmap largeIcon) {

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each message replaces the previous message's notification instead of
        // adding another.
        int notificationId = 211;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_enable_notification_icon)
                .setColor(Color.parseColor("#5878f2"))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture))
                .setAutoCancel(true)
                .setLargeIcon(largeIcon);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("message", message);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap delivers the latest message.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            notificationBuilder.setChannelId(createNotificationChannel());

        }

        final Notification notification = notificationBuilder.build();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }


        // Type 0 messages only flash briefly and are removed again.
        if (notificationType == 0) {
            // Cancels after 500 ms on a separate thread, so the posting thread is not held.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The same fixed id is cancelled, so if a newer message posts within these
                        // 500 ms, the newer notification is the one removed.
                        Thread.sleep(500);
                        if (notificationManager != null) {
                            notificationManager.cancel(notificationId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d("Notification", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Notification", "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("Notification", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


        if (remoteMessage.getData().get("type") != null) {
            // A non-numeric type throws NumberFormatException out of this method, so that message
            // shows nothing.
            notificationType = Integer.parseInt(remoteMessage.getData().get("type"));
        }

        String message = remoteMessage.getData().get("message");
        String imageUrl = remoteMessage.getData().get("image");
        String pictureUrl = remoteMessage.getData().get("picture");

        // Both downloads finish, one after the other, on the calling thread before posting. A
        // missing "message" key leaves the content text null.
        showNotification(message, downloadBitmap(imageUrl), downloadBitmap(pictureUrl));
    }
}
