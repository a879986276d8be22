package service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.PushWake;
import app.util.DispatchRunnable;

import com.welvirel.arabchat.MessagingService;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts MessagingService and hands it push wake-ups and call actions. What the background engine
 * cannot take at once waits in the "arabchat_service" preferences until it asks for it.
 */
public final class ServiceLauncher {
    private static final String PREFS = "arabchat_service";

    private ServiceLauncher() {
    }

    /** Whether the Dart side asked for the background service (push channel startService). */
    public static boolean isWanted(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("wanted", false);
    }

    public static void setWanted(Context ctx, boolean wanted) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("wanted", wanted).apply();
    }

    /** False when the system refuses the foreground start. */
    public static boolean start(Context ctx, String reason) {
        return startService(ctx, reason, null);
    }

    /** Queues the wake in pendingWakes, then starts the service or hands it to the running one. */
    public static void wake(Context ctx, PushWake wake) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("kind", wake.type).put("callId", wake.callId).put("at", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue(ctx, "pendingWakes", entry);
        startService(ctx, "push", wake.type);
    }

    /**
     * Passes a call action to the background engine: straight to its channel when it runs,
     * otherwise queued in pendingCallActions for the engine the start brings up.
     */
    public static void relay(Context ctx, String method, String callId) {
        MessagingService service = MessagingService.instance;
        MethodChannel channel = service != null ? service.backgroundChannel : null;
        if (channel != null) {
            service.handler.post(new DispatchRunnable(channel, method, callId, 10));
            return;
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("method", method).put("callId", callId).put("at", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue(ctx, "pendingCallActions", entry);
        startService(ctx, method, method);
    }

    private static synchronized void queue(Context ctx, String key, JSONObject entry) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray list;
        try {
            list = new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            list = new JSONArray();
        }
        list.put(entry);
        prefs.edit().putString(key, list.toString()).commit();
    }

    private static boolean startService(Context ctx, String reason, String wake) {
        Intent intent = new Intent(ctx, MessagingService.class).putExtra("reason", reason);
        if (wake != null) intent.putExtra("wake", wake);
        try {
            ctx.startForegroundService(intent);
            return true;
        } catch (Exception e) {
            // ForegroundServiceStartNotAllowedException or IllegalStateException from the background.
            Log.w("ArabChatService", "start refused (" + reason + "): " + e);
            return false;
        }
    }
}
