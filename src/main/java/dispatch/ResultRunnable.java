package dispatch;

import io.flutter.plugin.common.MethodChannel;

/** Replies success on the thread it runs on (kind 1: a done job without a value). */
public final class ResultRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ResultRunnable(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.success(null);
    }
}
