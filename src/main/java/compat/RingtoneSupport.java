package compat;

import android.media.Ringtone;

public final class RingtoneSupport {
    private RingtoneSupport() {
    }

    /** API 28: the call ringtone loops until it is stopped. */
    public static void configure(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
