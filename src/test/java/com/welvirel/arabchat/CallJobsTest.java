/*
 * Robolectric tests drive the call features end to end. They cover notices posted from the
 * background engine, the answer, decline and tap intents those notices carry, the ongoing-call
 * service, and the call method channel. Each test plays Dart through DartSide and reads what
 * native code sent back on the call channel through sent(). Notices are found by the stable hash
 * of "call:" plus the call id, and the nonce of each ringing call is checked in the static nonce
 * map and in shared preferences. Actions taken while no app is running are read back as JSON from
 * pending preferences. setUp clears the static instances, the active call id and the nonce map,
 * because statics outlive a single test.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import app.media.CallNotifications;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The call jobs from their start: the background engine's call notices, their taps and actions, the ongoing call. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Both call ids have the same shape; the test shows that the id "short" gets no notice.
     */
    static final String A = "aaaaaaaa-1111-4111-8111-aaaaaaaaaaaa", B = "bbbbbbbb-2222-4222-8222-bbbbbbbbbbbb";
    Application app;
    NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        MainActivity.instance = null;
        MessagingService.instance = null;
        CallService.activeCallId = null;
        CallNotifications.nonces.clear();
    }

    Notification notice(String callId) {
        // The lookup uses the same stableHash key the notices are posted under. It returns null
        // once the notice is cancelled.
        return shadowOf(nm).getNotification(CallNotifications.stableHash("call:" + callId));
    }

    static PendingIntent action(Notification n, int i) {
        return n.actions[i].actionIntent;
    }

    static Intent saved(PendingIntent pi) {
        // This is a copy, so a test can change extras without touching the intent saved in the
        // PendingIntent.
        return new Intent(shadowOf(pi).getSavedIntent());
    }

    static void send(PendingIntent pi) throws Exception {
        pi.send();
        // Sending runs through the main looper, so idling it lets the receiver finish before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ring(String callId, boolean video, boolean silent) {
        CallNotifications.showIncomingCall(RuntimeEnvironment.getApplication(), callId, "Ali", video, silent, false,
                System.currentTimeMillis() + 30000, true);
    }

    /** Methods sent to Dart on the call channel, each followed by its arguments when it has any. */
    static List<Object> sent(BinaryMessenger m) {
        List<Object> out = new ArrayList<>();
        // Only messages on the call channel are kept. Other channels sent to Dart are ignored.
        for (BinaryMessenger.Sent s : m.sentToDart) {
            if (!s.channel.equals("arabchat/call")) continue;
            out.add(s.call.method);
            // Methods sent without arguments add one entry and those with arguments add two, as in
            // ["openCall", "hangUp"] versus ["callDeclined", {callId}].
            if (s.call.arguments != null) out.add(s.call.arguments);
        }
        return out;
    }

    String pending(String key) {
        // The empty default lets contains() be used when nothing is pending.
        return app.getSharedPreferences("arabchat_service", Context.MODE_PRIVATE).getString(key, "");
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so its engine and channels
        // exist before any call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static BinaryMessenger messenger(MainActivity a) {
        return a.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void backgroundEngineShowsCancelsAndMissesIncomingCalls() {
        // The service is started with the wake extra, and the test talks to the background engine
        // it exposes.
        MessagingService service = Robolectric.buildService(MessagingService.class,
                new Intent().putExtra("wake", "call")).create().startCommand(0, 1).get();
        DartSide dart = new DartSide(service.getBackgroundEngine().getDartExecutor().getBinaryMessenger());
        int before = shadowOf(nm).size();

        // A gets a notice for a video call and B gets a silent one, both replying true. The id
        // "short" replies false, and exactly two notices are added.
        assertEquals(true, dart.call("arabchat/service", "showIncomingCall", Map.of("callId", A, "name", "Ali", "video", true)));
        assertEquals(true, dart.call("arabchat/service", "showIncomingCall", Map.of("callId", B, "name", "Bo", "silent", true)));
        assertEquals(false, dart.call("arabchat/service", "showIncomingCall", Map.of("callId", "short", "name", "X")));
        assertEquals(before + 2, shadowOf(nm).size());

        Notification a = notice(A);
        // The non-silent call A uses the incoming channel and the CallStyle template. It also has
        // a full-screen intent and the insistent flag set.
        assertEquals("calls_incoming_v1", a.getChannelId());
        assertEquals("android.app.Notification$CallStyle", a.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(a.fullScreenIntent);
        assertEquals(Notification.FLAG_INSISTENT, a.flags & Notification.FLAG_INSISTENT);
        // The nonce is kept both in memory and in shared preferences under the call id. The answer
        // action (index 1) carries it along with the video flag, and index 0 is decline.
        String nonce = CallNotifications.nonces.get(A);
        assertEquals(44, nonce.length());
        assertEquals(nonce, app.getSharedPreferences("arabchat_call_nonces", 0).getString(A, null));
        Intent answer = saved(action(a, 1));
        assertEquals("com.welvirel.arabchat.call.ANSWER", answer.getAction());
        assertEquals(nonce, answer.getStringExtra("nonce"));
        assertEquals(true, answer.getBooleanExtra("video", false));
        assertEquals("com.welvirel.arabchat.call.DECLINE", saved(action(a, 0)).getAction());

        Notification b = notice(B);
        // The silent call goes to the request channel instead of the incoming one.
        assertEquals("calls_request_v1", b.getChannelId());
        assertEquals("Bo", b.extras.getString(Notification.EXTRA_TITLE));
        // Each call gets its own nonce, and both calls get a session time entry.
        assertFalse(nonce.equals(CallNotifications.nonces.get(B)));
        assertTrue(service.sessionTimes.containsKey(A) && service.sessionTimes.containsKey(B));

        // Cancelling removes the notice, the nonce and the session time entry together.
        assertNull(dart.call("arabchat/service", "cancelIncomingCall", Map.of("callId", A)));
        assertNull(notice(A));
        assertNull(CallNotifications.nonces.get(A));
        assertFalse(service.sessionTimes.containsKey(A));

        // The missed-call notice replaces B's notice under the same id. It clears the nonce from
        // both memory and preferences.
        assertNull(dart.call("arabchat/service", "showMissedCall", Map.of("callId", B, "name", "Bo")));
        assertEquals("calls_missed_v1", notice(B).getChannelId());
        assertEquals("Missed call from Bo", notice(B).extras.getString(Notification.EXTRA_TEXT));
        assertNull(CallNotifications.nonces.get(B));
        assertNull(app.getSharedPreferences("arabchat_call_nonces", 0).getString(B, null));
    }

    @Test
    public void answerAndOpenFromTheNoticeReachTheCallChannelOnceWithTheirNonce() {
        ring(A, true, false);
        ring(B, false, false);
        Intent answer = saved(action(notice(A), 1));
        ActivityController<MainActivity> c = launch(answer);
        MainActivity activity = c.get();
        BinaryMessenger m = messenger(activity);
        DartSide dart = new DartSide(m);
        // Opening with the answer intent shows the activity over the lock screen.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        // takeCallIntent hands over the answered call once, and a second call gets null. Answering
        // also removes the notice and nonce and records callAnswering as pending.
        assertEquals(Map.of("action", "answer", "callId", A, "video", true), dart.call("arabchat/call", "takeCallIntent", null));
        assertNull(dart.call("arabchat/call", "takeCallIntent", null));
        assertNull(notice(A));
        assertNull(CallNotifications.nonces.get(A));
        assertTrue(pending("pendingCallActions").contains("callAnswering"));

        // The same answer intent arrives again after its nonce was used. The forged nonce and the
        // missing nonce that follow also send nothing to Dart.
        c.newIntent(answer);
        Intent show = saved(notice(B).contentIntent);
        c.newIntent(new Intent(show).putExtra("nonce", "forged"));
        Intent bare = new Intent(show);
        bare.removeExtra("nonce");
        c.newIntent(bare);
        assertEquals(List.of(), sent(m));
        // The show intent with the right nonce reaches Dart once as callIntent, and its repeat is
        // ignored.
        c.newIntent(show);
        c.newIntent(show);
        assertEquals(List.of("callIntent", Map.of("action", "show", "callId", B, "video", false)), sent(m));

        // Left alone for 15 s, the activity stops showing over the lock screen. After another show
        // tap and callShown from Dart, it still shows after the same wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shadowOf(activity).getShowWhenLocked());
        c.newIntent(saved(notice(B).contentIntent));
        dart.call("arabchat/call", "callShown", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void declineFromTheNoticeGoesToTheRunningAppOrIsRelayed() throws Exception {
        ring(A, false, false);
        // Declining with no activity removes the notice and stores callDecline for A as pending.
        // It also starts MessagingService.
        send(action(notice(A), 0));
        assertNull(notice(A));
        assertTrue(pending("pendingCallActions").contains("\"method\":\"callDecline\",\"callId\":\"" + A + "\""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), started.getComponent().getClassName());

        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        BinaryMessenger m = messenger(activity);
        // startRinging makes the device vibrate. Declining B while the app is running stops the
        // vibration and sends callDeclined straight to Dart.
        new DartSide(m).call("arabchat/sound", "startRinging", null);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        ring(B, false, true);
        send(action(notice(B), 0));
        assertNull(notice(B));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(List.of("callDeclined", Map.of("callId", B)), sent(m));
    }

    @Test
    public void ongoingCallServiceBackKeyAndHangUp() throws Exception {
        ActivityController<MainActivity> c = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity activity = c.get();
        BinaryMessenger m = messenger(activity);
        DartSide dart = new DartSide(m);
        // startCallService sets the active call id and hands back handling to the framework. It
        // also starts CallService, which the test then creates from that intent.
        assertNull(dart.call("arabchat/call", "startCallService", Map.of("callId", A, "name", "Ali", "video", true)));
        assertEquals(A, CallService.activeCallId);
        assertTrue(activity.getFrameworkHandlesBack());
        Intent start = shadowOf(app).getNextStartedService();
        CallService service = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1).get();
        // The foreground notice uses the ongoing channel, with the caller's name as its title and
        // Hang up as its first action.
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("calls_ongoing_v1", ongoing.getChannelId());
        assertEquals("Ali", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hang up", ongoing.actions[0].title.toString());

        // A tap on the notice sends openCall. Back then moves the task behind others without
        // finishing, and the Hang up action sends hangUp.
        c.newIntent(saved(ongoing.contentIntent));
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        send(ongoing.actions[0].actionIntent);
        assertEquals(List.of("openCall", "hangUp"), sent(m));

        // stopCallService clears the call id, stops the service and gives back handling back to
        // the activity.
        assertNull(dart.call("arabchat/call", "stopCallService", null));
        assertNull(CallService.activeCallId);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.getFrameworkHandlesBack());
        c.pause().stop().destroy();

        // Hang up with no app running: audio reset, the leave relayed, the call service stopped.
        CallService.start(app, B, "Bo", false);
        service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The mode is set to in-communication here so the assertion below can show that hang-up
        // resets it to normal.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
        send(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
        assertTrue(pending("pendingCallActions").contains("\"method\":\"callLeave\",\"callId\":\"" + B + "\""));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(CallService.activeCallId);
    }

    @Test
    public void callChannelProximityLockScreenCellularAndPip() {
        ActivityController<MainActivity> c = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity activity = c.get();
        BinaryMessenger m = messenger(activity);
        DartSide dart = new DartSide(m);
        // Robolectric reports the proximity wake lock as unsupported unless told otherwise.
        // Enabling acquires the lock, and disabling releases it and clears it to null.
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        dart.call("arabchat/call", "setProximity", Map.of("enabled", true));
        assertTrue(activity.getProximityLock().isHeld());
        dart.call("arabchat/call", "setProximity", Map.of("enabled", false));
        assertNull(activity.getProximityLock());

        // The show-over-lockscreen setting turns show-when-locked and framework back handling on
        // and off together.
        dart.call("arabchat/call", "setShowOverLockscreen", Map.of("enabled", true));
        assertTrue(shadowOf(activity).getShowWhenLocked() && activity.getFrameworkHandlesBack());
        dart.call("arabchat/call", "setShowOverLockscreen", Map.of("enabled", false));
        assertFalse(shadowOf(activity).getShowWhenLocked() || activity.getFrameworkHandlesBack());

        // While watching, ringtone then normal mode sends cellularCallStarted and then
        // cellularCallEnded. After watching stops, the in-call mode sends nothing.
        dart.call("arabchat/call", "watchCellular", Map.of("enabled", true));
        AudioManager am = app.getSystemService(AudioManager.class);
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idle();
        dart.call("arabchat/call", "watchCellular", Map.of("enabled", false));
        am.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idle();

        // enterPip replies true once PiP is enabled. Leaving picture-in-picture after stop sends
        // pipChanged with inPip false, then pipDismissed.
        dart.call("arabchat/call", "setPipEnabled", Map.of("enabled", true));
        assertTrue(activity.getPipEnabled());
        assertEquals(true, dart.call("arabchat/call", "enterPip", null));
        c.pause().stop();
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(List.of("cellularCallStarted", "cellularCallEnded", "pipChanged", Map.of("inPip", false), "pipDismissed"),
                sent(m));
    }
}
