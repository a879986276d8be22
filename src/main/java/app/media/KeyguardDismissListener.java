/*
 * Answers a pending method-channel result with the outcome of a keyguard dismiss request. Only a
 * successful dismiss replies true; cancellation and error both reply false.
 */
package app.media;

import android.app.KeyguardManager;

import io.flutter.plugin.common.MethodChannel;

public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final MethodChannel.Result result;

    public KeyguardDismissListener(MethodChannel.Result result) {
        super();
        this.result = result;
    }

    @Override
    public final void onDismissCancelled() {
        result.success(Boolean.FALSE);
    }

    @Override
    public final void onDismissError() {
        result.success(Boolean.FALSE);
    }

    @Override
    public final void onDismissSucceeded() {
        result.success(Boolean.TRUE);
    }
}
