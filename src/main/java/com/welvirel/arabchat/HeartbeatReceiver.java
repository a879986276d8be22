package com.welvirel.arabchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ServiceTask;

import kotlin.jvm.internal.Intrinsics;

import app.util2.ArabChatServiceHelper;

import service.ServiceLauncher;

/**
 * 15-minute alarm tick that restarts the messaging service if it is no longer running.
 */
public final class HeartbeatReceiver extends BroadcastReceiver {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String reason = intent.getStringExtra("reason");
        // Alarms without a reason extra are logged as heartbeat.
        if (reason == null) reason = "heartbeat";
        // Nothing to keep alive unless the service is wanted.
        if (!ServiceLauncher.isWanted(context)) return;
        // Each tick schedules the next one before doing any work, so a failure below still keeps
        // the 15-minute chain alive.
        ArabChatServiceHelper.scheduleExactAlarm(context, 900000L, "heartbeat");
        MessagingService live = MessagingService.instance;
        if (live != null) {
            // 20000 ms is 20 seconds.
            live.acquireWakeLock(20000L);
            android.os.Handler h = live.handler;
            h.post(new ServiceTask(live, 2));
        } else {
            Log.i("ArabChatKeepalive", "service not running at " + reason + ": restarting");
            // If start reports failure, a restart is scheduled instead.
            if (!ServiceLauncher.start(context, reason)) {
                ArabChatServiceHelper.scheduleRestart(context);
            }
        }
        // piggyback the app-update check on the heartbeat
        AppUpdater.checkIfDue(context);
    }
}
