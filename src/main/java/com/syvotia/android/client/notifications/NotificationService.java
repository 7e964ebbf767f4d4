/*
 * Decides whether an incoming Firebase data message needs a system notification by first offering
 * it to the running app and then waiting five seconds. onMessageReceived broadcasts the payload
 * inside the app's own package and schedules a runnable on mHandler, stored in mRunnables under
 * the notification id. If a ZYNAPP_FOREGROUND_NOTIFICATION_RECEIVED broadcast for that id arrives
 * before the delay ends, NotificationBroadcastReceiver cancels the runnable. onCreate must run
 * first because it creates the handler and registers the receiver that onDestroy unregisters.
 */
package com.syvotia.android.client.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    NotificationBroadcastReceiver mReceiver;

    Handler mHandler;
    /**
     * Maps each notification id to its pending runnable; a second message with the same id
     * replaces the entry, so only the newer runnable can be cancelled.
     */
    HashMap<Integer, Runnable> mRunnables = new HashMap<>();

    public NotificationService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final Message m = new Message(remoteMessage.getData());

        // Only the app's own receivers get the payload, not any app that listens for the action.
        Intent broadCast = new Intent("ZYNAPP_FOREGROUND_NOTIFICATION").setPackage(getPackageName());
        // Each data entry becomes a string extra, so receivers read the payload under the same
        // keys.
        for (Map.Entry<String, String> entry : m.getData().entrySet()) {
            broadCast.putExtra(entry.getKey(), entry.getValue());
        }
        sendBroadcast(broadCast);

        // waiting 5sec will let us know if the activity is in foreground
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Even after the delay, the notification is shown only if
                // isMessageDisplayedInBackground agrees.
                if (m.isMessageDisplayedInBackground(NotificationService.this)) {
                    m.showNotification(NotificationService.this);
                }
            }
        };
        // The 5000 ms delay gives an in-app receiver time to answer and cancel this runnable.
        mHandler.postDelayed(r, 5000);
        mRunnables.put(m.getNotificationId(), r);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new NotificationBroadcastReceiver();
        registerReceiver(mReceiver, new IntentFilter("ZYNAPP_FOREGROUND_NOTIFICATION_RECEIVED"));
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message m = new Message(intent);
            Runnable r = mRunnables.get(m.getNotificationId());
            mHandler.removeCallbacks(r);
        }
    }
}
