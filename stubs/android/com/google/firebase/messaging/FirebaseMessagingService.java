/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), not served here
 * (Google Play services are not available). Nothing delivers pushes by itself: whoever has one
 * (a test, taking the pushes the stub server kept) builds a RemoteMessage and calls
 * onMessageReceived on the subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each push delivered to this device; the default does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
