/*
 * Feeds push messages built from key/value pairs to MyFirebaseMessagingService, and a fresh token
 * to MyFirebaseInstanceIDService, under Robolectric, then checks where each one ends up.
 * appProcess sets the app's process importance, which the tests show decides the route: a local
 * "pushNotification" broadcast when in the foreground, a tray notification when cached. listenFor
 * records local broadcasts into received, and tray gives the shadowed NotificationManager whose
 * posted notifications are read back. The checks cover broadcast extras, each notification's
 * title, text and id, the activity its content intent opens, and where a new token is stored.
 */
package ybw.whatsupcricket.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ybw.whatsupcricket.MainActivity;
import ybw.whatsupcricket.PlayGround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per method, so this list starts empty in every test and
     * holds intents in delivery order.
     */
    private final List<Intent> received = new ArrayList<>();

    private void listenFor(String action) {
        // Only broadcasts sent through LocalBroadcastManager reach this receiver, not system-wide
        // ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
    }

    private void appProcess(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = importance;
        process.pkgList = new String[]{"ybw.whatsupcricket"};
        // Replaces the running-process list with this single entry for the app's package, so the
        // importance given here is the only one the service can find.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Arguments are read as key, value pairs: ("title", "Lions", "message", "hi") gives
     * {title=Lions, message=hi}. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key, and a repeated key keeps its later value.
     */
    private static void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before anything reads received or the tray.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager tray() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void inTheForegroundAMessageIsBroadcastAndNotShown() {
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        listenFor("pushNotification");
        // The message's "title" arrives as the broadcast's "group_name" extra, while message,
        // group_id and notification_id keep their keys.
        receive("title", "Lions", "message", "ravi: hi", "group_id", "g1", "notification_id", "42", "activity", "group_message");
        assertEquals(1, received.size());
        Intent push = received.get(0);
        assertEquals("Lions", push.getStringExtra("group_name"));
        assertEquals("ravi: hi", push.getStringExtra("message"));
        assertEquals("g1", push.getStringExtra("group_id"));
        assertEquals("42", push.getStringExtra("notification_id"));
        // In the foreground the message is only broadcast; nothing is posted to the tray.
        assertTrue(shadowOf(tray()).getAllNotifications().isEmpty());
    }

    @Test
    public void inTheBackgroundAMessageGoesToTheTrayAndOpensTheGroupOrHome() {
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        listenFor("pushNotification");
        receive("title", "Lions", "message", "ravi: hi", "group_id", "g1", "notification_id", "42", "activity", "group_message");
        // The string "42" from notification_id becomes the id under which the notification is
        // posted.
        Notification chat = shadowOf(tray()).getNotification(42);
        assertEquals("Lions", shadowOf(chat).getContentTitle().toString());
        assertEquals("ravi: hi", shadowOf(chat).getContentText().toString());
        Intent opens = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(PlayGround.class.getName(), opens.getComponent().getClassName());
        // The group id travels to PlayGround as the "post_key" extra.
        assertEquals("g1", opens.getStringExtra("post_key"));

        // This message has no group_id and a non-numeric notification_id; the test expects it
        // under id 1111, with a content intent that opens MainActivity instead of a group.
        receive("title", "New poll", "message", "Who wins?", "notification_id", "poll_notification_id", "activity", "poll");
        Notification poll = shadowOf(tray()).getNotification(1111);
        assertEquals("New poll", shadowOf(poll).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(poll.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receiver was registered, yet nothing arrived, because in the background messages go
        // only to the tray.
        assertTrue(received.isEmpty());
    }

    @Test
    public void trayMessagesFromTwoGroupsEachOpenTheirOwnGroup() {
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        receive("title", "Lions", "message", "hi", "group_id", "g1", "notification_id", "42", "activity", "group_message");
        receive("title", "Tigers", "message", "yo", "group_id", "g2", "notification_id", "43", "activity", "group_message");
        assertEquals("g1", shadowOf(shadowOf(tray()).getNotification(42).contentIntent).getSavedIntent().getStringExtra("post_key"));
        assertEquals("g2", shadowOf(shadowOf(tray()).getNotification(43).contentIntent).getSavedIntent().getStringExtra("post_key"));
    }

    @Test
    public void aNewTokenIsStoredAsRegIdAndBroadcast() {
        listenFor("registrationComplete");
        String token = FirebaseInstanceId.getInstance().getToken();
        // The service is created by Robolectric, but onNewToken is called directly rather than
        // through a token refresh.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken(token);
        shadowOf(Looper.getMainLooper()).idle();
        // The token is expected in the private preferences file "ah_firebase" under the key
        // "regId".
        assertEquals(token, app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        assertEquals(1, received.size());
        // Besides being saved, the token is broadcast on "registrationComplete" in the "token"
        // extra.
        assertEquals(token, received.get(0).getStringExtra("token"));
    }
}
