/*
 * Exercises the app's entry points other than launch. Shares go through ShareReceiverActivity or
 * directly through ShareIntentHandler; the result is a static pending-share map holding copied
 * files plus failed and too-large counts, which MainActivity hands to Dart once. An OAuth redirect
 * is forwarded to AppAuth's AuthorizationManagementActivity, and the media and native channels are
 * called on a set-up MainActivity. Another app's files come from a stub content provider whose
 * streams are registered on the shadow resolver, and the pending share is cleared after every
 * test.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.media.ShareIntentHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Share into the app, the OAuth redirect, the media channel and the native channel. */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaJobsTest {
    /** Another app's provider: display name and type from the query; its streams are registered on the shadow resolver. */
    public static final class OtherAppProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * getType echoes the type query parameter, so a uri without one reports no MIME type.
         */
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns one row holding the name query parameter as _display_name, so each test sets
            // the shared file's name through the uri.
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name"});
            c.addRow(new Object[] {uri.getQueryParameter("name")});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri other(String file, String query, InputStream body) {
        Uri uri = Uri.parse("content://org.other.files/" + file + "?" + query);
        // Without a body no stream is registered, so opening that uri fails and the share counts
        // it as failed.
        if (body != null) shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, body);
        return uri;
    }

    /** Starts ShareReceiverActivity as Android would, waits until it finishes; the activity it opened, or null. */
    private static Intent share(Intent intent) {
        // Checks that the manifest routes the share intent to ShareReceiverActivity before
        // starting that activity directly.
        assertEquals(ShareReceiverActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(ShareReceiverActivity.class, intent).create().get();
        // Keeps running main looper tasks, yielding between passes, until the activity finishes;
        // it fails after 5 s of wall time.
        for (long end = System.currentTimeMillis() + 5000; !activity.isFinishing(); Thread.yield()) {
            assertTrue("share never finished", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when the share opened nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static BinaryMessenger messenger(ActivityController<MainActivity> main) {
        return main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void dropPendingShare() {
        // pendingShare is static, so it is cleared to keep one test's share out of the next.
        ShareIntentHandler.pendingShare = null;
    }

    @Test
    public void sharedFilesReachDartThroughMainActivity() throws Exception {
        Robolectric.setupContentProvider(OtherAppProvider.class, "org.other.files");
        ArrayList<Uri> uris = new ArrayList<>(List.of(
                other("a", "name=dir/..%3Cph*oto%3E.png&type=image/png", new ByteArrayInputStream("hello".getBytes())),
                Uri.parse("content://com.welvirel.arabchat.updates/x"),
                Uri.parse("file:///sdcard/a.png"),
                other("missing", "name=m", null)));
        Intent open = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra(Intent.EXTRA_TEXT, "look"));
        // The receiver opens MainActivity with the OPEN_SHARED action rather than passing the
        // share to Dart itself.
        assertEquals("com.welvirel.arabchat.action.OPEN_SHARED", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivering the forward as a new intent to a running MainActivity makes it notify Dart
        // with sharedContent.
        main.newIntent(open);
        List<BinaryMessenger.Sent> sent = messenger(main).sentToDart;
        assertEquals("sharedContent", sent.get(sent.size() - 1).call.method);
        DartSide dart = new DartSide(messenger(main));
        Map<?, ?> content = (Map<?, ?>) dart.call("arabchat/native", "takeSharedContent", null);
        assertEquals("look", content.get("text"));
        assertEquals(0, content.get("tooLarge"));
        assertEquals(3, content.get("failed"));
        Map<?, ?> file = (Map<?, ?>) ((List<?>) content.get("files")).get(0);
        // %3C and %3E decode to angle brackets; the name loses its directory, its leading dots and
        // the characters <, * and >, leaving photo.png.
        assertEquals("photo.png", file.get("name"));
        assertEquals("image/png", file.get("mime"));
        assertEquals(5L, file.get("size"));
        File copy = new File((String) file.get("path"));
        // Copies land in the shared_in folder of the cache directory and hold the 5 bytes of the
        // stream.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared_in"), copy.getParentFile());
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));
        // takeSharedContent hands the share over once, so a second call finds nothing.
        assertNull(dart.call("arabchat/native", "takeSharedContent", null));
        main.pause().stop().destroy();
    }

    @Test
    public void shareRulesCapsAndFallbacks() throws Exception {
        // Nothing in it: nothing stored, MainActivity not opened, still finishes.
        assertNull(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  ")));
        assertNull(ShareIntentHandler.pendingShare);

        // At most 30 items.
        ArrayList<Uri> many = new ArrayList<>();
        for (int i = 0; i < 31; i++) many.add(Uri.parse("file:///sdcard/" + i));
        ShareIntentHandler.handleShareIntent(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        assertEquals(30, ((Map<?, ?>) ShareIntentHandler.pendingShare).get("failed"));

        // Over 64 MiB is counted too large and leaves no file; a day-old copy is swept.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared_in");
        dir.mkdirs();
        File stale = new File(dir, "old");
        Files.write(stale.toPath(), new byte[1]);
        // A last-modified time of 0 makes the file far more than a day old, so handling the next
        // share deletes it.
        stale.setLastModified(0);
        Uri big = other("big", "name=big", new InputStream() {
            // One byte over the 64 MiB cap, served as zeros without allocating the data.
            long left = 64L * 1024 * 1024 + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                int n = (int) Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        Intent clip = new Intent(Intent.ACTION_SEND).setType("*/*");
        // The uri arrives only through ClipData, with no EXTRA_STREAM, and is still picked up.
        clip.setClipData(ClipData.newRawUri("", big));
        assertTrue(ShareIntentHandler.handleShareIntent(RuntimeEnvironment.getApplication(), clip));
        Map<?, ?> content = (Map<?, ?>) ShareIntentHandler.pendingShare;
        assertEquals(1, content.get("tooLarge"));
        assertEquals(0, content.get("failed"));
        // Neither the oversized copy nor the stale file remains.
        assertEquals(0, dir.list().length);

        // A bad MIME type falls back; a name of dots becomes "file".
        Robolectric.setupContentProvider(OtherAppProvider.class, "org.other.files");
        ShareIntentHandler.handleShareIntent(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SEND)
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, other("b", "name=...", new ByteArrayInputStream(new byte[3]))));
        Map<?, ?> file = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ShareIntentHandler.pendingShare).get("files")).get(0);
        assertEquals("application/octet-stream", file.get("mime"));
        // The name gains a .bin extension alongside the octet-stream type.
        assertEquals("file.bin", file.get("name"));
        // A non-share action is refused with false.
        assertFalse(ShareIntentHandler.handleShareIntent(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void oauthRedirectIsForwardedToAppAuthInMainActivitysTaskOrANewOne() {
        Uri redirect = Uri.parse("com.welvirel.arabchat://oauthredirect?code=42");
        Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        // Makes startActivity fail for activities the manifest does not declare, so the forwarded
        // intent must name a real one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(OAuthRedirectActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // With no app task running, the forward to AppAuth adds NEW_TASK to CLEAR_TOP and
        // SINGLE_TOP, and the redirect activity finishes.
        Activity alone = Robolectric.buildActivity(OAuthRedirectActivity.class, view).create().get();
        Intent fwd = shadowOf(alone).getNextStartedActivity();
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", fwd.getComponent().getClassName());
        assertEquals(redirect, fwd.getData());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags | Intent.FLAG_ACTIVITY_NEW_TASK, fwd.getFlags());
        assertTrue(alone.isFinishing());
        assertAppAuthTakes(fwd);

        // A recent task whose base is MainActivity makes the redirect bring that task to the front
        // and forward without NEW_TASK.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        Activity inTask = Robolectric.buildActivity(OAuthRedirectActivity.class, view).create().get();
        assertTrue(shadowOf(task).hasMovedToFront());
        Intent fwdInTask = shadowOf(inTask).getNextStartedActivity();
        assertEquals(flags, fwdInTask.getFlags());
        assertTrue(inTask.isFinishing());
        assertAppAuthTakes(fwdInTask);
        // Neither path logs anything under the redirect tag.
        assertTrue(ShadowLog.getLogsForTag("MersalOAuthRedirect").isEmpty());

        // An intent without data starts nothing but still finishes.
        Activity empty = Robolectric.buildActivity(OAuthRedirectActivity.class, new Intent(Intent.ACTION_VIEW)).create().get();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertTrue(empty.isFinishing());
    }

    /** The forward resolves to a declared activity, which is created as Android would (AppAuth finishes, nothing pending). */
    private static void assertAppAuthTakes(Intent fwd) {
        assertEquals(AuthorizationManagementActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(fwd, 0).activityInfo.name);
        assertTrue(Robolectric.buildActivity(AuthorizationManagementActivity.class, fwd).create().get().isFinishing());
    }

    @Test
    public void mediaChannelReadsVideoInfoAndThumbnailOffTheMainThread() {
        String path = "/sdcard/clip.mp4";
        // The registered values come back below as duration 1500, rotation 90 and bitrate 800000,
        // with the 1920 by 1080 size reported as width 1080 and height 1920.
        int[][] meta = {{9, 1500}, {18, 1920}, {19, 1080}, {24, 90}, {20, 800000}};
        for (int[] m : meta) ShadowMediaMetadataRetriever.addMetadata(path, m[0], String.valueOf(m[1]));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        video.setInteger("frame-rate", 30);
        // One video track at 30 frames per second plus one audio track, which yield videoMime,
        // frameRate and hasAudio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[0]);
        // The frame is keyed at 500_000 microseconds, the time the thumbnail call asks for as
        // timeMs 500.
        ShadowMediaMetadataRetriever.addFrame(path, 500_000, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        // Any read of this path throws, so videoInfo replies with the media_error code.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp4"), new IllegalArgumentException("bad"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Object[] reply = new Object[2];
        messenger(main).callNative("arabchat/media", "videoInfo", Map.of("path", path), new MethodChannel.Result() {
            @Override public void success(Object r) { reply[0] = r; reply[1] = Looper.myLooper() == Looper.getMainLooper(); }
            @Override public void error(String code, String message, Object details) { reply[0] = code; }
            @Override public void notImplemented() {}
        });
        // No reply has arrived yet because the result is delivered later, so the loop drains the
        // main looper until the reply arrives or 5 s pass.
        assertNull(reply[0]);
        for (long end = System.currentTimeMillis() + 5000; reply[0] == null; Thread.yield()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reply was delivered on the main looper.
        assertEquals(true, reply[1]);
        Map<?, ?> info = (Map<?, ?>) reply[0];
        assertEquals(1500L, info.get("durationMs"));
        assertEquals(1080, info.get("width"));
        assertEquals(1920, info.get("height"));
        assertEquals(90, info.get("rotation"));
        assertEquals(800000, info.get("bitrate"));
        assertEquals("video/avc", info.get("videoMime"));
        assertEquals(30.0, info.get("frameRate"));
        assertEquals(true, info.get("hasAudio"));

        DartSide dart = new DartSide(messenger(main));
        // The 1920 by 1080 frame turned by the 90 degree rotation and scaled so its longest side
        // is 480 gives 270 by 480, since 1080 × 480 / 1920 = 270.
        byte[] jpeg = (byte[]) dart.call("arabchat/media", "thumbnail",
                Map.of("path", path, "timeMs", 500, "maxSide", 480, "quality", 70, "exact", true));
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(270, thumb.getWidth());
        assertEquals(480, thumb.getHeight());
        assertEquals("error:media_error", dart.call("arabchat/media", "videoInfo", Map.of("path", "/sdcard/broken.mp4")));
        // transcode is not handled on this channel.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("arabchat/media", "transcode", null));
        main.pause().stop().destroy();
    }

    @Test
    public void nativeChannelOpensSettingsAndDismissesTheKeyguard() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(messenger(main));
        assertNull(dart.call("arabchat/native", "openNotificationSettings", null));
        // The notification settings screen is opened for this app's package.
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.welvirel.arabchat", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        KeyguardManager keyguard = main.get().getSystemService(KeyguardManager.class);
        // An unlocked keyguard is reported as false.
        assertEquals(false, dart.call("arabchat/native", "dismissKeyguard", null));
        shadowOf(keyguard).setKeyguardLocked(true);
        // The unlock is posted to the main looper so it runs only once the call below is under
        // way; the call replies true after the keyguard is gone.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(keyguard).setKeyguardLocked(false));
        assertEquals(true, dart.call("arabchat/native", "dismissKeyguard", null));
        main.pause().stop().destroy();
    }
}
