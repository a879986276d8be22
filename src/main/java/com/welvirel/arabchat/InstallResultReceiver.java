package com.welvirel.arabchat;

import A0.c_2;

import L1.n_2;

import U5.j_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.support.v4.media.session.b_2;
import android.util.Log;

import f6.g_2;

import i2.d_2;
import i2.t_2;
import i2.u_2;

import j2.l_2;
import j2.p_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import r2.o_2;

/**
 * Receives the PackageInstaller result for self-update sessions and records it. On
 * STATUS_PENDING_USER_ACTION the confirmation screen is launched directly when the app is in
 * front and otherwise offered through a notification; on failure a new update run is queued.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        g_2.e(ctx, "ctx");
        g_2.e(intent, "intent");
        // A missing status defaults to STATUS_FAILURE, so it is recorded as failed and the update
        // is queued again.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("ArabChatUpdater", "install status=" + status + " " + msg);
        String state;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) state = "pending";
        else if (status == PackageInstaller.STATUS_SUCCESS) state = "success";
        else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) state = "aborted";
        else state = n6.g_2.q0("failed:" + status + " " + (msg == null ? "" : msg)).toString();
        // commit() writes synchronously, so the status is stored before the receiver returns.
        // BootReceiver reads "committed" or "pending" from it after the package is replaced.
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.update.lastInstallStatus", state).commit();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // The confirmation intent is carried in EXTRA_INTENT; on TIRAMISU and later it is read
            // through a version-specific call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = (Intent) c_2.n(intent);
            } else {
                confirm = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (confirm != null) {
                // Recent Android blocks activity starts from the background, so the screen is
                // launched directly only while the app is resumed. NEW_TASK is needed because ctx
                // is not an activity.
                if (MainActivity.resumed) {
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    b_2.d0(ctx, "", confirm);
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Failed install: run the update worker again in 30 minutes.
            n_2 builder = new t_2(UpdateWorker.class, 0);
            TimeUnit unit = TimeUnit.MINUTES;
            g_2.e(unit, "timeUnit");
            ((o_2) builder.o).g_3 = unit.toMillis(30L);
            // Keeps now plus the delay from overflowing a long; 30 minutes is 1,800,000 ms.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= ((o_2) builder.o).g_3) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }
            Set set = j_2.N0(new LinkedHashSet<>());
            d_2 constraints = new d_2(2, false, false, false, false, -1L, -1L, set);
            ((o_2) builder.o).j = constraints;
            u_2 request = (u_2) builder.b();
            p_2 workManager = p_2.j0(ctx);
            List list = Collections.singletonList(request);
            // Work is enqueued under the unique name "arabchat-update-now", so a repeat enqueue
            // targets that same named work rather than adding an unrelated request.
            new l_2(workManager, "arabchat-update-now", 1, list).V();
        }
    }
}
