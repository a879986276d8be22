/*
 * Robolectric tests of the update steps that pass through the app's own entry points, rather than
 * through the worker. The first test drives MainActivity's "arabchat/native" channel and a new
 * intent carrying the update extra. The second sends broadcasts straight to BootReceiver and reads
 * the results from the notification shadow and from shared preferences. Both tests initialize the
 * test WorkManager first.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The update jobs that go through the app's own components: the native channel, the notice tap and the done notice. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file and key prefix used by Flutter's shared_preferences plugin, so values here are the
     * ones the Dart side reads under the same names without the "flutter." prefix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    @Test
    public void nativeChannelInstallsAndNoticeTapSendsOpenUpdate() throws Exception {
        // Must come before anything calls WorkManager.getInstance, which has no default
        // initialization under test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        DartSide dart = new DartSide(messenger);
        File apk = new File(app.getFilesDir(), "2.apk");
        // Three arbitrary bytes are enough: the test checks only that an installer session is
        // opened, not that the package is valid.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});

        assertNull(dart.call("arabchat/native", "installUpdate", Map.of("path", apk.getPath())));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // An unreadable path is reported back to Dart as this error string instead of throwing.
        assertEquals("error:install_failed",
                dart.call("arabchat/native", "installUpdate", Map.of("path", "/missing/3.apk")));

        // Delivers the tap intent to the already running activity. The newest message sent to Dart
        // must then be openUpdate on the native channel.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("arabchat_open_update", true));
        BinaryMessenger.Sent sent = messenger.sentToDart.get(messenger.sentToDart.size() - 1);
        assertEquals("arabchat/native", sent.channel);
        assertEquals("openUpdate", sent.call.method);
    }

    @Test
    public void packageReplacedAfterAnInstallPostsTheDoneNoticeOnce() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A "pending" install status marks an install in progress before the package-replaced
        // broadcast arrives.
        prefs.edit().putString("flutter.update.lastInstallStatus", "pending").commit();

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Notification id 4713 on the "updates_done" channel carries the new version in its title,
        // and the status becomes "success".
        Notification done = shadowOf(nm).getNotification(4713);
        assertEquals("updates_done", done.getChannelId());
        assertEquals("Updated to 1.0.0", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("success", prefs.getString("flutter.update.lastInstallStatus", null));
        // The periodic check stays scheduled.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("arabchat-update-periodic").get().size());

        // With the status already "success", a second replaced broadcast posts nothing, so the
        // done notice appears once per install; an unrelated action posts nothing either.
        nm.cancelAll();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(nm).getNotification(4713));
        new BootReceiver().onReceive(app, new Intent("android.intent.action.TIME_SET"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
