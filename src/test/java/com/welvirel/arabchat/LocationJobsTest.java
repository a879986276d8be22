/*
 * Robolectric tests for the location channel and the live-location service. Fixes are fed through
 * ShadowLocationManager and time is moved by idling the main looper. dart() builds one activity
 * per test on first use and reuses its messenger. ask() fires getCurrentLocation without waiting,
 * so a test can feed fixes and advance time before reading the reply. The tests also check status
 * reporting, the isBetterLocation rules, and how the live service sends fixes, shows notices and
 * stops.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.media.LocationUtils;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
    private BinaryMessenger main;

    private DartSide dart() {
        // The activity is built once, on the first call, and later calls within the test reuse its
        // messenger.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        return new DartSide(main);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Every fix has the same coordinates and is agoMs older than now. A null accuracy leaves the
     * fix without any accuracy set.
     */
    private static Location fix(long agoMs, Float acc) {
        Location l = new Location("gps");
        l.setLatitude(30.5);
        l.setLongitude(31.25);
        l.setTime(System.currentTimeMillis() - agoMs);
        if (acc != null) l.setAccuracy(acc);
        return l;
    }

    private void send(String provider, Location l) {
        l.setProvider(provider);
        lm.simulateLocation(l);
        // idle(0) runs the tasks already posted to the main looper without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** getCurrentLocation without waiting; the reply lands in [0]. */
    private Object[] ask(int timeoutMs) {
        dart();
        grant();
        // "none" means no reply yet, and errors and notImplemented become "failed". So a null
        // reply is a successful answer carrying no location.
        Object[] reply = {"none"};
        // Every request asks for accuracy 20 with the given timeout.
        main.callNative("mersal/location", "getCurrentLocation", Map.of("accuracy", 20, "timeoutMs", timeoutMs),
                new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String c, String m, Object d) { reply[0] = "failed"; }
                    public void notImplemented() { reply[0] = "failed"; }
                });
        return reply;
    }

    @Test
    public void statusReportsPermissionAndWhetherLocationIsOn() {
        DartSide dart = dart();
        lm.setLocationEnabled(false);
        assertEquals(Map.of("permission", false, "enabled", false), dart.call("mersal/location", "status", null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        lm.setLocationEnabled(true);
        assertEquals(Map.of("permission", true, "enabled", true), dart.call("mersal/location", "status", null));
    }

    @Test
    public void getCurrentLocationRepliesOnceWithTheFirstFixWithinTheAccuracyAndRemovesItsListeners() {
        lm.setProviderEnabled("network", true);
        Object[] reply = ask(10000);
        // Both gps and the enabled network provider get one location request each.
        assertEquals(1, lm.getLocationRequests("gps").size());
        assertEquals(1, lm.getLocationRequests("network").size());
        send("network", fix(0, 100f));
        // A 100 m fix is worse than the 20 requested, so no reply is sent yet.
        assertEquals("none", reply[0]);
        Location good = fix(0, 12f);
        good.setSpeed(3f);
        send("gps", good);
        Map<String, Object> map = new java.util.HashMap<>(Map.of("lat", 30.5, "lng", 31.25, "acc", 12.0, "at", good.getTime(), "spd", 3.0));
        map.put("hdg", null);
        // The 12 m fix meets the accuracy and ends the request early. hdg is null because no
        // bearing was set.
        assertEquals(map, reply[0]);
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        reply[0] = "none";
        // Even 11 s later, past the 10 s timeout, no second reply arrives.
        idle(11000);
        assertEquals("none", reply[0]);
    }

    @Test
    public void getCurrentLocationKeepsTheBetterFixUntilTheTimeoutOnlyFusedWherePresent() {
        lm.setProviderEnabled("fused", true);
        Object[] reply = ask(5000);
        // With fused available, only a single fused request and listener are registered.
        assertEquals(1, lm.getLocationUpdateListeners().size());
        assertEquals(1, lm.getLocationRequests("fused").size());
        // The 60 m fix is kept as the best so far but does not meet 20, so the request waits for
        // its full 5000 ms.
        send("fused", fix(0, 60f));
        send("fused", fix(40000, 30f)); // over 30 s older: loses
        send("fused", fix(0, null)); // no accuracy: loses and never ends early
        idle(4999);
        assertEquals("none", reply[0]);
        idle(1);
        // At exactly 5000 ms, the best fix kept (60 m) is returned and the listeners are removed.
        assertEquals(60.0, ((Map<?, ?>) reply[0]).get("acc"));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        reply = ask(1000); // best fix over two minutes old
        send("fused", fix(121000, 50f));
        idle(1000);
        // A best fix 121 s old is replied as null, and so is the case with no fix at all.
        assertNull(reply[0]);
        reply = ask(1000); // no fix
        idle(1000);
        assertNull(reply[0]);
    }

    @Test
    public void isBetterLocationRules() {
        // current is 60 s old with 20 m accuracy.
        Location current = fix(60000, 20f);
        assertTrue(LocationUtils.isBetterLocation(null, current));
        // The candidate from 29 s ago is 31 s newer, so it wins despite 500 m. One from 91 s ago
        // is 31 s older and loses even at 1 m.
        assertTrue(LocationUtils.isBetterLocation(current, fix(29000, 500f))); // over 30 s newer
        assertFalse(LocationUtils.isBetterLocation(current, fix(91000, 1f))); // over 30 s older
        // Ten seconds older wins only if at least as accurate: 20 m passes and 21 m fails.
        assertTrue(LocationUtils.isBetterLocation(current, fix(70000, 20f))); // older, as accurate
        assertFalse(LocationUtils.isBetterLocation(current, fix(70000, 21f)));
        // Ten seconds newer wins up to 1.5 × 20 = 30 m, so 31 m fails.
        assertTrue(LocationUtils.isBetterLocation(current, fix(50000, 30f))); // newer, up to 1.5x
        assertFalse(LocationUtils.isBetterLocation(current, fix(50000, 31f)));
    }

    @Test
    public void startLiveRunsTheServiceWhoseFixesGoToDartAndWhoseTimeoutEndsIt() {
        grant();
        // With fine location granted, startLive starts LiveLocationService. The service goes to
        // the foreground with id 7311 on the live_location channel.
        assertNull(dart().call("mersal/location", "startLive", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LiveLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LiveLocationService> controller =
                Robolectric.buildService(LiveLocationService.class, started).create().startCommand(0, 1);
        LiveLocationService service = controller.get();
        assertEquals(7311, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("live_location", shadowOf(service).getLastForegroundNotification().getChannelId());

        BinaryMessenger live = service.engine.getDartExecutor().getBinaryMessenger();
        // The notification method on the live channel rewrites the notice's title, text and
        // stop-action label.
        assertNull(new DartSide(live).call("mersal/live_location", "notification",
                Map.of("title", "Sharing", "text", "With Sara", "stop", "Stop sharing", "channel", "Live")));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7311);
        assertEquals("Sharing", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("With Sara", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop sharing", shown.actions[0].title.toString());

        idle(10000);
        send("gps", fix(0, 15f));
        send("gps", fix(0, 500f)); // not better: not sent
        // Only the 15 m fix reaches Dart, as the method fix. The later 500 m fix is not better and
        // is dropped.
        assertEquals(1, live.sentToDart.size());
        assertEquals("fix", live.sentToDart.get(0).call.method);
        assertEquals(15.0, ((Map<?, ?>) live.sentToDart.get(0).call.arguments).get("acc"));
        idle(14000);
        // The service is still running 24 s after start and has stopped itself by 25 s.
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service removes its location listener.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void liveChannelReadyWakeStopAndStopLive() {
        grant();
        ServiceController<LiveLocationService> controller =
                Robolectric.buildService(LiveLocationService.class).create().startCommand(0, 1);
        DartSide live = new DartSide(controller.get().engine.getDartExecutor().getBinaryMessenger());
        // ready returns null before any fix arrives, and afterwards returns the latest fix map.
        assertNull(live.call("mersal/live_location", "ready", null));
        send("gps", fix(0, 40f));
        assertEquals(40.0, ((Map<?, ?>) live.call("mersal/live_location", "ready", null)).get("acc"));
        // After wake with 60000 ms, the service is still running at 59 s. The stop method ends it
        // on the next idle.
        assertNull(live.call("mersal/live_location", "wake", Map.of("ms", 60000)));
        idle(59000);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(live.call("mersal/live_location", "stop", null));
        idle(0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        controller = Robolectric.buildService(LiveLocationService.class).create().startCommand(0, 1);
        Notification notice = shadowOf(controller.get()).getLastForegroundNotification();
        // The stop action's intent, delivered as a new start command, makes the service stop
        // itself.
        controller.withIntent(shadowOf(notice.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle(0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        // stopLive on the main location channel stops LiveLocationService.
        assertNull(dart().call("mersal/location", "stopLive", null));
        assertEquals(LiveLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
