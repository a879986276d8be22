/*
 * Runnable that reports a caught exception to a Flutter method-channel result once it is run,
 * which lets the report be posted to another thread. Kind 0 reports the error code install_failed,
 * and every other kind reports media_error. The message is the exception's toString, and details
 * are null.
 */
package app.media;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReporter implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorReporter(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    String message = error.toString();
                    result.error("install_failed", message, null);
                    return;
                }
            default:
                {
                    String message = error.toString();
                    result.error("media_error", message, null);
                    return;
                }
        }
    }
}
