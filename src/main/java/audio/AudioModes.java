package audio;

import android.content.Context;
import android.media.AudioManager;

public final class AudioModes {
    private AudioModes() {
    }

    /** In a cellular call: the audio mode is ringtone or in call. */
    public static Boolean isInCellularCall(Context ctx) {
        int mode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL;
    }
}
