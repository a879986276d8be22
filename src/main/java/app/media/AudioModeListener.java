/*
 * Listens for audio mode changes and tells the main activity, on its UI thread, whether the device
 * is ringing or in a call, by running a CellularCallStateRunnable of kind 1.
 */
package app.media;

import android.media.AudioManager;

import com.welvirel.arabchat.MainActivity;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final MainActivity activity;

    public AudioModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onModeChanged(int mode) {
        // 1 = ringtone, 2 = in call.
        boolean inCall = mode == 2 || mode == 1;
        activity.runOnUiThread(new CellularCallStateRunnable(activity, inCall, 1));
    }
}
