package core;

import io.flutter.plugin.common.MethodChannel;

/** Delivers a computed value as the reply on the thread it runs on (kind 21). */
public final class DeliveryRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public DeliveryRunnable(int kind, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        result.success(value);
    }
}
