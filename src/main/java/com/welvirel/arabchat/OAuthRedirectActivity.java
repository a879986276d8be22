/*
 * The redirect URI is forwarded with CLEAR_TOP and SINGLE_TOP. The app's own tasks are searched
 * for the first one whose base activity is MainActivity. If one is found, it is brought to the
 * front and the forward intent is started inside it. Otherwise the intent starts in a new task.
 * Any failure during delivery is only logged. The activity finishes in every case, including when
 * the intent has no data.
 */
package com.welvirel.arabchat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the OAuth redirect and forwards it to AppAuth's AuthorizationManagementActivity,
 * inside MainActivity's task when one exists and in a new task otherwise.
 */
public final class OAuthRedirectActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data;
        Intent src = getIntent();
        if (src != null) data = src.getData();
        else data = null;
        if (data != null) {
            // With CLEAR_TOP and SINGLE_TOP, an AuthorizationManagementActivity already in the
            // task is brought up and receives the URI through onNewIntent instead of a second copy
            // being stacked.
            Intent fwd = new Intent()
                    .setClassName(getPackageName(),
                            "net.openid.appauth.AuthorizationManagementActivity")
                    .setData(data)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Intrinsics.checkNotNullExpressionValue(fwd, "addFlags(...)");
            // Look for the task whose root is MainActivity.
            Object service = getSystemService("activity");
            ActivityManager am = service instanceof ActivityManager ? (ActivityManager) service : null;
            ActivityManager.AppTask host = null;
            if (am != null) {
                try {
                    for (ActivityManager.AppTask t : am.getAppTasks()) {
                        ActivityManager.RecentTaskInfo info = null;
                        try {
                            // getTaskInfo throws if the task has gone away. Such a task is treated
                            // as having no info and skipped.
                            info = t.getTaskInfo();
                        } catch (Exception e) {
                        }
                        ComponentName base = info != null ? info.baseActivity : null;
                        String className = base != null ? base.getClassName() : null;
                        if (MainActivity.class.getName().equals(className)) {
                            host = t;
                            break;
                        }
                    }
                } catch (Exception e) {
                    host = null;
                }
            }
            try {
                if (host != null) {
                    host.moveToFront();
                    // AppTask.startActivity launches the intent inside that task, so the flow
                    // continues on top of MainActivity.
                    host.startActivity(this, fwd, null);
                } else {
                    startActivity(fwd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Exception e) {
                // Only the exception's class name is logged, not the redirect URI.
                Log.w("MersalOAuthRedirect", "redirect delivery failed: " + e.getClass().getSimpleName());
            }
        }
        finish();
    }
}
