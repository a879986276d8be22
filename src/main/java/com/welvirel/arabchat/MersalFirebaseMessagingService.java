/*
 * Handles FCM callbacks. onMessageReceived builds, once per message, a string-only data map from
 * the raw bundle and caches it on the message. It reads a wake type and an optional call id from
 * that map, logs delivery lag and priorities from the bundle, and then wakes the service only when
 * push is armed and enabled in "arabchat_push" and f_2.e0 returns non-null. onDeletedMessages
 * sends a plain sync wake through the same gate. onNewToken only logs the new token and posts a
 * runnable to the main looper.
 */
package com.welvirel.arabchat;

import C4.E_2;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.PushWake;
import app.media.StopCueRunnable;

import com.google.firebase.messaging.FirebaseMessagingService;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

import r2.f_2;

import androidx.collection.ArrayMap;

import service.ServiceLauncher;

/**
 * Turns FCM data pushes into wake-ups for the messaging service.
 */
public final class MersalFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onDeletedMessages() {
        // This sends a plain sync wake with no call id, under the same three checks as
        // onMessageReceived.
        if (getSharedPreferences("arabchat_push", Context.MODE_PRIVATE).getBoolean("armed", false)
                && getSharedPreferences("arabchat_push", Context.MODE_PRIVATE).getBoolean("enabled", false)
                && f_2.e0(this) != null)
            ServiceLauncher.wake(this, new PushWake("sync", null));
    }

    @Override
    public void onMessageReceived(E_2 message) {
        // n holds the raw bundle. message.o is filled the first time it is needed and reused after
        // that.
        BaseBundle n = message.n;
        if (message.o == null) {
            ArrayMap<String, String> filtered = new ArrayMap<>(0);
            // Keys starting with "google." or "gcm.", and the keys from, message_type and
            // collapse_key, are dropped, as are values that are not strings. Example: {v:"1",
            // t:"call", id:…, google.sent_time:…} keeps only v, t and id.
            for (String key : n.keySet()) {
                Object value = n.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.")
                            && !key.equals("from")
                            && !key.equals("message_type")
                            && !key.equals("collapse_key")) {
                        filtered.put(key, stringValue);
                    }
                }
            }
            message.o = filtered;
        }
        // The rest of the method reads from a copy, not the cached map.
        Map<String, String> raw = new HashMap<>(message.o);
        // Only version 1 payloads name a wake type; anything else is a plain sync.
        String type = "sync";
        // Examples: v="1" with t="msg" gives "msg". v="2" with t="call", or no v at all, gives
        // "sync". An unknown t under v="1" also stays "sync".
        if (Intrinsics.areEqual(raw.get("v"), "1")) {
            String t = raw.get("t");
            if (Intrinsics.areEqual(t, "call")) {
                type = "call";
            } else if (Intrinsics.areEqual(t, "msg")) {
                type = "msg";
            }
        }
        boolean isCall = type.equals("call");
        // The id is read only for call wakes, so "msg" and "sync" wakes never carry one.
        String callId = isCall ? raw.get("id") : null;
        // Keep the call id only if it has the expected format.
        if (isCall && (callId == null || !PushWake.CALL_ID_PATTERN.matches(callId)))
            callId = null;
        PushWake wake = new PushWake(type, callId);
        // Delivery telemetry: lag since the sender's timestamp and the delivered/original priorities.
        Object sentMs = n.get("google.sent_time");
        long sentEpoch = 0L;
        // The sent time can arrive as a Long or a String. A string that does not parse is logged
        // and leaves 0, and a value of 0 or less makes age -1.
        if (sentMs instanceof Long) sentEpoch = (Long) sentMs;
        else if (sentMs instanceof String) {
            try { sentEpoch = Long.parseLong((String) sentMs); } catch (NumberFormatException e) { Log.w("FirebaseMessaging", "Invalid sent time: " + sentMs); }
        }
        long age = sentEpoch > 0 ? System.currentTimeMillis() - sentEpoch : -1;
        int dp = 0, op = 0;
        String dps = n.getString("google.delivered_priority");
        // The delivered priority is read in this order: delivered_priority, then
        // priority_reduced="1" (which means normal), then the plain google.priority. Codes are 1
        // for high, 2 for normal and 0 for unknown.
        if (dps == null) { if ("1".equals(n.getString("google.priority_reduced"))) dp = 2; else dps = n.getString("google.priority"); }
        // When priority_reduced already set 2, this step is skipped, so dps being null does no
        // harm.
        if (dp != 2) { if ("high".equals(dps)) dp = 1; else if ("normal".equals(dps)) dp = 2; }
        String ops = n.getString("google.original_priority");
        // The original priority falls back to google.priority in the same way. Example: no
        // original_priority and priority "high" gives op=1.
        if (ops == null) ops = n.getString("google.priority");
        if ("high".equals(ops)) op = 1; else if ("normal".equals(ops)) op = 2;
        String opL = op == 1 ? "high" : op == 2 ? "normal" : "unknown";
        String dpL = dp == 1 ? "high" : dp == 2 ? "normal" : "unknown";
        // Example line: "wake-up call (call id) priority=normal/high fcm-lag=1200ms". Only whether
        // an id is present is logged, never the id itself.
        Log.i("ArabChatPush", "wake-up " + wake.type
                + (wake.callId != null ? " (call id)" : "") + " priority=" + dpL
                + "/" + opL + " fcm-lag=" + age + "ms");
        // Only wake the service when push is armed and enabled and a session exists.
        if (getSharedPreferences("arabchat_push", Context.MODE_PRIVATE).getBoolean("armed", false)
                && getSharedPreferences("arabchat_push", Context.MODE_PRIVATE).getBoolean("enabled", false)
                && f_2.e0(this) != null) {
            ServiceLauncher.wake(this, wake);
            return;
        }
        Log.i("ArabChatPush", "wake-up ignored: not signed in or push off");
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Log.i("ArabChatPush", "new FCM token");
        // A fresh main-looper Handler runs the runnable on the main thread, not on the messaging
        // service's own thread.
        new Handler(Looper.getMainLooper()).post(new StopCueRunnable(0));
    }

}
