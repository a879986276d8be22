package A0;

import com.welvirel.arabchat.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Tells the call channel that a cellular call started or ended (kind 1, from AudioModeListener);
 * dropped while the channel is not there.
 */
public final class n_2 implements Runnable {
    public final MainActivity activity;
    public final boolean inCall;
    public final int kind;

    public n_2(MainActivity activity, boolean inCall, int kind) {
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
