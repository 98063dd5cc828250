/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), not served here
 * (Google Play services are not available). getToken() is this device's push token: a random
 * token made once per process and kept, which the app registers with its backend as device_id.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
