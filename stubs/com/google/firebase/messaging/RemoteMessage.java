// Stand-in for Firebase Messaging's RemoteMessage: a push's data payload and optional notification body.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** notificationBody null means the push carries no notification part. */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null ? new HashMap<>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
