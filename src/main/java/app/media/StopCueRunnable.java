package app.media;

import kotlin.jvm.functions.Function0;

import plugins.PluginRegistrant;

/** Kind 0 runs the push callback that MainActivity left in PluginRegistrant, if any. */
public final class StopCueRunnable implements Runnable {
    public final int kind;

    public StopCueRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        Function0 callback = PluginRegistrant.callback;
        if (callback != null) {
            callback.invoke();
        }
    }
}
