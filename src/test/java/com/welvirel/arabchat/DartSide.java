/*
 * Lets tests act as the Dart side of a Flutter method channel. Each call sends a method to native
 * code and spins the main looper until one of the three result callbacks fires, then returns a
 * single value standing for success, error or not implemented.
 */
package com.welvirel.arabchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: calls a native method and runs the main looper until it replies. */
public final class DartSide {
    public static final String NOT_IMPLEMENTED = "notImplemented";

    private final BinaryMessenger messenger;

    public DartSide(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    /** The success value, "error:" + the error code, or NOT_IMPLEMENTED. */
    public Object call(String channel, String method, Object arguments) {
        // One-element arrays let the anonymous Result write values that the enclosing method reads
        // after the loop.
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        messenger.callNative(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; done[0] = true; }
            @Override public void error(String code, String message, Object details) { reply[0] = "error:" + code; done[0] = true; }
            @Override public void notImplemented() { reply[0] = NOT_IMPLEMENTED; done[0] = true; }
        });
        // The limit is a five-second wall-clock deadline. A method that never replies fails with
        // an AssertionError naming the channel and method rather than hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) throw new AssertionError(channel + " " + method + ": no reply");
            // Replies posted to the main looper only run when it is idled, so each pass drains it
            // before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply[0];
    }
}
