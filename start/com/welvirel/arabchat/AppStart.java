/*
 * Plays the Dart side against the app's native handlers by making one method call on every
 * registered channel. Each call is picked from a fixed table, with a ping for channels the table
 * lacks. A result callback writes each reply into a one-slot array, and the main looper is idled
 * until that slot fills or five seconds pass, so replies posted later are still caught. The
 * messenger is read only after the lifecycle calls, because the engine is made in onCreate.
 */
package com.welvirel.arabchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: the launcher activity from the manifest goes through
 * create, start and resume, the Dart side (played here through the Flutter stand-in's messenger)
 * makes one call on each channel the app registered and the replies are printed; then the activity
 * is paused and destroyed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Keyed by channel name; each value holds the method name and its arguments. Map.of rejects
     * null values but not null array elements, so a method without arguments carries null inside
     * its array.
     */
    private static final Map<String, Object[]> FIRST_CALLS = Map.of(
            "arabchat/call", new Object[] {"takeCallIntent", null},
            "mersal/location", new Object[] {"status", null},
            "arabchat/sound", new Object[] {"playCue", Map.of("tone", "join", "volume", 0.8)},
            "arabchat/native", new Object[] {"takeSharedContent", null},
            "arabchat/push", new Object[] {"setPush", Map.of("armed", true, "enabled", true)},
            "arabchat/media", new Object[] {"videoInfo", Map.of("path", "/sdcard/none.mp4")});

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, launch is null and the next line fails
        // with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).create().start().resume();
        // The cast needs the launcher activity to extend FlutterActivity, or a ClassCastException
        // ends the run. getFlutterEngine returns null before create.
        BinaryMessenger messenger = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("channels: " + messenger.channels());
        for (String channel : messenger.channels()) {
            Object[] call = FIRST_CALLS.getOrDefault(channel, new Object[] {"ping", null});
            // A one-element array lets the anonymous callback store the reply, since it may
            // capture only effectively final locals; null means no reply yet.
            String[] reply = new String[1];
            messenger.callNative(channel, (String) call[0], call[1], new MethodChannel.Result() {
                @Override public void success(Object result) { reply[0] = "success " + result; }
                @Override public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
                @Override public void notImplemented() { reply[0] = "not implemented"; }
            });
            // Idling runs the tasks queued on the main looper, so a handler that posts its reply
            // there still answers. A channel that never replies prints "no reply" after 5000 ms
            // instead of hanging.
            for (long end = System.currentTimeMillis() + 5000; reply[0] == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(channel + " " + call[0] + " -> " + (reply[0] != null ? reply[0] : "no reply"));
        }
        // Teardown comes after the loop so every channel is called while its plugins are attached;
        // destroy ends in onDestroy, which removes the engine's plugins.
        controller.pause().stop().destroy();
        System.out.println("paused and destroyed; calls sent to Dart: " + messenger.sentToDart.size());
    }
}
