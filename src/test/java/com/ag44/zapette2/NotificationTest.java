/*
 * Starts MainActivity so its "Messages" channel exists, then calls
 * MyFirebaseMessagingService.onMessageReceived directly with a data map. The posted notifications
 * are read through Robolectric's ShadowNotificationManager. The same map is sent twice: first as
 * built, then with only buildmax lowered.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A news push message becomes a notification on the "Messages" channel that MainActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    @Test
    public void pushMessageIsPostedOnTheMessagesChannel() throws Exception
    {
        MainActivity main = AppRun.start();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("Messages"));
        ShadowNotificationManager snm = shadowOf(nm);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title_en", "Nouveautés");
        data.put("message_en", "Version 3.1 is out");
        data.put("newsid", "42");
        data.put("buildmax", "28");
        // "x" is the recipient argument that RemoteMessage.Builder's constructor takes.
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());

        Notification n = null;
        for (Notification o : snm.getAllNotifications())
            if ((o.flags & Notification.FLAG_GROUP_SUMMARY) == 0) n = o;
        assertEquals(2, snm.size()); // the message and its group summary
        assertEquals("Messages", n.getChannelId());
        assertEquals("Nouveautés", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 3.1 is out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap opens a news address built from the "en" suffix of the keys and newsid 42.
        assertEquals("https://remote-news.example/en/news/42", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // A message meant for older builds is dropped.
        data.put("buildmax", "27");
        // Only buildmax changed, from 28 to 27.
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // The count stays at 2, so nothing new was posted.
        assertEquals(2, snm.size());
    }
}
