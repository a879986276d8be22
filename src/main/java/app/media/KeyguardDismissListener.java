package app.media;

import android.app.KeyguardManager;

/**
 * Replies true only on a successful dismissal; cancellation and error both reply false.
 */
public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final C5.l_2 result;

    public KeyguardDismissListener(C5.l_2 result) {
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
