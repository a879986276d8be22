/*
 * Keeps an ongoing call's notice in the foreground while a call runs. start stores the call id in
 * activeCallId and launches the service with callId, name and video extras. onStartCommand reads
 * those extras back and calls startForeground with the notice from buildNotification: a tap
 * reopens MainActivity, and the notice's action sends the hang-up intent. onDestroy clears
 * activeCallId again.
 */
package com.welvirel.arabchat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.media.CallNotifications;
import app.media.LocaleUtils;

/**
 * Foreground service for the ongoing call: a notice on "calls_ongoing_v1" whose tap opens the
 * call (call.OPEN) and whose action hangs up (call.HANGUP through CallActionReceiver).
 */
public final class CallService extends Service {
    /** The call the service runs for, or null. */
    public static volatile String activeCallId;

    public static final int NOTIFICATION_ID = 4714;

    public static void start(Context ctx, String callId, String name, boolean video) {
        // Set before the service starts, so activeCallId already holds the id when start returns,
        // before onStartCommand has run.
        activeCallId = callId;
        ctx.startForegroundService(new Intent(ctx, CallService.class)
                .putExtra("callId", callId).putExtra("name", name).putExtra("video", video));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String callId = intent != null ? intent.getStringExtra("callId") : null;
        // A restart with a null intent, or an intent without callId, ends only this start request
        // and never goes foreground.
        if (callId == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification(callId, intent.getStringExtra("name"),
                intent.getBooleanExtra("video", false)));
        return START_NOT_STICKY;
    }

    Notification buildNotification(String callId, String name, boolean video) {
        CallNotifications.createChannels(this);
        Intent open = new Intent(this, MainActivity.class).setAction("com.welvirel.arabchat.call.OPEN")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from this callId. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent, and FLAG_IMMUTABLE keeps receivers from changing it.
        PendingIntent tap = PendingIntent.getActivity(this, CallNotifications.notificationId("open", callId), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent hangUp = CallNotifications.createDeclinePendingIntent(this, "com.welvirel.arabchat.call.HANGUP", callId);
        return CallNotifications.createCallBuilder(this, "calls_ongoing_v1")
                .setContentTitle(name == null || name.isEmpty() ? LocaleUtils.getLocalizedString(this, R.string.ongoing_call) : name)
                .setContentText(LocaleUtils.getLocalizedString(this, video ? R.string.ongoing_video_call : R.string.ongoing_call))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tap)
                .addAction(0, LocaleUtils.getLocalizedString(this, R.string.hang_up), hangUp)
                .build();
    }

    @Override
    public void onDestroy() {
        activeCallId = null;
        super.onDestroy();
    }
}
