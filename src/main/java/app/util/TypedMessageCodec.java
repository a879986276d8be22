/*
 * Constructing the codec creates the "arabchat/media" channel and registers itself as its handler,
 * so no separate setup call is needed. Requests go to a single-thread executor, which runs media
 * jobs one at a time in arrival order. dispose unregisters the handler and shuts the executor
 * down, letting already queued jobs finish.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.media.MediaJob;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media channel "arabchat/media": videoInfo and thumbnail run MediaJob 0 and 1 on a worker
 * thread (DispatchRunnable task 9) and reply on the main thread through handler.
 */
public final class TypedMessageCodec implements MethodChannel.MethodCallHandler, messaging.ChannelCodec {
    public final Context context;
    /**
     * The handler is bound to the main looper, where replies must be delivered.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BinaryMessenger messenger;
    private final MethodChannel channel;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TypedMessageCodec(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
        channel = new MethodChannel(messenger, "arabchat/media");
        channel.setMethodCallHandler(this);
    }

    /**
     * Returns this same instance typed as the messaging codec.
     */
    public messaging.ChannelCodec codec() {
        return this;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // videoInfo maps to MediaJob kind 0 and thumbnail to kind 1. Any other method replies
        // notImplemented without queueing work.
        int kind;
        if ("videoInfo".equals(call.method)) kind = 0;
        else if ("thumbnail".equals(call.method)) kind = 1;
        else {
            result.notImplemented();
            return;
        }
        executor.execute(new DispatchRunnable(new MediaJob(kind, context, call), this, result, 9));
    }

    public void dispose() {
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }
}
