/*
 * Watches the telephony call state and reports to the Dart side over the main activity's call
 * channel whenever a cellular call starts or ends.
 */
package app.media;

import android.telephony.PhoneStateListener;

import com.welvirel.arabchat.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class CellularCallListener extends PhoneStateListener {
    public final MainActivity activity;

    public CellularCallListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        // Any state other than idle (0) means a cellular call is active.
        boolean inCall = state != 0;
        MethodChannel channel = activity.callChannel;
        // While callChannel is null the change is dropped rather than queued. invokeMethod is
        // given no result handler, so no reply from Dart is awaited.
        if (channel != null) {
            channel.invokeMethod(inCall ? "cellularCallStarted" : "cellularCallEnded", null, null);
        }
    }
}
