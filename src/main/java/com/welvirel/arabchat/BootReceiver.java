/*
 * Re-arms the app's background work after the device boots or the app package is replaced.
 * onReceive turns the broadcast action into a RearmPlan that holds a reason and three flags, and
 * ignores any other action. After a package replace it records the install as successful in
 * Flutter's shared preferences, clears the update notification and removes old downloads. If an
 * install had been committed or was pending, it also posts a one-time "update done" notice. It
 * then starts the service, makes sure a heartbeat alarm exists while the service is wanted, and
 * schedules the update check.
 */
package com.welvirel.arabchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.media.LocaleUtils;
import app.media.RearmPlan;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.TimeUnit;

import app.util2.ArabChatServiceHelper;

import service.ServiceLauncher;

import androidx.core.app.NotificationCompat;

import app.util.NotificationHelper;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        final RearmPlan plan;
        // A package replace sets all three flags to true. A full boot and a quick-boot power-on
        // share the reason "boot" but pass different flags.
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            plan = new RearmPlan("updated", true, true, true);
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            plan = new RearmPlan("boot", true, true, false);
        } else if ("android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            plan = new RearmPlan("boot", false, false, false);
        } else {
            plan = null;
        }
        // A null action matches no constant, since equals is called on the literal, so it lands
        // here and nothing happens.
        if (plan == null) return;

        // The package was just replaced: record the install as done and tell the user
        // if an update install had been committed or was pending.
        if (plan.packageUpdated) {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // This is true only when the stored status is "committed" or "pending". A missing key
            // returns null, which is in neither, so no notice is shown.
            boolean committed = ArraysKt.toSet(new String[]{"committed", "pending"}).contains(prefs.getString("flutter.update.lastInstallStatus", null));
            // Overwriting the status with "success" means a later replace broadcast will not post
            // the notice again unless another install sets the status back to committed or
            // pending.
            prefs.edit().putString("flutter.update.lastInstallStatus", "success").apply();
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.cancel(4712);
            // The version code of the package that is now installed is the bound passed to the
            // download cleanup.
            AppUpdater.deleteDownloadsUpTo(context, AppUpdater.installedVersionCode(context));
            if (committed) {
                String older;
                try {
                    @SuppressWarnings("deprecation")
                    String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // If the lookup throws or versionName is null, the string is empty, so the
                    // title string still gets an argument.
                    older = (v == null) ? "" : v;
                } catch (Exception e) {
                    older = "";
                }
                // Notification channels exist only from API 26 on. The "updates_done" channel is
                // created there before posting. Below 26 the builder's channel id is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.noOp();
                    NotificationChannel ch = NotificationHelper.createUpdatesDoneChannel(LocaleUtils.getLocalizedString(context, R.string.updates_done_channel));
                    context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
                }
                Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intrinsics.checkNotNullExpressionValue(open, "addFlags(...)");
                NotificationCompat.Builder b = new NotificationCompat.Builder(context, "updates_done");
                b.setSmallIcon(R.drawable.ic_notification);
                b.setColor(-14787585);
                b.setContentTitle(LocaleUtils.getLocalizedString(context, R.string.updates_done_title, older));
                b.setContentText(LocaleUtils.getLocalizedString(context, R.string.updates_done_body));
                // -1 is NotificationCompat.PRIORITY_LOW.
                b.setPriority(-1);
                b.setAutoCancel(true);
                // The notice removes itself after 12 hours (43,200,000 ms) if the user has not
                // tapped it.
                b.setTimeoutAfter(TimeUnit.HOURS.toMillis(12));
                // Request code 98 keeps this PendingIntent separate from the app's others.
                // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
                b.setContentIntent(PendingIntent.getActivity(context, 98, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                Notification n = b.build();
                Intrinsics.checkNotNullExpressionValue(n, "build(...)");
                try {
                    // The notice is posted under id 4713, which is not the 4712 cancelled above,
                    // so that cancel does not remove it.
                    context.getSystemService(NotificationManager.class).notify(4713, n);
                } catch (SecurityException e) {
                    // POST_NOTIFICATIONS denied: the notice is best-effort
                }
            }
        }

        // The service is started for every recognised action, before the alarm check below.
        ServiceLauncher.start(context, plan.reason);
        if (ServiceLauncher.isWanted(context)) {
            // 900000 ms is 15 minutes. When the plan says always re-arm, the alarm is scheduled
            // without first checking for an existing one.
            if (plan.alwaysRearm) {
                ArabChatServiceHelper.scheduleExactAlarm(context, 900000L, "heartbeat");
            } else {
                // FLAG_NO_CREATE makes getBroadcast return null instead of creating a
                // PendingIntent. The call therefore only checks whether a broadcast with request
                // code 7 aimed at HeartbeatReceiver already exists.
                int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
                boolean hasAlarm = PendingIntent.getBroadcast(context, 7,
                    new Intent(context, HeartbeatReceiver.class), flags) != null;
                if (!hasAlarm) {
                    ArabChatServiceHelper.scheduleExactAlarm(context, 900000L, "heartbeat");
                }
            }
        }
        // The periodic check is scheduled on every run. The plan then chooses between an early
        // check and one that runs only if it is due.
        AppUpdater.schedulePeriodicCheck(context);
        if (plan.updateCheckSoon) AppUpdater.checkSoon(context);
        else AppUpdater.checkIfDue(context);
    }
}
