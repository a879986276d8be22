/*
 * doWork reads the API base URL from Flutter's shared preferences and ends with NO_CONFIG when it
 * is missing. It fetches the config and manifest, compares the manifest's build with the installed
 * version code, and then either cleans up, defers, waits, notifies the user or commits an install.
 * Each path sets one SyncStatus. Any exception sets FAILED. At the end the outcome becomes a
 * WorkManager Result, and only FAILED can cause a retry.
 */
package com.welvirel.arabchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.media.SyncStatus;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Background check for app updates. Fetches /api/config for the manifest URL, then the
 * manifest, then downloads and installs the update if its build is higher.
 */
public final class UpdateWorker extends Worker {
    public UpdateWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "getApplicationContext(...)");
        SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The Flutter shared_preferences plugin stores keys with the "flutter." prefix, so the
        // app-side key is "app.apiBaseUrl".
        String base = prefs.getString("flutter.app.apiBaseUrl", null);
        SyncStatus outcome = SyncStatus.NO_CONFIG;
        if (base != null) {
            try {
                // The path is appended to the base string as it is.
                JSONObject cfg = AppUpdater.fetchJson(base.concat("/api/config"));
                String manifestUrl = cfg.optString("androidVersionManifestUrl", "");
                Intrinsics.checkNotNull(manifestUrl);
                // An empty or missing manifest URL leaves the outcome at NO_CONFIG, which still
                // returns success.
                if (manifestUrl.length() != 0) {
                    // The minimum builds default to 1 when missing, so with no minimums only an
                    // installed build of 0 would count as forced.
                    int minAndroid = cfg.optInt("minAndroidBuild", 1);
                    JSONObject v = AppUpdater.fetchJson(manifestUrl);
                    // getInt, getLong and getString throw JSONException when build, size, sha256
                    // or url is missing. The catch below turns that into FAILED.
                    int build = v.getInt("build");
                    int minBuild = v.optInt("minBuild", 1);
                    long size = v.getLong("size");
                    // The hash is lowercased with Locale.ROOT, so the result does not depend on
                    // the device locale.
                    String sha256 = v.getString("sha256").toLowerCase(Locale.ROOT);
                    // the manifest's url may be relative to the manifest itself
                    URL url = new URL(new URL(manifestUrl), v.getString("url"));
                    String version = v.optString("version", "");
                    String publishedAt = v.optString("publishedAt", "");

                    // lastCheck is written only after the manifest has parsed successfully,
                    // whether or not an update is found.
                    prefs.edit().putLong("flutter.update.lastCheck", System.currentTimeMillis()).apply();
                    long ours = AppUpdater.installedVersionCode(ctx);
                    // Example: build 41 with 41 installed is up to date, and downloads up to 41
                    // are removed.
                    if (build <= ours) {
                        AppUpdater.deleteDownloadsUpTo(ctx, ours);
                        outcome = SyncStatus.UP_TO_DATE;
                    } else {
                        // Example: installed 40, minBuild 42, minAndroidBuild 1 gives max 42, and
                        // 40 < 42 makes the update forced.
                        boolean forced = ours < Math.max(minBuild, minAndroid);
                        // While the app is in the foreground nothing is downloaded, and the run
                        // still ends as success, so WorkManager does not retry it.
                        if (MainActivity.resumed) {
                            outcome = SyncStatus.DEFERRED_FOREGROUND;
                        } else {
                            Intrinsics.checkNotNull(publishedAt);
                            // A false answer ends the run as WAIT_FOR_UNMETERED, which is also a
                            // success.
                            if (!AppUpdater.mayDownloadNow(ctx, forced, publishedAt)) {
                                outcome = SyncStatus.WAIT_FOR_UNMETERED;
                            } else {
                                File apk = AppUpdater.downloadApk(ctx, url, build, size, sha256);
                                Intrinsics.checkNotNull(version);
                                // On API 26 and later without permission to request installs, only
                                // a notice is shown. On API 31 and later with that permission, the
                                // install is committed. Below 26, or on 26–30 with permission, a
                                // notice is shown.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        && !ctx.getPackageManager().canRequestPackageInstalls()) {
                                    AppUpdater.showUpdateNotice(ctx, version, null);
                                    outcome = SyncStatus.NOTIFIED;
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    AppUpdater.installApk(ctx, apk);
                                    outcome = SyncStatus.COMMITTED;
                                } else {
                                    AppUpdater.showUpdateNotice(ctx, version, null);
                                    outcome = SyncStatus.NOTIFIED;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Network, parse, URL and download errors all end here as FAILED.
                Log.w("ArabChatUpdater", "update check failed: " + e);
                outcome = SyncStatus.FAILED;
            }
        }
        // a failed check is retried a few times; everything else counts as success
        Result r;
        switch (outcome) {
            case FAILED:
                // getRunAttemptCount() values 0, 1 and 2 take the first branch; from 3 on the other result is
                // returned.
                r = getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
                break;
            default:
                r = Result.success();
                break;
        }
        return r;
    }
}
