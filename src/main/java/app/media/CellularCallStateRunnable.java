package app.media;

import com.welvirel.arabchat.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Tells the call channel that a cellular call started or ended (kind 1, from AudioModeListener);
 * dropped while the channel is not there.
 */
public final class CellularCallStateRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean inCall;
    public final int kind;

    public CellularCallStateRunnable(MainActivity activity, boolean inCall, int kind) {
        this.activity = activity;
        this.inCall = inCall;
        this.kind = kind;
    }

    @Override
    public void run() {
        MethodChannel channel = activity.callChannel;
        if (channel != null) {
            channel.invokeMethod(inCall ? "cellularCallStarted" : "cellularCallEnded", null);
        }
    }
}
