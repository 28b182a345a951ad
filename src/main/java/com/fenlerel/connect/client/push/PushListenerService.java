/*
 * Receives Firebase Cloud Messaging callbacks. For each incoming message, the sender, notification
 * body and data map are written to LogSink and, when debug logging is on, also to Debug2. The
 * message is then handed to the application component, and new registration tokens are forwarded
 * the same way.
 */
package com.fenlerel.connect.client.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.context.BaseApplication;

import app.logs.LogSink;

import app.logs.Debug2;

public class PushListenerService extends FirebaseMessagingService {

    public PushListenerService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        LogSink.INSTANCE.log("PushListenerService", "Message from: " + message.getFrom());
        // The setting is read once per message, so all debug lines for one message agree.
        boolean log = BaseApplication.getInstance().getSettings().isDebugLoggingEnabled();

        if (log) {
            Debug2.logEvent("PushListenerService received message: from " + message.getFrom());
        }

        // Only notification messages carry this part; data-only messages skip the body logging.
        if (message.getNotification() != null) {
            String body = message.getNotification().getBody();
            if (log) {
                Debug2.logEvent("PushListenerService received Message: Notification Body: " + body);
            }

            LogSink.INSTANCE.log("PushListenerService", "Message Notification Body: " + body);
        }

        LogSink.INSTANCE.log("PushListenerService", "Message Notification Data: " + message.getData());

        if (log) {
            Debug2.logEvent("PushListenerService received Message: Message Notification Data: " + message.getData());
        }

        BaseApplication.getComponent().onMessageReceived(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token reaches the component after the superclass callback has run.
        BaseApplication.getComponent().onNewToken(token);
    }

}
