// Stand-in for the Flutter embedding's BinaryMessenger (the Dart VM is not here): it carries method calls
// between the native handlers and a "Dart side" that the start example and the tests play. No byte codec.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    /** One call the native side sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** Every call sent to Dart, in order. */
    public final List<Sent> sentToDart = new CopyOnWriteArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Channels that have a native handler now. */
    public List<String> channels() {
        return new ArrayList<>(handlers.keySet());
    }

    /** Dart calls a native method; a channel without a handler answers notImplemented, as Flutter does. */
    public void callNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sentToDart.add(new Sent(channel, call));
        // No Dart code runs here to answer: a reply, if asked for, is notImplemented.
        if (callback != null) callback.notImplemented();
    }
}
