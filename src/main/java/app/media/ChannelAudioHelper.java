/*
 * Static wrappers for building notification channels and audio focus requests. A caller picks a
 * builder through newGainBuilder or newTransientDuckBuilder, configures it with the setter
 * helpers, builds the request itself and passes it to requestAudioFocus. createServiceChannel
 * always uses the channel id service, so repeated calls describe the same channel with possibly
 * different names.
 */
package app.media;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

public abstract class ChannelAudioHelper {
    public static NotificationChannel createServiceChannel(String name) {
        return new NotificationChannel("service", name, 1);
    }

    public static AudioFocusRequest.Builder newTransientDuckBuilder() {
        return new AudioFocusRequest.Builder(3);
    }

    public static void setBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void setAcceptsDelayedFocusGain(AudioFocusRequest.Builder builder) {
        builder.setAcceptsDelayedFocusGain(true);
    }

    public static void setFocusChangeListener(AudioFocusRequest.Builder builder, AudioFocusListener listener, Handler handler) {
        builder.setOnAudioFocusChangeListener(listener, handler);
    }

    public static void setAudioAttributes(AudioFocusRequest.Builder builder, AudioAttributes attributes) {
        builder.setAudioAttributes(attributes);
    }

    /**
     * The focus result returned by AudioManager is not passed back, so callers cannot tell whether
     * focus was granted.
     */
    public static void requestAudioFocus(AudioManager manager, AudioFocusRequest request) {
        manager.requestAudioFocus(request);
    }

    public static AudioFocusRequest.Builder newGainBuilder() {
        return new AudioFocusRequest.Builder(1);
    }
}
