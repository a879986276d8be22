package q3;

import android.content.Context;
import android.media.AudioManager;

public final class a_2 {
    private a_2() {
    }

    /** In a cellular call: the audio mode is ringtone or in call. */
    public static Boolean R(Context ctx) {
        int mode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL;
    }
}
