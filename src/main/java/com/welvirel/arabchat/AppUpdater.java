package com.welvirel.arabchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.media.LocaleUtils;
import app.util.LimitedInputStream;
import app.util.NotificationHelper;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-update helpers: our version code, scheduling of UpdateWorker, the manifest fetch, the
 * verified APK download under files/updates/, the update notice and the PackageInstaller session.
 */
public abstract class AppUpdater {

    /** Our own version code; 0 when the package cannot be looked up. */
    @SuppressWarnings("deprecation")
    public static long installedVersionCode(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /**
     * Deletes downloaded APKs (and unfinished downloads) under files/updates/ whose build is at
     * most {@code build}. Files not named after a build are left alone.
     */
    public static void deleteDownloadsUpTo(Context ctx, long build) {
        File[] files = new File(ctx.getFilesDir(), "updates").listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            int dot = name.indexOf('.');
            if (dot <= 0) continue;
            String ext = name.substring(dot);
            if (!ext.equals(".apk") && !ext.equals(".apk.part")) continue;
            long fileBuild;
            try {
                fileBuild = Long.parseLong(name.substring(0, dot));
            } catch (NumberFormatException e) {
                continue;
            }
            if (fileBuild <= build) f.delete();
        }
    }

    /**
     * Keeps the 12-hour update check scheduled. KEEP leaves an already scheduled check and its
     * timing untouched, so calling this on every boot or start is cheap.
     */
    public static void schedulePeriodicCheck(Context ctx) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateWorker.class, 12L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("arabchat-update-periodic", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Queues a one-off check 10 seconds from now, once a network is connected. KEEP leaves a check
     * that is already queued or running (and possibly downloading) alone.
     */
    public static void checkSoon(Context ctx) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(ctx).enqueueUniqueWork("arabchat-update-now", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Queues a check as checkSoon does when the last completed one is 12 hours old or more. A
     * lastCheck in the future (the clock was set back) also counts as due.
     */
    public static void checkIfDue(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        long last = prefs.getLong("flutter.update.lastCheck", 0L);
        long now = System.currentTimeMillis();
        if (last > now || now - last >= TimeUnit.HOURS.toMillis(12)) checkSoon(ctx);
    }

    /**
     * GETs a JSON object. Non-2xx statuses throw. The body is read through LimitedInputStream; a
     * body that reaches its 1 MiB + 1 byte cap is rejected rather than parsed truncated.
     */
    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (LimitedInputStream in = new LimitedInputStream(conn.getInputStream())) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf, 0, buf.length)) != -1) body.write(buf, 0, n);
                if (in.remaining == 0) throw new IOException("response too large: " + url);
            }
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    /** A forced update downloads on any network, others only while the active network is unmetered. */
    public static boolean mayDownloadNow(Context ctx, boolean forced, String publishedAt) {
        if (forced) return true;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /**
     * Downloads build {@code build} to files/updates/&lt;build&gt;.apk and checks its size and
     * SHA-256 (lowercase hex). An already present file of the right size is hashed again and
     * reused when it matches. A file that does not match is deleted and an IOException thrown.
     */
    public static File downloadApk(Context ctx, URL url, int build, long size, String sha256) throws IOException {
        File dir = new File(ctx.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File apk = new File(dir, build + ".apk");
        if (!apk.isFile() || apk.length() != size) {
            File part = new File(dir, build + ".apk.part");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            long written = 0;
            try {
                int code = conn.getResponseCode();
                if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // Reading stops one byte past the expected size, enough to tell it was too long.
                    while (written <= size && (n = in.read(buf, 0, (int) Math.min(buf.length, size + 1 - written))) != -1) {
                        out.write(buf, 0, n);
                        written += n;
                    }
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            } finally {
                conn.disconnect();
            }
            if (written != size) {
                part.delete();
                throw new IOException("size mismatch for build " + build + ": expected " + size + ", got " + (written > size ? "more" : String.valueOf(written)));
            }
            if (!part.renameTo(apk)) {
                part.delete();
                throw new IOException("cannot move " + part + " to " + apk);
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(apk)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!hex.toString().equals(sha256)) {
            apk.delete();
            throw new IOException("sha256 mismatch for build " + build + ": " + hex);
        }
        return apk;
    }

    /**
     * Posts the update notice (id 4712, channel "updates"). Tapping it starts {@code confirm}, the
     * installer's confirmation screen, when given; otherwise it opens MainActivity with
     * "arabchat_open_update" set. An empty version gives the text without a version.
     */
    public static void showUpdateNotice(Context ctx, String version, Intent confirm) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O, and creating an existing channel again
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationHelper.createUpdatesChannel(LocaleUtils.getLocalizedString(ctx, R.string.updates_channel)));
        }
        Intent tap;
        String text;
        if (confirm != null) {
            tap = confirm;
            text = LocaleUtils.getLocalizedString(ctx, R.string.update_confirm_body);
        } else {
            tap = new Intent(ctx, MainActivity.class).putExtra("arabchat_open_update", true);
            text = version.length() == 0
                    ? LocaleUtils.getLocalizedString(ctx, R.string.update_ready_body)
                    : LocaleUtils.getLocalizedString(ctx, R.string.update_ready_body_version, version);
        }
        // NEW_TASK is needed because the activity is started from outside any task.
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes any earlier intent with request code 97.
        PendingIntent pi = PendingIntent.getActivity(ctx, 97, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(ctx, "updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(-14787585)
                .setContentTitle(LocaleUtils.getLocalizedString(ctx, R.string.update_ready_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        try {
            nm.notify(4712, n);
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS denied: the notice is best-effort
        }
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it; the result is broadcast to
     * InstallResultReceiver. lastInstallStatus becomes "committed" once the session is committed;
     * any failure abandons the session and is thrown.
     */
    public static void installApk(Context ctx, File apk) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                session.fsync(out);
            }
            // The installer fills in the status extras, so the PendingIntent must be mutable on S+.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent result = PendingIntent.getBroadcast(ctx, sessionId, new Intent(ctx, InstallResultReceiver.class), flags);
            session.commit(result.getIntentSender());
        } catch (IOException | RuntimeException e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.update.lastInstallStatus", "committed").commit();
    }
}
