// Stand-in for the flutter_webrtc plugin's AudioSwitchManager: no WebRTC audio routing here, so focus changes end in it.
package com.cloudwebrtc.webrtc.audio;

public final class AudioSwitchManager {
    public static void b(int focusChange) {
    }
}
