package com.fenlerel.connect.client.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: the messaging service hands them to the login service, whose host shows them. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    @Test
    public void aPushMessageIsShownAndADataOnlyOneIsNot() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("sync", "1"), null));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), "Your word of the day is here"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your word of the day is here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
