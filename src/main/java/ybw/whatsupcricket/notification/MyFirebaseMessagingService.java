/*
 * Turns each incoming data message into either an in-app broadcast or a tray notification.
 * onMessageReceived first makes sure the notification channel exists on Android 8 and later, then
 * asks NotificationUtils whether the app is in the background. In the foreground it rebroadcasts
 * the title, message, group id and notification id locally as pushNotification. In the background
 * it picks a notification id, builds a tap target for the proper activity and posts the
 * notification. The notificationID field carries that id to both the PendingIntent request code
 * and the notify call.
 */
package ybw.whatsupcricket.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;
import java.util.Random;

import ybw.whatsupcricket.MainActivity;
import ybw.whatsupcricket.PlayGround;
import ybw.whatsupcricket.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared by setupChannels and the builder; on Android 8 and later they must match, or
     * notifications would point at a channel that was never created.
     */
    private final String ADMIN_CHANNEL_ID ="admin_channel";
    int notificationID ;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs on every message; creating a channel whose id already exists does not reset the
        // user's settings for it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            setupChannels(mNotificationManager);
        }

        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent("pushNotification");
            // The title field is forwarded as group_name, and any key missing from the data map
            // becomes a null extra.
            pushNotification.putExtra("group_name", remoteMessage.getData().get("title"));
            pushNotification.putExtra("message", remoteMessage.getData().get("message"));
            pushNotification.putExtra("group_id", remoteMessage.getData().get("group_id"));
            pushNotification.putExtra("notification_id", remoteMessage.getData().get("notification_id"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        } else {
            // app is in background, show the notification in notification tray
            if(remoteMessage.getData().get("notification_id")!=null){
                // Every poll uses id 1111, so a new poll notification replaces the previous one in
                // the tray instead of stacking.
                if (Objects.equals(remoteMessage.getData().get("notification_id"), "poll_notification_id")){
                    notificationID = 1111;
                }else {
                    // A numeric id such as "42" becomes 42, so notifications sent with the same id
                    // replace each other; a non-numeric value makes parseInt throw
                    // NumberFormatException.
                    notificationID = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("notification_id")));
                }
            }
            else {
                Random random = new Random();
                // Yields 0 to 2999, which can match a parsed id or 1111 and replace that
                // notification.
                notificationID = random.nextInt(3000);
            }

            String activity = remoteMessage.getData().get("activity");
            String id = remoteMessage.getData().get("group_id");
            Intent resultIntent ;
            // Calling equals on the constant keeps a missing activity from throwing. Only
            // group_message opens PlayGround with the group id as post_key; anything else opens
            // MainActivity.
            if ("group_message".equals(activity)) {
                resultIntent = new Intent(this, PlayGround.class);
                resultIntent.putExtra("post_key",id);
            }
            else resultIntent = new Intent(this, MainActivity.class);

            // The notification id is the request code, so each group's notification keeps its own
            // PendingIntent; UPDATE_CURRENT gives a reused one the newest extras, and ONE_SHOT lets
            // it fire only once.
            PendingIntent resultPendingIntent=PendingIntent.getActivity(this,notificationID,resultIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.noti_icon_100_colored);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mbuilder = new NotificationCompat.Builder(this,ADMIN_CHANNEL_ID)
                    .setSmallIcon(R.drawable.noti_icon_100)
                    .setLargeIcon(bitmap)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.red))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setSound(defaultSoundUri)
                    .setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mbuilder.setColor(getResources().getColor(R.color.red));
            }

         // Posting under an id that is already shown replaces that notification instead of adding
         // another.
         mNotificationManager.notify(notificationID, mbuilder.build());

        }
    }

    private void handleNotification(String message) {
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
            notificationUtils.playNotificationSound();
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(NotificationManager notificationManager){
         CharSequence adminChannelName ="New notification";
         String adminChannelDescription = "Device to device notification";

        NotificationChannel adminChannel;
        // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up,
        // and the channel also enables red lights and vibration.
        adminChannel =new NotificationChannel(ADMIN_CHANNEL_ID,adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager!=null){
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

}
