/*
 * Boots the app from its launcher intent under Robolectric and checks that MainActivity comes up
 * with its six method channels registered. It then sends one call on each channel and checks the
 * default answer on a fresh device. Finally it checks that tearing the activity down clears its
 * static state.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsMainActivityWhoseChannelsAnswer() {
        // The launcher intent must resolve to MainActivity, so a manifest change that points the
        // launcher elsewhere fails here first.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives create, start, postCreate, resume and visible, which is why the static
        // resumed flag is already true.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(MainActivity.resumed);
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Compared as sets, so registration order does not matter but an extra or missing channel
        // does.
        assertEquals(new HashSet<>(Arrays.asList("arabchat/call", "mersal/location", "arabchat/sound",
                "arabchat/native", "arabchat/push", "arabchat/media")), new HashSet<>(messenger.channels()));

        DartSide dart = new DartSide(messenger);
        Map<?, ?> status = (Map<?, ?>) dart.call("mersal/location", "status", null);
        // No location permission is granted in the test environment, so status reports it as
        // false.
        assertEquals(false, status.get("permission"));
        assertEquals(true, dart.call("arabchat/sound", "playRingtone", Map.of("tone", "silent")));
        assertNull(dart.call("arabchat/native", "takeSharedContent", null));
        assertNull(dart.call("arabchat/push", "getPushToken", null));
        assertNull(dart.call("arabchat/call", "takeCallIntent", null));
        // A file that does not exist yields a reply with a size of 0 rather than an error.
        Map<?, ?> info = (Map<?, ?>) dart.call("arabchat/media", "videoInfo", Map.of("path", "/no/such/video.mp4"));
        assertEquals(0L, info.get("sizeBytes"));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("arabchat/call", "noSuchMethod", null));

        // After destroy, both the static flag and the instance must be reset, so neither keeps
        // pointing at a destroyed activity.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.resumed);
        assertNull(MainActivity.instance);
    }
}
