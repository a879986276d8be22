/*
 * Reacts to audio focus changes according to the type fixed at construction. Any type other than 0
 * passes the focus-change code unchanged to AudioSwitchManager.b.
 */
package app.media;

import android.media.AudioManager;
import android.os.Handler;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int type;
    public AudioFocusListener(int i) {
        this.type = i;
    }
    @Override
    public final void onAudioFocusChange(int i) {
        switch (this.type) {
        case 0:
            Handler handler = TonePlayer.mainHandler;
            return;
        default:
            AudioSwitchManager.b(i);
            return;
        }
    }
}
