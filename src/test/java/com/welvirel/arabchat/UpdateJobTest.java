/*
 * End-to-end tests of UpdateWorker, InstallResultReceiver and the AppUpdater scheduling helpers.
 * setUp starts an HTTP server on a free local port. Its single handler answers each path from the
 * bodies map with 200, or with 404 if the path is missing, and counts every request in hits. Tests
 * change the served bodies and the saved preferences between worker runs. They then check request
 * counts, files under filesDir/updates, notifications, installer sessions and unique WorkManager
 * work. runWorker calls doWork directly on the test thread with a chosen attempt count, and the
 * synchronous executor makes enqueued work readable at once.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The self-update job end to end: UpdateWorker against a local HTTP server serving /api/config,
 * the version manifest and the APK, plus InstallResultReceiver and the scheduling helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The content is arbitrary; the worker checks the download only against the manifest's size
     * and SHA-256.
     */
    private static final byte[] APK = "not really an apk, but 2 is a higher build than 1".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    private String base;
    /** Path -> body served with 200. */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Counted before the body lookup, so requests answered with 404 are counted too.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A static flag; it is reset before and after each test so one test's foreground state
        // can't leak into the next.
        MainActivity.resumed = false;
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = bodies.get(path);
            // A length of -1 sends headers with no body; for 200 the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The config points at the manifest on this server. /dl/android.json returns 404 until
        // serveManifest supplies it.
        bodies.put("/api/config", new JSONObject().put("androidVersionManifestUrl", base + "/dl/android.json")
                .toString().getBytes(StandardCharsets.UTF_8));
        bodies.put("/dl/app-2.apk", APK);
    }

    @After
    public void tearDown() {
        server.stop(0);
        MainActivity.resumed = false;
    }

    private void serveManifest(int build, int minBuild, long size, String sha256) throws Exception {
        // "url" is relative. As the hit counts show, it resolves against the manifest URL to
        // /dl/app-2.apk.
        JSONObject m = new JSONObject().put("build", build).put("minBuild", minBuild).put("size", size)
                .put("sha256", sha256).put("url", "app-2.apk").put("version", "2.0.0");
        bodies.put("/dl/android.json", m.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff stops sign extension, so each byte becomes exactly two lowercase hex digits: 64
        // characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * The attempt count stands in for WorkManager retries. The tests show retry below 3 attempts
     * and failure at 3.
     */
    private ListenableWorker.Result runWorker(int runAttemptCount) {
        UpdateWorker worker = TestWorkerBuilder.from(app, UpdateWorker.class, new SynchronousExecutor())
                .setRunAttemptCount(runAttemptCount)
                .build();
        return worker.doWork();
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        // Paths never requested count as 0.
        return n == null ? 0 : n.get();
    }

    private File updates(String name) {
        // With an empty name this is the updates directory itself.
        return new File(new File(app.getFilesDir(), "updates"), name);
    }

    @Test
    public void missingConfigOrEqualBuildEndsAsSuccessWithoutDownload() throws Exception {
        // No API base URL saved: nothing is fetched.
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertTrue(hits.isEmpty());
        // The check time is written only once a check actually runs.
        assertFalse(prefs.contains("flutter.update.lastCheck"));

        // The manifest's build equals ours (versionCode 1): up to date, stale downloads dropped.
        prefs.edit().putString("flutter.app.apiBaseUrl", base).commit();
        serveManifest(1, 1, APK.length, sha256(APK));
        // mkdirs returning true also shows the directory did not exist before.
        assertTrue(updates("").mkdirs());
        // A file for the current build, a partial file for an older one, a file for a higher build
        // and a file that isn't an APK. The run deletes only the first two.
        for (String name : new String[]{"1.apk", "0.apk.part", "5.apk", "notes.txt"}) {
            Files.write(updates(name).toPath(), new byte[]{1});
        }
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertEquals(1, hits("/api/config"));
        assertEquals(1, hits("/dl/android.json"));
        assertEquals(0, hits("/dl/app-2.apk"));
        assertTrue(prefs.getLong("flutter.update.lastCheck", 0L) > 0L);
        assertFalse(updates("1.apk").exists());
        assertFalse(updates("0.apk.part").exists());
        assertTrue(updates("5.apk").exists());
        assertTrue(updates("notes.txt").exists());
    }

    @Test
    public void forcedUpdateIsDownloadedVerifiedAndAnnouncedWithoutInstallPermission() throws Exception {
        prefs.edit().putString("flutter.app.apiBaseUrl", base).commit();
        // Without install permission the worker cannot commit a session; it only announces the
        // download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        // Not forced on Robolectric's default mobile (metered) network: waits for unmetered.
        serveManifest(2, 1, APK.length, sha256(APK));
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertEquals(0, hits("/dl/app-2.apk"));
        assertFalse(updates("2.apk").exists());

        // minBuild 2 is above ours, so it is forced and downloaded on the metered network.
        serveManifest(2, 2, APK.length, sha256(APK));
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        // Exactly one download. The finished file holds the served bytes, and no .part file
        // remains beside it.
        assertEquals(1, hits("/dl/app-2.apk"));
        assertArrayEquals(APK, Files.readAllBytes(updates("2.apk").toPath()));
        assertFalse(updates("2.apk.part").exists());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(nm).getNotification(4712);
        assertNotNull(notice);
        assertEquals("updates", notice.getChannelId());
        assertNotNull(nm.getNotificationChannel("updates"));
        assertEquals(R.drawable.ic_notification, notice.getSmallIcon().getResId());
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2.0.0"));
        // Tapping the notice opens MainActivity with the extra that UpdateDoneTest shows turning
        // into openUpdate.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("arabchat_open_update", false));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // An unmetered network also allows a non-forced download; the complete file is reused.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The notice is cancelled first, so the check below proves this run posted it again.
        nm.cancel(4712);
        serveManifest(2, 1, APK.length, sha256(APK));
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        // The count stays at 1 because the complete 2.apk already on disk is reused rather than
        // fetched again.
        assertEquals(1, hits("/dl/app-2.apk"));
        assertNotNull(shadowOf(nm).getNotification(4712));
    }

    @Test
    public void withInstallPermissionTheSessionIsCommitted() throws Exception {
        prefs.edit().putString("flutter.app.apiBaseUrl", base).commit();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        serveManifest(2, 2, APK.length, sha256(APK));

        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        // "committed" is recorded when the session is committed; later states come from
        // InstallResultReceiver.
        assertEquals("committed", prefs.getString("flutter.update.lastInstallStatus", null));
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // The commit's status goes to InstallResultReceiver.
        boolean toReceiver = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            toReceiver |= sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(InstallResultReceiver.class.getName());
        }
        assertTrue(toReceiver);
        // With the session committed, no manual-install notice is posted.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712));
    }

    @Test
    public void badDownloadsOrResponsesRetryThenFail() throws Exception {
        prefs.edit().putString("flutter.app.apiBaseUrl", base).commit();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        // sha256 mismatch: the file is deleted; retried below 3 attempts, then failed.
        serveManifest(2, 2, APK.length, sha256("something else".getBytes(StandardCharsets.UTF_8)));
        // Attempts 0 and 2 return retry and attempt 3 returns failure. The bad file is deleted,
        // and no notice is posted at any attempt.
        assertEquals(ListenableWorker.Result.retry(), runWorker(0));
        assertFalse(updates("2.apk").exists());
        assertEquals(ListenableWorker.Result.retry(), runWorker(2));
        assertEquals(ListenableWorker.Result.failure(), runWorker(3));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712));

        // size mismatch: nothing is kept.
        serveManifest(2, 2, APK.length + 1, sha256(APK));
        assertEquals(ListenableWorker.Result.retry(), runWorker(0));
        assertFalse(updates("2.apk").exists());
        assertFalse(updates("2.apk.part").exists());

        // A config body that reaches the 1 MiB + 1 byte cap is rejected, not parsed truncated.
        byte[] big = new byte[1048577];
        Arrays.fill(big, (byte) ' ');
        byte[] json = new JSONObject().put("androidVersionManifestUrl", "").toString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(json, 0, big, 0, json.length);
        bodies.put("/api/config", big);
        assertEquals(ListenableWorker.Result.retry(), runWorker(0));
        // One byte less fits and parses (an empty manifest URL ends as success).
        bodies.put("/api/config", Arrays.copyOf(big, big.length - 1));
        assertEquals(ListenableWorker.Result.success(), runWorker(0));

        // A non-2xx config response fails too.
        bodies.remove("/api/config");
        // With the config gone the server answers 404. At attempt 3 this gives failure, matching
        // the retry limit above.
        assertEquals(ListenableWorker.Result.failure(), runWorker(3));
    }

    @Test
    public void installResultReceiverRecordsStatusAndQueuesRetryOnFailure() throws Exception {
        InstallResultReceiver receiver = new InstallResultReceiver();
        WorkManager wm = WorkManager.getInstance(app);

        // Each status code is stored under a fixed word. Success and abort queue no new run.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("success", prefs.getString("flutter.update.lastInstallStatus", null));
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("aborted", prefs.getString("flutter.update.lastInstallStatus", null));
        assertTrue(wm.getWorkInfosForUniqueWork("arabchat-update-now").get().isEmpty());

        // Pending user action in the background: the confirmation is offered through the notice.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("pending", prefs.getString("flutter.update.lastInstallStatus", null));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712);
        assertEquals("updates", notice.getChannelId());
        assertEquals(confirm.getAction(), shadowOf(notice.contentIntent).getSavedIntent().getAction());
        // In front, the confirmation screen is started directly.
        MainActivity.resumed = true;
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // A failure is recorded with its message and a new update run is queued.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict "));
        // The stored text is "failed:", the status code, a space, then the message with its
        // trailing space trimmed.
        assertEquals("failed:" + PackageInstaller.STATUS_FAILURE_CONFLICT + " conflict",
                prefs.getString("flutter.update.lastInstallStatus", null));
        List<WorkInfo> queued = wm.getWorkInfosForUniqueWork("arabchat-update-now").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());
    }

    @Test
    public void checksAreScheduledAndQueuedWhenDue() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // Called twice to show the periodic work is unique: the second call leaves a single
        // enqueued entry.
        AppUpdater.schedulePeriodicCheck(app);
        AppUpdater.schedulePeriodicCheck(app);
        List<WorkInfo> periodic = wm.getWorkInfosForUniqueWork("arabchat-update-periodic").get();
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());

        long now = System.currentTimeMillis();
        // Checked an hour ago: not due yet.
        prefs.edit().putLong("flutter.update.lastCheck", now - 3600_000L).commit();
        AppUpdater.checkIfDue(app);
        assertTrue(wm.getWorkInfosForUniqueWork("arabchat-update-now").get().isEmpty());
        // Checked 13 hours ago: a one-off check is queued.
        prefs.edit().putLong("flutter.update.lastCheck", now - 13 * 3600_000L).commit();
        AppUpdater.checkIfDue(app);
        List<WorkInfo> queued = wm.getWorkInfosForUniqueWork("arabchat-update-now").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());
    }
}
