// Stand-in for Firebase Cloud Messaging's service (FCM needs Google's servers). Push events reach it as start
// intents: MESSAGING_EVENT with the message's extras (message_type "deleted_messages" for deleted ones) and
// NEW_TOKEN with a "token" extra, which also becomes the push registration (r2.f_2).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** Messages were deleted on the server before delivery. */
    public void onDeletedMessages() {
    }

    /** A message arrived. */
    public void onMessageReceived(C4.E_2 message) {
    }

    /** A new registration token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                r2.f_2.register(this, token);
                onNewToken(token);
            } else if (ACTION_MESSAGE.equals(intent.getAction())) {
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                if ("deleted_messages".equals(extras.getString("message_type"))) onDeletedMessages();
                else onMessageReceived(new C4.E_2(extras));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }
}
