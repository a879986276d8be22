// Stand-in for the flutter_webrtc plugin's AudioSwitchManager: keeps the last audio focus change it was told of.
package com.cloudwebrtc.webrtc.audio;

public final class AudioSwitchManager {
    public static volatile int lastFocusChange;

    public static void b(int focusChange) {
        lastFocusChange = focusChange;
    }
}
