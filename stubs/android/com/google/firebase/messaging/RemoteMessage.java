/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage),
 * not served here (Google Play services are not available). A push: its sender, its data
 * payload and an optional notification part. The public constructors let whoever delivers a push
 * (a test, taking the pushes the stub server kept) build one.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only push (no notification part). A null data map is taken as empty. */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = null;
    }

    /** A push with a data payload and a notification part with the given body. */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; never null. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only push. */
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
