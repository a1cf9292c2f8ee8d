/*
 * Turns each incoming FCM data message into a local notification, unless a `buildmax` field
 * excludes this app build. Title and text are picked from language-suffixed data keys with an
 * English fallback. Tapping the notification opens a news page built from the device language and
 * `newsid`. Each message is posted under a random id inside a shared group, together with a group
 * summary that always reuses the same tag and id.
 */
package com.ag44.zapette2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String NOTIF_ZAPETTE_GROUP = "group_notif_chat";

    public static final String NOTIF_ZAPETTE_CHAN_ID = "Messages";

    /**
     * Builds the key from the device language, e.g. "title" with "fr" gives "title_fr". If that
     * key is absent it tries "title_en", and if both are missing it returns "Error".
     */
    public String getFCMFieldWithGoodLanguage(String field, RemoteMessage remoteMessage)
    {
        String lang=getResources().getConfiguration().locale.getLanguage();
        String fieldLang=field+"_"+lang;
        String fieldLangEn=field+"_en";
        if (remoteMessage.getData().containsKey(fieldLang))
        {
            return remoteMessage.getData().get(fieldLang);
        }
        if (remoteMessage.getData().containsKey(fieldLangEn))
        {
            return remoteMessage.getData().get(fieldLangEn);
        }
        return "Error";
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String lang=getResources().getConfiguration().locale.getLanguage();

        Database.err("FCM","MyFirebaseMessagingService:onMessageReceived");
        Database.log("FCM",remoteMessage.toString());

        String from=remoteMessage.getFrom();
        String subscription="";
        if (remoteMessage.getData().containsKey("subscription")) subscription=remoteMessage.getData().get("subscription");

        try {
            // A message is dropped when `buildmax` is below 28, e.g. 27 drops it and 28 shows it.
            // A non-numeric value is caught and ignored, so the message is still shown.
            if (remoteMessage.getData().containsKey("buildmax")) {
                int maxbuild = Integer.parseInt(remoteMessage.getData().get("buildmax"));
                if (28 > maxbuild) {
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }

        int newsId=-1;
        try {
            // A missing or unparsable `newsid` leaves -1 in the link.
            if (remoteMessage.getData().containsKey("newsid"))  newsId=Integer.parseInt(remoteMessage.getData().get("newsid"));
        }
        catch (Exception e)
        {
            newsId=-1;
        }
        Database.log("FCM","NEWSID="+newsId);

        {
            Database.log("FCM", "From: " + from + " " + remoteMessage.getData().get("message_en") + ", sub:" + subscription);


            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://remote-news.example/"+lang+"/news/"+newsId));
            // Request code 0 with no update flag. FLAG_IMMUTABLE prevents the intent from being
            // modified after creation.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

            Random random = new Random();
            // A random id in 0–59999 makes each message a separate notification instead of
            // replacing the previous one.
            int notifId = random.nextInt(60 * 1000);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.outWidth = 320;
            options.outHeight = 240;
            BitmapFactory.decodeResource(this.getApplicationContext().getResources(),
                    R.mipmap.ic_launcher, options);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The notification goes to the "Messages" channel. The large icon is a resource scaled
            // to 128×128, and the message text is used both as the short text and as the expanded
            // text.
            Notification notif = new NotificationCompat.Builder(this, NOTIF_ZAPETTE_CHAN_ID)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.pref_general), 128, 128, false))
                    .setContentTitle(getFCMFieldWithGoodLanguage("title", remoteMessage))
                    .setContentText(getFCMFieldWithGoodLanguage("message", remoteMessage))
                    .setAutoCancel(true)
                    .setGroup(NOTIF_ZAPETTE_GROUP)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getFCMFieldWithGoodLanguage("message", remoteMessage)))
                    .setSound(soundUri)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(notifId, notif);

            Notification notifSummary = new NotificationCompat.Builder(this, NOTIF_ZAPETTE_CHAN_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setGroup(NOTIF_ZAPETTE_GROUP)
                    .setGroupSummary(true).setAutoCancel(true)
                    .build();

            // The summary uses the app name as tag and id 1, so every message replaces the one
            // summary that bundles the group.
            notificationManager.notify(getString(R.string.app_name), 1, notifSummary);
        }
    }
}
