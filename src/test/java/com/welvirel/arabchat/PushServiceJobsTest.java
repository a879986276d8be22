/*
 * Drives the push and background-service path end to end under Robolectric. Firebase intents are
 * fed to MersalFirebaseMessagingService, which queues wakes in the arabchat_service preferences
 * and starts MessagingService; that service's background engine then answers on the
 * arabchat/service channel. The tests advance the main looper clock with idle() to cross the
 * service's idle and stop timers and read the heartbeat alarm through alarmIn(). They check each
 * outcome through started services, calls sent to Dart and stored preferences. Boot and heartbeat
 * receivers are called directly to check alarm rearming and restart backoff, and static singletons
 * are cleared after each test.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.google.firebase.messaging.FirebaseMessagingService.*;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.os.*;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.*;

import com.tekartik.sqflite.SqflitePlugin;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import app.PushWake;
import plugins.PluginRegistrant;
import service.ServiceLauncher;

@RunWith(RobolectricTestRunner.class)
// Instrumented so the app's System.currentTimeMillis follows the looper clock the tests advance.
@Config(instrumentedPackages = {"com.welvirel.arabchat", "app.media", "service"})
public class PushServiceJobsTest {
    // A well-formed UUID, in contrast to "not-a-uuid", which the tests expect to be stored with a
    // null callId.
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";
    private static final String SERVICE = "arabchat/service";
    private static final String PUSH = "arabchat/push";
    // Quick-boot action; the boot test expects it to start the service but to leave an already
    // armed heartbeat alarm untouched.
    private static final String QUICK = "android.intent.action.QUICKBOOT_POWERON";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preference file the service writes pendingWakes and restartAttempt to, read
        // here to check what was stored.
        prefs = app.getSharedPreferences("arabchat_service", 0);
        // A synchronous executor lets enqueued WorkManager jobs be queried right after they are
        // enqueued, as the boot test does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        // Clears the statics that tests leave set, so the next test starts with no live service,
        // activity or plugin callback.
        MessagingService.instance = null;
        MainActivity.instance = null;
        PluginRegistrant.callback = null;
    }

    private void firebase(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras are passed as key, value pairs; an odd count would throw on the last index.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // create() plus startCommand() delivers the intent the way the system would, and idle(0)
        // runs whatever the handler posted to the main looper before the test asserts.
        Robolectric.buildService(MersalFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idle(0);
    }

    private void boot(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
    }

    private void setPush(boolean enabled) {
        // Writes the flags the push handler reads directly, bypassing the setPush channel call
        // used in the first test.
        app.getSharedPreferences("arabchat_push", 0).edit().putBoolean("armed", true).putBoolean("enabled", enabled).apply();
    }

    private void idle(long seconds) {
        // Advances the main looper clock by the given seconds and runs every task due within that
        // span, which is how the tests cross the service's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent started() {
        // Pops one intent from the queue of started services, so each call consumes it and null
        // means the queue is empty.
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<MessagingService> service(Intent intent) {
        return Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private static MessagingService refused(Intent intent) {
        ServiceController<MessagingService> c = Robolectric.buildService(MessagingService.class, intent);
        // Makes startForeground throw, as Android does when a foreground start is not allowed, so
        // the refused-start branch runs.
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        return c.create().startCommand(0, 1).get();
    }

    private static BinaryMessenger messenger(MessagingService s) {
        return s.getBackgroundEngine().getDartExecutor().getBinaryMessenger();
    }

    private static List<String> sent(BinaryMessenger m, String channel) {
        List<String> methods = new ArrayList<>();
        // sentToDart holds every call the native side sent on all channels; this keeps only the
        // method names for one channel, in order.
        for (BinaryMessenger.Sent s : m.sentToDart) if (s.channel.equals(channel)) methods.add(s.call.method);
        return methods;
    }

    /** ms until the heartbeat alarm (request code 7) fires, -1 without one. */
    private long alarmIn() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        if (alarms.getScheduledAlarms().isEmpty()) return -1;
        // Exactly one alarm is expected, so rearming must replace the previous alarm rather than
        // add a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());
        // Returns the time remaining rather than the absolute trigger time, so 900_000 means a
        // full 15 minutes left.
        return alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void pushChannelTokenAndDataMessageWakeTheService() throws Exception {
        // The first log line under this tag must report Firebase ready, so initialization happens
        // before the test body runs.
        assertTrue(ShadowLog.getLogsForTag("ArabChatPush").get(0).msg.startsWith("Firebase ready"));
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger m = ui.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        DartSide dart = new DartSide(m);
        // Null until Firebase hands over a token.
        assertNull(dart.call(PUSH, "getPushToken", null));
        firebase(ACTION_NEW_TOKEN, "token", "tok-1");
        // A new token reaches Dart as tokenChanged on the push channel and is then returned by
        // getPushToken.
        assertEquals(List.of("tokenChanged"), sent(m, PUSH));
        assertEquals("tok-1", dart.call(PUSH, "getPushToken", null));

        assertNull(dart.call(PUSH, "setPush", Map.of("armed", true, "enabled", true)));
        // startService marks the service as wanted and starts it with reason "app"; stopService
        // undoes both.
        assertEquals(true, dart.call(PUSH, "startService", null));
        assertTrue(ServiceLauncher.isWanted(app));
        assertEquals("app", started().getStringExtra("reason"));
        assertNull(dart.call(PUSH, "stopService", null));
        assertFalse(ServiceLauncher.isWanted(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
        ui.pause().stop().destroy();

        // With the UI gone, a version 1 data message of type call with a UUID is queued as a
        // pending wake stamped with the current time. MessagingService is then started with the
        // wake kind.
        firebase(ACTION_MESSAGE, "v", "1", "t", "call", "id", ID);
        JSONObject wake = new JSONArray(prefs.getString("pendingWakes", null)).getJSONObject(0);
        assertEquals("call", wake.getString("kind"));
        assertEquals(ID, wake.getString("callId"));
        assertEquals(ShadowSystem.currentTimeMillis(), wake.getLong("at"));
        Intent start = started();
        assertEquals(MessagingService.class.getName(), start.getComponent().getClassName());
        assertEquals("call", start.getStringExtra("wake"));
    }

    @Test
    public void pushTypesAndDrops() throws Exception {
        setPush(true);
        // Push is enabled but no token has arrived yet, so the message is dropped without starting
        // the service.
        firebase(ACTION_MESSAGE, "v", "1", "t", "call", "id", ID);
        assertNull("no push registration", started());
        firebase(ACTION_NEW_TOKEN, "token", "tok-1");
        // Expected outcomes in order: a bad call id keeps kind call with a null callId, the
        // unknown version 2 becomes sync, msg stays msg, and the deleted_messages notice becomes
        // sync.
        firebase(ACTION_MESSAGE, "v", "1", "t", "call", "id", "not-a-uuid");
        firebase(ACTION_MESSAGE, "v", "2", "t", "call", "id", ID);
        firebase(ACTION_MESSAGE, "v", "1", "t", "msg");
        firebase(ACTION_MESSAGE, "message_type", "deleted_messages");
        JSONArray wakes = new JSONArray(prefs.getString("pendingWakes", null));
        String[] types = {"call", "sync", "msg", "sync"};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], wakes.getJSONObject(i).getString("kind"));
            assertTrue(wakes.getJSONObject(i).isNull("callId"));
            assertEquals(types[i], started().getStringExtra("wake"));
        }

        setPush(false);
        firebase(ACTION_MESSAGE, "v", "1", "t", "msg");
        firebase(ACTION_MESSAGE, "message_type", "deleted_messages");
        assertNull("push off", started());
        // The count of 4 also shows that neither the unregistered message nor the two messages
        // sent while push was off were queued.
        assertEquals(4, new JSONArray(prefs.getString("pendingWakes", null)).length());
    }

    @Test
    public void pushedServiceBuildsItsEngineOnceAndStopsWhenIdle() {
        setPush(true);
        firebase(ACTION_NEW_TOKEN, "token", "tok-1");
        firebase(ACTION_MESSAGE, "v", "1", "t", "call", "id", ID);
        // Starts the service from the intent the push produced, so it runs in wake mode.
        ServiceController<MessagingService> controller = service(started());
        MessagingService s = controller.get();
        assertSame(s, MessagingService.instance);
        BinaryMessenger m = messenger(s);
        // The background engine registers only the service channel and runs the backgroundMain
        // entrypoint with the sqflite plugin attached.
        assertEquals(List.of(SERVICE), m.channels());
        assertEquals("backgroundMain", s.getBackgroundEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        assertTrue(s.getBackgroundEngine().getPlugins().has(SqflitePlugin.class));
        DartSide dart = new DartSide(m);
        assertEquals("wake", dart.call(SERVICE, "serviceMode", null));
        // takePendingWakes drains the queue: the first call returns the stored wake without its
        // timestamp, and the second returns an empty list.
        assertEquals(List.of(Map.of("kind", "call", "callId", ID)), dart.call(SERVICE, "takePendingWakes", null));
        assertEquals(List.of(), dart.call(SERVICE, "takePendingWakes", null));

        firebase(ACTION_MESSAGE, "v", "1", "t", "msg");
        // A second push reaches the running service as a new start command; the same engine is
        // reused and Dart gets one wake call.
        controller.withIntent(started()).startCommand(0, 2);
        idle(0);
        assertSame(m, messenger(s));
        assertEquals(List.of("wake"), sent(m, SERVICE));
        // Timeline from the second push: nothing at 59 s, wakeIdle at 60 s, then stopSelf 5 s
        // after wakeIdle because nothing keeps the service.
        idle(59);
        assertEquals(List.of("wake"), sent(m, SERVICE));
        idle(1);
        assertEquals(List.of("wake", "wakeIdle"), sent(m, SERVICE));
        assertFalse(shadowOf(s).isStoppedBySelf());
        idle(5);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void eventsTrackedCallsAndWakeDecideWhenTheWakeSessionEnds() {
        ServiceController<MessagingService> c = service(new Intent().putExtra("wake", "sync"));
        MessagingService s = c.get();
        DartSide dart = new DartSide(messenger(s));
        long now = ShadowSystem.currentTimeMillis();
        // Delays asserted below: 60 s in a fresh wake session, 1.5 s once Dart reports wakeDone,
        // 30 s for a call session ending 20 s ahead, and 55 s after a 45 s wake request; each of
        // the last two is 10 s past its deadline.
        assertEquals(60_000, s.computeNextDelay());
        assertNull(dart.call(SERVICE, "wakeDone", null));
        assertEquals(1_500, s.computeNextDelay());
        s.sessionTimes.put(ID, now + 20_000);
        // An entry that ended 10_001 ms ago is removed by computeNextDelay.
        s.sessionTimes.put("gone", now - 10_001);
        assertEquals(30_000, s.computeNextDelay());
        assertFalse(s.sessionTimes.containsKey("gone"));
        assertNull(dart.call(SERVICE, "wake", Map.of("ms", 45_000)));
        assertEquals(55_000, s.computeNextDelay());
        // A wake lock is held during the wake session.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(54);
        assertEquals(List.of(), sent(messenger(s), SERVICE));
        // At 56 s the 55 s delay has passed, so wakeIdle goes to Dart.
        idle(2);
        assertEquals(List.of("wakeIdle"), sent(messenger(s), SERVICE));
        // Dart's wake, a push or the app coming up within 5 s of wakeIdle keeps the service.
        assertNull(dart.call(SERVICE, "wake", Map.of("ms", 1_000)));
        idle(5);
        assertFalse(shadowOf(s).isStoppedBySelf());
        // The 1 s wake plus the 10 s margin sends a second wakeIdle at about 11 s. The sync push
        // at 12 s falls inside the 5 s grace, sends wake and restarts the 60 s timer that idle(55)
        // then crosses.
        idle(7);
        c.withIntent(new Intent().putExtra("wake", "sync")).startCommand(0, 2);
        idle(5);
        assertFalse(shadowOf(s).isStoppedBySelf());
        idle(55);
        assertEquals(List.of("wakeIdle", "wakeIdle", "wake", "wakeIdle"), sent(messenger(s), SERVICE));
        // With MainActivity up, a start command without a wake also keeps the service past the 5 s
        // grace.
        Robolectric.buildActivity(MainActivity.class).setup();
        c.withIntent(new Intent()).startCommand(0, 3);
        idle(5);
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void visibleAppKeepsTheServicePersistentAndARefusedStartBacksOff() {
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        // A leftover backoff count, which a successful start must clear.
        prefs.edit().putInt("restartAttempt", 3).apply();
        MessagingService s = service(new Intent().putExtra("reason", "app")).get();
        // With the app visible the service runs in persistent mode: it arms the 15-minute
        // heartbeat and sends no idle call or stops itself, even after 20 minutes.
        assertEquals("persistent", new DartSide(messenger(s)).call(SERVICE, "serviceMode", null));
        assertFalse(prefs.contains("restartAttempt"));
        assertEquals(900_000, alarmIn());
        idle(20 * 60);
        assertEquals(List.of(), sent(messenger(s), SERVICE));
        assertFalse(shadowOf(s).isStoppedBySelf());

        // A refused foreground start leaves no engine and no instance, counts one restart attempt
        // and arms the heartbeat 60 s out instead of 15 minutes.
        assertNull(refused(new Intent()).getBackgroundEngine());
        assertNull(MessagingService.instance);
        assertEquals(1, prefs.getInt("restartAttempt", 0));
        assertEquals(60_000, alarmIn());
        ui.pause().stop();
        // Once the UI is stopped, a refused start in wake mode does not count as another attempt.
        refused(new Intent().putExtra("wake", "sync"));
        assertEquals("wake mode is dropped", 1, prefs.getInt("restartAttempt", 0));
        ui.destroy();
    }

    @Test
    public void serviceChannelMethods() throws Exception {
        // Both of these are queued before the service runs; idle(121) makes them more than 120 s
        // old, and neither the callLeave nor the msg wake is returned below.
        ServiceLauncher.relay(app, "callLeave", ID);
        ServiceLauncher.wake(app, new PushWake("msg", null));
        idle(121);
        ServiceLauncher.relay(app, "callDecline", ID);
        // Of these wakes, the duplicate call id collapses into one entry, "bad" keeps kind call
        // with a null callId, and the unknown kind "other" becomes sync without its id.
        for (String id : new String[]{ID, ID, "bad"}) ServiceLauncher.wake(app, new PushWake("call", id));
        ServiceLauncher.wake(app, new PushWake("other", ID));
        MessagingService s = service(new Intent().putExtra("wake", "call")).get();
        BinaryMessenger m = messenger(s);
        DartSide dart = new DartSide(m);
        assertEquals(List.of(Map.of("method", "callDecline", "callId", ID)), dart.call(SERVICE, "takePendingCallActions", null));
        assertEquals(List.of(), dart.call(SERVICE, "takePendingCallActions", null));
        assertEquals("[{kind=call, callId=" + ID + "}, {kind=call, callId=null}, {kind=sync, callId=null}]",
                String.valueOf(dart.call(SERVICE, "takePendingWakes", null)));
        // While the service runs, a relay goes straight to Dart as a method call with a callId
        // argument instead of being queued.
        ServiceLauncher.relay(app, "callLeave", ID);
        idle(0);
        assertEquals(List.of("callLeave"), sent(m, SERVICE));
        assertEquals(Map.of("callId", ID), m.sentToDart.get(0).call.arguments);

        assertNull(dart.call(SERVICE, "getPushToken", null));
        firebase(ACTION_NEW_TOKEN, "token", "tok-2");
        assertEquals("tok-2", dart.call(SERVICE, "getPushToken", null));
        assertEquals(false, dart.call(SERVICE, "isInCellularCall", null));
        // Putting the AudioManager into in-call mode is what isInCellularCall reports as true.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        assertEquals(true, dart.call(SERVICE, "isInCellularCall", null));
        // Posting renames the "service" notification channel to the given channel name and shows
        // the text in notification 4711.
        assertNull(dart.call(SERVICE, "notification", Map.of("title", "Mersal", "text", "connected", "channel", "Link")));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Link", nm.getNotificationChannel("service").getName());
        assertEquals("connected", shadowOf(shadowOf(nm).getNotification(4711)).getContentText());
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(SERVICE, "noSuchMethod", null));
        // stop takes effect through the main looper, so stopSelf is seen only after idle(0).
        assertNull(dart.call(SERVICE, "stop", null));
        idle(0);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void heartbeatRearmsAndKeepsTheServiceUp() {
        Intent beat = new Intent(app, HeartbeatReceiver.class);
        // While the service is not wanted, the heartbeat does nothing: it sets no alarm and starts
        // no service.
        new HeartbeatReceiver().onReceive(app, beat);
        assertEquals("not wanted", -1, alarmIn());
        assertNull(started());

        ServiceLauncher.setWanted(app, true);
        new HeartbeatReceiver().onReceive(app, beat);
        // Once the service is wanted, each heartbeat rearms the 15-minute alarm and starts the
        // service with reason heartbeat.
        assertEquals(900_000, alarmIn());
        assertEquals("heartbeat", started().getStringExtra("reason"));

        MessagingService s = service(new Intent().putExtra("wake", "sync")).get();
        idle(1);
        // With a live instance the heartbeat starts no new service; instead it takes a wake lock
        // and forwards a heartbeat call to Dart.
        new HeartbeatReceiver().onReceive(app, beat);
        assertNull(started());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(0);
        assertEquals(List.of("heartbeat"), sent(messenger(s), SERVICE));
        // Clearing the instance makes the receiver treat the service as not running, so the
        // refused starts below hit the backoff.
        MessagingService.instance = null;

        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("refused");
            }
        };
        // Backoff starts at 60 s and doubles with each refused start, capped at 900 s: 60, 120,
        // 240, 480, then 900 twice, while restartAttempt counts from 1 to 6.
        long[] expected = {60_000, 120_000, 240_000, 480_000, 900_000, 900_000};
        for (int attempt = 0; attempt < 6; attempt++) {
            new HeartbeatReceiver().onReceive(refusing, beat);
            assertEquals(expected[attempt], alarmIn());
            assertEquals(attempt + 1, prefs.getInt("restartAttempt", 0));
        }
    }

    @Test
    public void bootFollowsItsRearmPlan() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        // Marks the update check as just done, so a quick boot does not queue the immediate update
        // job.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putLong("flutter.update.lastCheck", ShadowSystem.currentTimeMillis()).apply();
        // The locked-boot action starts nothing and schedules no update work.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(started());
        assertTrue(work.getWorkInfosForUniqueWork("arabchat-update-periodic").get().isEmpty());

        // Quick boot starts the service with reason boot and enqueues the periodic update work
        // even while the service is not wanted; in that case no heartbeat alarm is set.
        boot(QUICK);
        assertEquals("boot", started().getStringExtra("reason"));
        assertEquals("not wanted", -1, alarmIn());
        assertEquals(1, work.getWorkInfosForUniqueWork("arabchat-update-periodic").get().size());
        assertTrue("not due", work.getWorkInfosForUniqueWork("arabchat-update-now").get().isEmpty());

        ServiceLauncher.setWanted(app, true);
        boot(QUICK);
        assertEquals(900_000, alarmIn());
        idle(60);
        // A repeated quick boot 60 s later keeps the running alarm, leaving 840 s. BOOT_COMPLETED
        // instead rearms a full 900 s and enqueues the immediate update job.
        boot(QUICK);
        assertEquals("kept", 840_000, alarmIn());
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("rearmed", 900_000, alarmIn());
        assertEquals(1, work.getWorkInfosForUniqueWork("arabchat-update-now").get().size());
        idle(60);
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(900_000, alarmIn());
        Intent last = null;
        // Drains the started-service queue, because the package-replaced start is the last of
        // several queued starts.
        for (Intent i; (i = started()) != null; ) last = i;
        assertEquals("updated", last.getStringExtra("reason"));
    }
}
