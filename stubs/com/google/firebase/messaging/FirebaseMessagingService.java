// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging, not
// served here). Nothing pushes messages: a message reaches onMessageReceived only when a caller
// hands one in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
