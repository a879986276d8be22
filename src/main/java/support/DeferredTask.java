/*
 * Runs one of two deferred jobs, chosen by kind, and casts owner and payload to what that kind
 * needs. Kind 22 uses only payload, as the channel to call. Kind 24 uses owner as the share
 * activity and payload as its intent.
 */
package support;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.media.ShareIntentHandler;

import com.welvirel.arabchat.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

/**
 * Kind 22 hands a push to MessagingService's running engine; kind 24 handles a share off the main
 * thread, then opens MainActivity with OPEN_SHARED when something was stored, and always finishes
 * the share activity.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DeferredTask(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 22:
                ((MethodChannel) payload).invokeMethod("wake", null);
                return;
            case 24: {
                Activity activity = (Activity) owner;
                try {
                    // The handler's boolean decides whether MainActivity opens. On false, the
                    // activity still finishes, without opening anything.
                    if (ShareIntentHandler.handleShareIntent(activity, (Intent) payload)) {
                        activity.startActivity(new Intent(activity, MainActivity.class)
                                .setAction("com.welvirel.arabchat.action.OPEN_SHARED")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                } catch (IOException e) {
                    // Only the exception's class name is logged.
                    Log.w("ExampleAppShare", "share failed: " + e.getClass().getSimpleName());
                } finally {
                    // This job runs off the main thread, so finish is posted to the UI thread. The
                    // finally block runs it after success, after false and after an IOException.
                    activity.runOnUiThread(activity::finish);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("DeferredTask kind " + kind);
        }
    }
}
