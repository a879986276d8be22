/*
 * onReceive stores a short status string under "flutter.update.lastInstallStatus", the key
 * BootReceiver reads after a package replace to decide on its "update done" notice. The possible
 * values are "pending", "success", "aborted" or "failed:" followed by the code and message. It
 * then branches on the status. The pending branch forwards the installer's confirmation intent.
 * Any status other than success, abort or pending enqueues a delayed UpdateWorker run.
 */
package com.welvirel.arabchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the PackageInstaller result for self-update sessions and records it. On
 * STATUS_PENDING_USER_ACTION the confirmation screen is launched directly when the app is in
 * front and otherwise offered through a notification; on failure a new update run is queued.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing status extra counts as STATUS_FAILURE, so it is stored as a failure and
        // triggers the retry below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("ArabChatUpdater", "install status=" + status + " " + msg);
        String state;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) state = "pending";
        else if (status == PackageInstaller.STATUS_SUCCESS) state = "success";
        else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) state = "aborted";
        else state = kotlin.text.StringsKt.trim((CharSequence) ("failed:" + status + " " + (msg == null ? "" : msg))).toString();
        // commit() writes synchronously, so the status is on disk before onReceive returns.
        // BootReceiver uses apply() for the same key.
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.update.lastInstallStatus", state).commit();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // API 33 added the typed getParcelableExtra. Older releases use the untyped form. Both
            // read the EXTRA_INTENT key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (confirm != null) {
                // A receiver has no task of its own, so the confirmation screen is started with
                // FLAG_ACTIVITY_NEW_TASK. When MainActivity is not resumed, the intent goes into a
                // notice with an empty version string instead.
                if (MainActivity.resumed) {
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    AppUpdater.showUpdateNotice(ctx, "", confirm);
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Failed install: run the update worker again in 30 minutes.
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UpdateWorker.class);
            TimeUnit unit = TimeUnit.MINUTES;
            Intrinsics.checkNotNullParameter(unit, "timeUnit");
            // The delay is 30 minutes, which is 1,800,000 ms.
            builder.setInitialDelay(unit.toMillis(30L), TimeUnit.MILLISECONDS);
            // This throws only if adding the delay to the current time would pass Long.MAX_VALUE.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= unit.toMillis(30L)) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }
            Set set = kotlin.collections.CollectionsKt.toSet(new LinkedHashSet<>());
            // The only requirement is a connected network. The other flags are off and no
            // content-URI triggers are given.
            Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, set);
            builder.setConstraints(constraints);
            OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
            WorkManager workManager = WorkManager.getInstance(ctx);
            List list = Collections.singletonList(request);
            // The unique name with REPLACE means a second failure swaps out a still-queued run
            // instead of adding another.
            workManager.enqueueUniqueWork("arabchat-update-now", ExistingWorkPolicy.REPLACE, list);
        }
    }
}
