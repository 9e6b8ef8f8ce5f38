/*
 * When Firebase messaging issues a new registration token, onNewToken subscribes this device to
 * the group_message and polls topics. It then saves the token, calls sendRegistrationToServer, and
 * announces the token locally with a registrationComplete broadcast. The token is stored in the
 * private ah_firebase preferences under regId.
 */
package ybw.whatsupcricket.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String refreshtoken){
        FirebaseMessaging.getInstance().subscribeToTopic("group_message");
        FirebaseMessaging.getInstance().subscribeToTopic("polls");
        storeRegIdInPref(refreshtoken);
        sendRegistrationToServer(refreshtoken);


        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshtoken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

    private void sendRegistrationToServer(final String token) {

        Log.e(TAG, "sendRegistrationToServer");

    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit writes synchronously, so the token is already saved when the later broadcast
        // reaches receivers; its boolean result is ignored.
        editor.commit();
    }
}
