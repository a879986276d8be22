/*
 * One handler class serves five channels: each instance is bound to a kind, and onMethodCall
 * routes every call to the matching private method. Each method returns true once it has replied
 * or has handed the result to something that will reply, and false when it does not know the
 * method name. onMethodCall turns false into notImplemented. All branches work through the shared
 * activity and its application context, and several take-and-clear values the activity or
 * ShareIntentHandler hold.
 */
package app.media;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import app.util.DispatchRunnable;
import app.util.NotificationHelper;

import calls.CallServiceControl;

import com.welvirel.arabchat.CallService;
import com.welvirel.arabchat.LiveLocationService;
import com.welvirel.arabchat.MainActivity;
import com.welvirel.arabchat.MessagingService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Ref;

import service.ServiceLauncher;

/**
 * MainActivity's channels, by kind: 0 mersal/location, 1 arabchat/sound, 2 arabchat/native,
 * 3 arabchat/push, 4 arabchat/call. An unknown method replies notImplemented.
 */
public final class PlatformCallHandler implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;
    public final int kind;

    public PlatformCallHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A false value means the branch has not touched result. Any kind other than 0 to 3 falls
        // to the call channel in the default case.
        boolean handled;
        switch (kind) {
            case 0: handled = location(call, result); break;
            case 1: handled = sound(call, result); break;
            case 2: handled = nativeCall(call, result); break;
            case 3: handled = push(call, result); break;
            default: handled = callChannel(call, result); break;
        }
        if (!handled) result.notImplemented();
    }

    /**
     * A missing or null argument reads as false, so for example setProximity without "enabled"
     * turns the lock off.
     */
    private static boolean flag(MethodCall call, String key) {
        Boolean value = call.argument(key);
        return value != null && value;
    }

    private boolean location(MethodCall call, MethodChannel.Result result) {
        Context ctx = activity.getApplicationContext();
        switch (call.method) {
            case "status": {
                Map<String, Object> status = new HashMap<>();
                status.put("permission", LocationUtils.INSTANCE.hasLocationPermission(ctx));
                status.put("enabled", LocationUtils.INSTANCE.isLocationEnabled(ctx));
                result.success(status);
                return true;
            }
            // When arguments are omitted, accuracy defaults to 50f and the timeout to 15000 ms.
            // For example, a call with only accuracy 20 gives each listener 20f and keeps the 15 s
            // timeout.
            case "getCurrentLocation": {
                Number accuracy = call.argument("accuracy");
                Number timeoutMs = call.argument("timeoutMs");
                SuccessCallback callback = new SuccessCallback(result, 0);
                // Without permission the reply goes out through the callback with null, before
                // LocationManager is asked for updates.
                if (!LocationUtils.INSTANCE.hasLocationPermission(ctx)) {
                    callback.invoke(null);
                    return true;
                }
                LocationManager lm = ctx.getSystemService(LocationManager.class);
                // Every listener and the timeout task are given the same done flag, best-location
                // holder, listener list and callback.
                Ref.BooleanRef done = new Ref.BooleanRef();
                Ref.ObjectRef best = new Ref.ObjectRef();
                ArrayList listeners = new ArrayList();
                // One listener is registered per enabled provider on the main looper. If no
                // provider is enabled, nothing is registered and only the delayed task is left.
                for (String provider : LocationUtils.INSTANCE.getEnabledProviders(ctx)) {
                    LocationUpdateListener listener = new LocationUpdateListener(best,
                            accuracy != null ? accuracy.floatValue() : 50f, done, listeners, lm, callback);
                    listeners.add(listener);
                    lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                }
                // LocationTask kind 0 is posted on LocationUtils.handler to run once the timeout
                // has passed.
                LocationUtils.handler.postDelayed(new LocationTask(done, listeners, lm, best, callback, 0),
                        timeoutMs != null ? timeoutMs.longValue() : 15000L);
                return true;
            }
            case "startLive":
                ctx.startForegroundService(new Intent(ctx, LiveLocationService.class));
                result.success(null);
                return true;
            case "stopLive":
                ctx.stopService(new Intent(ctx, LiveLocationService.class));
                result.success(null);
                return true;
            default:
                return false;
        }
    }

    private boolean sound(MethodCall call, MethodChannel.Result result) {
        Context ctx = activity.getApplicationContext();
        // Volume is read for every sound method, but only playCue and playRingtone use it, with a
        // default of 1.0.
        Number volume = call.argument("volume");
        switch (call.method) {
            case "playCue":
                // playCue and playRingtone reply with the player's return value and return at
                // once. The other branches break to the shared success(null) below.
                result.success(TonePlayer.INSTANCE.playCue(ctx, call.argument("tone"), volume != null ? volume.doubleValue() : 1.0));
                return true;
            case "playRingtone":
                result.success(TonePlayer.INSTANCE.playRingtone(ctx, call.argument("tone"), volume != null ? volume.doubleValue() : 1.0));
                return true;
            case "callCue":
                CallAudio.playCue(ctx, call.argument("name"));
                break;
            case "stopCallCue":
                CallAudio.stopCue();
                break;
            case "startRinging":
                CallAudio.startRinging(ctx);
                break;
            case "stopRinging":
                CallAudio.stopRinging(ctx);
                break;
            case "resetAudio":
                CallAudio.resetAudio(ctx);
                break;
            default:
                return false;
        }
        result.success(null);
        return true;
    }

    private boolean nativeCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "takeSharedContent": {
                // The pending share is taken and then cleared, so a second call returns null until
                // a new share is stored.
                Object share = ShareIntentHandler.pendingShare;
                ShareIntentHandler.pendingShare = null;
                result.success(share);
                return true;
            }
            case "openNotificationSettings":
                activity.openNotificationSettings();
                result.success(null);
                return true;
            case "installUpdate":
                // No reply is sent here. The result goes to DispatchRunnable task 7, which runs on
                // a new thread along with the path argument.
                new Thread(new DispatchRunnable(activity, call.argument("path"), result, 7)).start();
                return true;
            case "dismissKeyguard":
                // The reply is left to KeyguardDismissListener, which holds result.
                activity.getSystemService(KeyguardManager.class)
                        .requestDismissKeyguard(activity, new KeyguardDismissListener(result));
                return true;
            default:
                return false;
        }
    }

    private boolean push(MethodCall call, MethodChannel.Result result) {
        Context ctx = activity.getApplicationContext();
        switch (call.method) {
            case "getPushToken":
                // The token reply is delivered through SuccessCallback kind 3.
                r2.f_2.M(ctx, new SuccessCallback(result, 3));
                return true;
            case "setPush":
                // A missing armed or enabled argument is stored as false. apply writes the
                // preferences asynchronously, so the reply can come before the write reaches disk.
                ctx.getSharedPreferences("arabchat_push", Context.MODE_PRIVATE).edit()
                        .putBoolean("armed", flag(call, "armed"))
                        .putBoolean("enabled", flag(call, "enabled")).apply();
                result.success(null);
                return true;
            case "startService":
                // The wanted flag is recorded before the service is started, and the call replies
                // with whatever ServiceLauncher.start returns.
                ServiceLauncher.setWanted(ctx, true);
                result.success(ServiceLauncher.start(ctx, "app"));
                return true;
            case "stopService":
                // The wanted flag is cleared before stopService, mirroring startService.
                ServiceLauncher.setWanted(ctx, false);
                ctx.stopService(new Intent(ctx, MessagingService.class));
                result.success(null);
                return true;
            default:
                return false;
        }
    }

    private boolean callChannel(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "takeCallIntent": {
                // Take-and-clear, as with takeSharedContent: the pending intent data is returned
                // once.
                Object data = activity.getPendingIntentData();
                activity.setPendingIntentData(null);
                result.success(data);
                return true;
            }
            case "callShown":
                activity.setCallShown(true);
                break;
            case "setProximity":
                activity.setProximityLock(flag(call, "enabled"));
                break;
            case "setShowOverLockscreen":
                activity.setShowOverLockscreen(flag(call, "enabled"));
                // refreshKeepAlive runs after every change to lockscreen display or the call
                // service.
                activity.refreshKeepAlive();
                break;
            case "watchCellular":
                if (flag(call, "enabled")) activity.registerCallListeners();
                else activity.unregisterCallListeners();
                break;
            case "setPipEnabled":
                activity.setPipEnabled(flag(call, "enabled"));
                // Below Android O only the flag is stored, because PiP params cannot be applied
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.setPictureInPictureParams(activity.buildPipParams());
                }
                break;
            case "enterPip":
                // Below Android O the reply is false without any attempt to enter PiP.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    result.success(false);
                    return true;
                }
                NotificationHelper.enterPictureInPictureMode(activity, activity.buildPipParams());
                // The reply is whether the activity is in PiP right after the request.
                result.success(activity.isInPictureInPictureMode());
                return true;
            case "startCallService":
                // A missing "video" argument starts an audio call.
                CallService.start(activity, call.argument("callId"), call.argument("name"), flag(call, "video"));
                activity.refreshKeepAlive();
                break;
            case "stopCallService":
                // CallServiceControl also clears CallService.activeCallId before stopping the
                // service.
                CallServiceControl.stop(activity);
                activity.refreshKeepAlive();
                break;
            default:
                return false;
        }
        result.success(null);
        return true;
    }
}
