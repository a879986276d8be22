/*
 * Handles the decline and hang-up buttons of call notifications. The intent must carry a
 * 36-character callId and an action, or it is dropped. If a MainActivity instance with a call
 * channel exists, the action is posted to its UI thread and nothing else is done here. Otherwise
 * the receiver acts on its own: it relays the action to the server through ServiceLauncher and,
 * for a hang-up, also resets audio and stops the call service.
 */
package com.welvirel.arabchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.media.CallAudio;
import app.media.CallNotifications;

import calls.CallServiceControl;

import app.util.DispatchRunnable;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import service.ServiceLauncher;

import support.TaskRunnable;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String callId = intent.getStringExtra("callId");
        // A missing callId, or one of any other length, is dropped silently, as is a null action.
        if (callId == null || callId.length() != 36) return;
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals("com.welvirel.arabchat.call.DECLINE")) {
            // Cancel this call's notification, then let the running app handle the decline;
            // without one, relay it to the server directly.
            CallNotifications.endCall(context, callId);
            // The call notification has already been ended at this point, whichever path handles
            // the decline.
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                MethodChannel channel = activity.callChannel;
                if (channel != null) {
                    // The runnable gets the activity, channel and callId, and is posted to the UI
                    // thread. Returning here skips the server relay.
                    activity.runOnUiThread(new DispatchRunnable(activity, channel, callId, 8));
                    return;
                }
            }
            ServiceLauncher.relay(context, "callDecline", callId);
            return;
        }
        if (action.equals("com.welvirel.arabchat.call.HANGUP")) {
            // Let the running app end the active call; otherwise reset audio, relay the
            // hang-up to the server and stop the call.
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                MethodChannel channel = activity.callChannel;
                if (channel != null) {
                    // Unlike the decline path, this runnable gets only the channel, not the
                    // callId.
                    activity.runOnUiThread(new TaskRunnable(13, channel));
                    return;
                }
            }
            // Audio is reset before the leave is relayed and the call service is stopped.
            CallAudio.resetAudio(context);
            ServiceLauncher.relay(context, "callLeave", callId);
            CallServiceControl.stop(context);
        }
    }
}
