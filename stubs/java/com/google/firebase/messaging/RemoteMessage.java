package com.google.firebase.messaging;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's push message, which is not part of this project: its
 * sender, data and optional notification. {@link #toIntent} makes the intent with which the push
 * service hands it to the app's FirebaseMessagingService.
 */
public class RemoteMessage implements Serializable {
    static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    static final String EXTRA = "com.google.firebase.messaging.RemoteMessage";

    private final String from;
    private final HashMap<String, String> data;
    private final Notification notification;

    /** A data message when title and body are both null, else one with a notification. */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        this.from = from;
        this.data = new HashMap<>(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Intent toIntent() {
        return new Intent(ACTION).putExtra(EXTRA, this);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification implements Serializable {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
