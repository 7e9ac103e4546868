/* Stand-in for Firebase Cloud Messaging's RemoteMessage (not served beside the support library): a pushed message built from the extras of the intent that delivered it: the sender under "from", the data under "data" (a map of strings) and the notification's body under "notification". */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getData() {
        // Firebase's RemoteMessage builds the data map from the bundle's other string extras; this
        // stub reads one serializable map under "data" instead.
        Map<String, String> data = (Map<String, String>) extras.getSerializable("data");
        return data != null ? data : new HashMap<String, String>();
    }

    /** The notification part, present when the extras carry "notification". */
    public Notification getNotification() {
        String body = extras.getString("notification");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {

        private final String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
