/*
 * Builds and posts the app's call notifications: it registers the call channels, shows a ringing
 * notification for an incoming or outgoing call with answer, open and decline actions, shows a
 * missed-call notice, and cancels a call's notification. showIncomingCall makes a fresh random
 * nonce per call, records it in the shared static nonces map and in a NonceStore, and puts it in
 * the answer and open intents; endCall and showMissedCall clear both records. Ringing and missed
 * notifications for one call share the id stableHash("call:" + callId), so a missed notice
 * replaces the ringing one and endCall cancels whichever is showing. Both show methods post
 * through notifySafely, which retries with a caller-supplied fallback when posting fails with
 * anything other than a SecurityException.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import app.util.NotificationHelper;
import calls.CallStore;
import com.welvirel.arabchat.CallActionReceiver;
import com.welvirel.arabchat.MainActivity;
import com.welvirel.arabchat.R;
import storage.NonceStore;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

public abstract class CallNotifications {
    /**
     * Maps call id to its current nonce and is shared by every CallStore that getCallStore
     * creates; showIncomingCall adds entries, endCall and showMissedCall remove them.
     */
    public static final ConcurrentHashMap<String, String> nonces = new ConcurrentHashMap<>();

    /**
     * Joins type and callId with a colon before hashing, so one call gets a different id per
     * action; for example notificationId("missed", id) hashes "missed:" followed by the id. Used
     * as PendingIntent request codes.
     */
    public static final int notificationId(String type, String callId) {
        return stableHash(type + ":" + callId);
    }

    /**
     * Registers the four call channels; does nothing below API 26 or when the system notification
     * manager is unavailable. Both show methods call it first, and a registration failure is
     * logged rather than thrown, so the caller still tries to post.
     */
    public static final void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) {
                return;
            }
            Uri ringtone = RingtoneManager.getDefaultUri(1);
            AudioAttributes ringAttrs = new AudioAttributes.Builder().setUsage(6).setContentType(4).build();
            NotificationHelper.noOp();
            final NotificationChannel incoming = NotificationHelper.createCallsIncomingChannel(LocaleUtils.getLocalizedString(ctx, R.string.calls_incoming_channel));
            incoming.setSound(ringtone, ringAttrs);
            NotificationHelper.enableVibration(incoming);
            // The pattern alternates off and on durations in milliseconds: no delay, vibrate one
            // second, pause one second.
            incoming.setVibrationPattern(new long[]{0, 1000, 1000});
            NotificationHelper.setLockscreenVisibility(incoming);
            NotificationHelper.hideBadge(incoming);

            NotificationHelper.noOp();
            final NotificationChannel request = NotificationHelper.createCallsRequestChannel(LocaleUtils.getLocalizedString(ctx, R.string.calls_request_channel));
            NotificationHelper.hideBadge(request);

            NotificationHelper.noOp();
            final NotificationChannel ongoing = NotificationHelper.createCallsOngoingChannel(LocaleUtils.getLocalizedString(ctx, R.string.calls_ongoing_channel));
            NotificationHelper.hideBadge(ongoing);

            NotificationHelper.noOp();
            final NotificationChannel missed = NotificationHelper.createCallsMissedChannel(LocaleUtils.getLocalizedString(ctx, R.string.calls_missed_channel));
            // All four channels are registered in one call; only the incoming channel gets the
            // ringtone, vibration and lockscreen settings.
            try {
                nm.createNotificationChannels(ArraysKt.asList(new NotificationChannel[]{incoming, request, ongoing, missed}));
            } catch (Exception e) {
                Log.w("ArabChatCalls", "channels: " + e);
            }
        }
    }

    /**
     * FNV-1a style hash over the UTF-16 chars of key. The running value is kept to 32 bits after
     * each step, then the sign bit is cleared, so the result is always in 0..2147483647 and equal
     * keys always give equal ids, which lets endCall cancel what showIncomingCall posted.
     */
    public static final int stableHash(String key) {
        long hash = 2166136261L;
        for (int i = 0; i < key.length(); i++) {
            // The multiply happens in long arithmetic, so the mask with 4294967295 keeps only the
            // low 32 bits, as 32-bit FNV arithmetic would.
            hash = (hash ^ key.charAt(i)) * 16777619 & 4294967295L;
        }
        return (int) (hash & 2147483647L);
    }

    /**
     * Posts notification under id. A SecurityException is logged and nothing more is tried; any
     * other failure leads to one retry with the notification returned by build, and a failure of
     * that retry is only logged.
     */
    public static final void notifySafely(Context ctx, int id, Notification notification, Function0 build) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(ctx);
        try {
            compat.notify(null, id, notification);
        } catch (SecurityException e) {
            Log.w("ArabChatCalls", "notify refused: " + e);
        } catch (Exception e2) {
            Log.w("ArabChatCalls", "notify failed, plain fallback: " + e2);
            try {
                compat.notify(null, id, (Notification) build.invoke());
            } catch (Exception e3) {
                Log.w("ArabChatCalls", "fallback notify failed: " + e3);
            }
        }
    }

    /**
     * Sets only visibility and the public version. When verificationCall is true, visibility is
     * set to 1 and nothing else; otherwise visibility is 0 and a public version is attached, built
     * on the request channel, whose title and text are both silentTitle.
     */
    public static final void configureCallAudio(NotificationCompat.Builder builder, Context ctx, boolean verificationCall, String silentTitle) {
        if (verificationCall) {
            builder.setVisibility(1);
        } else {
            builder.setVisibility(0);
            NotificationCompat.Builder b = createCallBuilder(ctx, "calls_request_v1");
            b.setContentTitle(silentTitle);
            b.setContentText(silentTitle);
            builder.setPublicVersion(b.build());
        }
    }

    /**
     * Common base for every call notification: the given channel, the call icon and one fixed
     * accent colour.
     */
    public static final NotificationCompat.Builder createCallBuilder(Context ctx, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        builder.setSmallIcon(R.drawable.ic_call);
        builder.setColor(-14787585);
        return builder;
    }

    /**
     * Activity intent carrying callId, nonce and the video flag; the request code from
     * notificationId(action, callId) keeps the intents for each action and each call apart.
     */
    public static final PendingIntent createActivityPendingIntent(Context ctx, String action, String callId, String nonce, boolean video) {
        Intent intent = new Intent(ctx, (Class<?>) MainActivity.class).setAction(action).putExtra("callId", callId).putExtra("nonce", nonce).putExtra("video", video).addFlags(872415232);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notificationId(action, callId), intent, 201326592);
        return pendingIntent;
    }

    /**
     * Broadcast to CallActionReceiver with only callId and no nonce; its request code is derived
     * the same way as the activity intents.
     */
    public static final PendingIntent createDeclinePendingIntent(Context ctx, String action, String callId) {
        Intent intent = new Intent(ctx, (Class<?>) CallActionReceiver.class).setAction(action).putExtra("callId", callId);
        PendingIntent broadcast = PendingIntent.getBroadcast(ctx, notificationId(action, callId), intent, 201326592);
        return broadcast;
    }

    /**
     * Posts the ringing notification for callId. Outgoing and verification calls get a
     * notification on the request channel with decline and answer actions; other calls get an
     * ongoing, priority 2 notification on the incoming channel with a full-screen intent and call
     * style. Each call stores a new nonce for callId. vibrateOnly makes callerName the title and
     * is passed to configureCallAudio as its verificationCall flag.
     */
    public static final void showIncomingCall(Context ctx, String callId, String callerName, boolean video, boolean verificationCall, boolean outgoing, long expiresAtMs, boolean vibrateOnly) {
        createChannels(ctx);
        CallStore store = getCallStore(ctx);
        // 32 random bytes encoded as padded standard Base64
        byte[] nonceBytes = new byte[32];
        ((SecureRandom) store.random).nextBytes(nonceBytes);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder nonceBuilder = new StringBuilder(44);
        // Each pass turns up to three bytes into four characters; 32 bytes give 11 passes and 44
        // characters, and the last pass has only bytes 30 and 31, so only its fourth character
        // becomes '='.
        for (int i = 0; i < 32; i += 3) {
            int first = nonceBytes[i] & 0xff;
            // Bytes past the end read as 0, so the shifts in the final partial group still produce
            // valid indices.
            int second = i + 1 < 32 ? nonceBytes[i + 1] & 0xff : 0;
            int third = i + 2 < 32 ? nonceBytes[i + 2] & 0xff : 0;
            nonceBuilder.append(alphabet.charAt(first >> 2));
            nonceBuilder.append(alphabet.charAt((first & 3) << 4 | second >> 4));
            nonceBuilder.append(i + 1 < 32 ? alphabet.charAt((second & 0xf) << 2 | third >> 6) : '=');
            nonceBuilder.append(i + 2 < 32 ? alphabet.charAt(third & 0x3f) : '=');
        }
        // The nonce is saved in memory and in the persisted store before any intent carrying it is
        // built.
        String nonce = nonceBuilder.toString();
        ((ConcurrentHashMap) store.cache).put(callId, nonce);
        ((NonceStore) store.persisted).put(callId, nonce);
        // The same id that endCall cancels and showMissedCall reuses, so later notices for this
        // call replace this one.
        int notificationId = stableHash("call:" + callId);
        String title = vibrateOnly ? callerName : LocaleUtils.getLocalizedString(ctx, R.string.incoming_call);
        String body = video ? LocaleUtils.getLocalizedString(ctx, R.string.incoming_video_call) : LocaleUtils.getLocalizedString(ctx, R.string.incoming_voice_call);
        // The notification removes itself 5 s after expiry, but never sooner than 1 s: expiry
        // 30000 ms away gives 35000; expiry 10000 ms past gives -5000, raised to 1000.
        long timeoutAfter = expiresAtMs - System.currentTimeMillis() + 5000;
        if (timeoutAfter < 1000) {
            timeoutAfter = 1000L;
        }
        PendingIntent answer = createActivityPendingIntent(ctx, "com.welvirel.arabchat.call.ANSWER", callId, nonce, video);
        PendingIntent open = createActivityPendingIntent(ctx, "com.welvirel.arabchat.call.SHOW_INCOMING", callId, nonce, video);
        PendingIntent decline = createDeclinePendingIntent(ctx, "com.welvirel.arabchat.call.DECLINE", callId);
        Notification notification = null;
        // Verification and outgoing calls use the request channel, with no full-screen intent and
        // no call style.
        if (verificationCall || outgoing) {
            // Outgoing calls use the calling_name text, incoming ones name_is_calling, both
            // formatted with callerName; they replace title and body only when vibrateOnly is set.
            String text = outgoing ? LocaleUtils.getLocalizedString(ctx, R.string.calling_name, callerName) : LocaleUtils.getLocalizedString(ctx, R.string.name_is_calling, callerName);
            String verifyTitle = vibrateOnly ? callerName : title;
            String verifyBody = vibrateOnly ? text : body;
            NotificationCompat.Builder b = createCallBuilder(ctx, "calls_request_v1");
            b.setContentTitle(verifyTitle);
            b.setContentText(verifyBody);
            b.setCategory("call");
            b.setPriority(0);
            b.setOnlyAlertOnce(true);
            b.setAutoCancel(false);
            b.setContentIntent(open);
            b.addAction(0, LocaleUtils.getLocalizedString(ctx, R.string.decline), decline);
            b.addAction(0, LocaleUtils.getLocalizedString(ctx, R.string.answer), answer);
            b.setTimeoutAfter(timeoutAfter);
            // A public version is built only when vibrateOnly is false, and then title is the
            // generic incoming-call string, so callerName never reaches that version.
            configureCallAudio(b, ctx, vibrateOnly, title);
            notification = b.build();
        } else {
            // Caller shown by the call style; its name is title, which is callerName only when
            // vibrateOnly is set.
            Person.Builder caller = new Person.Builder();
            caller.setName(title);
            caller.setIcon(null);
            caller.setUri(null);
            caller.setKey(null);
            caller.setBot(false);
            caller.setImportant(true);
            NotificationCompat.Builder b2 = createCallBuilder(ctx, "calls_incoming_v1");
            b2.setContentTitle(title);
            b2.setContentText(body);
            b2.setCategory("call");
            b2.setPriority(2);
            b2.setOngoing(true);
            b2.setAutoCancel(false);
            b2.setContentIntent(open);
            b2.setFullScreenIntent(open, true);
            // The call style supplies the decline and answer buttons itself, so this path makes no
            // addAction calls.
            NotificationCompat.CallStyle action = NotificationCompat.CallStyle.forIncomingCall(caller.build(), decline, answer);
            action.setIsVideo(video);
            b2.setStyle(action);
            b2.setTimeoutAfter(timeoutAfter);
            configureCallAudio(b2, ctx, vibrateOnly, LocaleUtils.getLocalizedString(ctx, R.string.incoming_call));
            Notification incomingNotification = b2.build();
            // The bit is ORed in after build, so it adds to the flags build already set, such as
            // ongoing.
            incomingNotification.flags |= 4;
            notification = incomingNotification;
        }
        // The fallback provider gets the same texts, intents and timeout, so it can build a
        // substitute if the first post fails.
        notifySafely(ctx, notificationId, notification, new CallNotificationProvider(ctx, title, body, open, decline, answer, timeoutAfter));
    }

    /**
     * Clears the nonce from both stores before cancelling, so a failed cancel does not leave the
     * nonce behind.
     */
    public static final void endCall(Context ctx, String callId) {
        CallStore store = getCallStore(ctx);
        ((ConcurrentHashMap) store.cache).remove(callId);
        ((NonceStore) store.persisted).put(callId, null);
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
            manager.cancel(null, stableHash("call:" + callId));
        } catch (Exception e) {
            // cancelling is best effort
        }
    }

    /**
     * Each call wraps the one static nonces map in a new CallStore with a newly constructed
     * NonceStore, so in-memory nonces are shared across calls.
     */
    public static final CallStore getCallStore(Context ctx) {
        return new CallStore(nonces, new NonceStore(ctx, false));
    }

    /**
     * Replaces the call's notification with a missed-call notice under the same id and drops its
     * nonce, as endCall does.
     */
    public static final void showMissedCall(Context ctx, String callId, String callerName, boolean video, boolean verificationCall) {
        createChannels(ctx);
        CallStore store = getCallStore(ctx);
        ((ConcurrentHashMap) store.cache).remove(callId);
        ((NonceStore) store.persisted).put(callId, null);
        PendingIntent openBack = null;
        // The package's launch intent may be null; then the notice has no tap action.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) {
            openBack = PendingIntent.getActivity(ctx, notificationId("missed", callId), launch, 201326592);
        }
        String title = LocaleUtils.getLocalizedString(ctx, R.string.missed_call);
        // For verification calls the title is callerName and the text is the missed_call_from
        // string; otherwise title and text are both the generic missed-call string.
        String who = verificationCall ? LocaleUtils.getLocalizedString(ctx, R.string.missed_call_from, callerName) : title;
        NotificationCompat.Builder b = createCallBuilder(ctx, "calls_missed_v1");
        b.setContentTitle(verificationCall ? callerName : title);
        // The video prefix is added only for verification calls.
        b.setContentText(video && verificationCall ? "\ud83c\udfa5 ".concat(who) : who);
        b.setCategory("missed_call");
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        if (openBack != null) {
            b.setContentIntent(openBack);
        }
        // verificationCall decides visibility here; when it is false, a public version carrying
        // the generic title is attached.
        configureCallAudio(b, ctx, verificationCall, title);
        Notification notification = b.build();
        // The fallback receives only the context and the generic title.
        notifySafely(ctx, stableHash("call:" + callId), notification, new MediaJob(2, ctx, title));
    }
}
