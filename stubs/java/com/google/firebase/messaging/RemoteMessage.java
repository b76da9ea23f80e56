/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Messaging (not served in a
 * support-library version): a push message as PushDelivery hands it to the messaging service.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push: the sender, the data payload and, when a title or body was sent, a notification.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /**
     * The data payload; empty, never null, when none was sent.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The notification payload, or null when the push had none.
     */
    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification payload of a push.
     */
    public static class Notification {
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
