/*
 * Drives PushListenerService directly with RemoteMessage bundles and checks the effects through
 * Robolectric's notification manager shadow and its log. A bundle with the notification marker and
 * a body posts a notification carrying that text, while one holding only data keys posts none. A
 * new token is followed through to a message under the LoginHost log tag.
 */
package com.fenlerel.connect.client.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages: the messaging service hands them to the login service, whose host shows them. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    @Test
    public void aPushMessageIsShownAndADataOnlyOneIsNot() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();

        // as Firebase hands them: the extras of its MESSAGING_EVENT intent
        Bundle data = new Bundle();
        data.putString("from", "sender");
        // Only data keys and no notification marker, so nothing may be posted.
        data.putString("sync", "1");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        Bundle notice = new Bundle();
        notice.putString("from", "sender");
        // In Firebase's bundle form, gcm.n.e set to 1 marks a notification message, and
        // gcm.notification.body is its text.
        notice.putString("gcm.n.e", "1");
        notice.putString("gcm.notification.body", "Your word of the day is here");
        service.onMessageReceived(new RemoteMessage(notice));
        // Index 0 is the only notification, since the data message before it posted none.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your word of the day is here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenReachesTheLoginService() {
        // Only the first entry under LoginHost is checked, so an earlier entry under that tag
        // would fail this test.
        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("token-1");
        // LoginService.onNewToken -> onNotice -> the host's onInfo, which logs it
        assertEquals("push token updated", ShadowLog.getLogsForTag("LoginHost").get(0).msg);
    }
}
