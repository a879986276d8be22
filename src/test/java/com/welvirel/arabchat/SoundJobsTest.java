/*
 * Robolectric tests that call the "arabchat/sound" method channel through a simulated Dart side
 * attached to a fully set-up MainActivity's Flutter engine, then check the shadowed SoundPool,
 * MediaPlayer, AudioManager and Vibrator. setUp installs global MediaPlayer hooks: every source
 * reports a 1000 ms length and every created player is recorded in creation order. Because of the
 * fixed length, advancing the paused main looper with idle drives completion, release and delayed
 * timers at exact simulated times. Tests find the players in use through static fields of
 * TonePlayer and CallAudio, or through last() for players those fields don't expose.
 */
package com.welvirel.arabchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import app.media.CallAudio;
import app.media.TonePlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private final ShadowAudioManager shadowAm = shadowOf(am);
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * registered in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Built in setUp only after the activity is set up, because the messenger comes from that
     * activity's Flutter engine.
     */
    private DartSide dart;

    @Before
    public void setUp() {
        // every source is a 1 s sound; raw descriptors are told apart by offset
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Recording each new player lets tests reach players that no static field exposes, such as
        // the system-sound and ringtone players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Nonzero ring and notification volumes give every test the same starting audio state.
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger());
    }

    /**
     * Reads kv in pairs, with the key at each even index and its value after it; an odd-length
     * array throws on the last key. For example ("tone", "leave", "volume", 0.5) becomes
     * {tone=leave, volume=0.5}. Returns the channel's reply, which is null for methods that answer
     * with no value.
     */
    private Object call(String method, Object... kv) {
        Map<String, Object> args = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("arabchat/sound", method, args);
    }

    private static void idle(long ms) {
        // Runs every main-looper callback due within the given simulated time, including media
        // completion after 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static State state(MediaPlayer p) {
        return shadowOf(p).getState();
    }
    private MediaPlayer last() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void playCueLoadsOncePlaysOnceLoadedAndHoldsFocusUntil1500msAfterTheLastCue() throws Exception {
        // Both cues arrive before the sound has loaded. Only one playback follows, and it uses the
        // later volume of 0.75.
        assertEquals(true, call("playCue", "tone", "leave", "volume", 0.5));
        assertEquals(true, call("playCue", "tone", "leave", "volume", 0.75));
        // The pool is read by reflection from a static field, since field.get(null) takes no
        // instance.
        Field field = TonePlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(null);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.tone_leave));
        // Simulated load completion; only now is the queued cue played.
        shadowOf(pool).notifyResourceLoaded(R.raw.tone_leave, true);
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.tone_leave).size());
        assertEquals(0.75f, shadowOf(pool).getResourcePlaybacks(R.raw.tone_leave).get(0).leftVolume, 0f);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowAm.getLastAudioFocusRequest().durationHint);
        // Timing check. The first cue played at time 0 and the second at 1000 ms. Focus is still
        // held at 2499 ms and released at 2500 ms, which is 1500 ms after the second cue. That
        // shows each cue restarts the release timer; timed from the first cue, focus would already
        // have been abandoned at 1500 ms.
        idle(1000);
        assertEquals(true, call("playCue", "tone", "leave", "volume", 1.0));
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.tone_leave).size());
        idle(1499);
        assertNull(shadowAm.getLastAbandonedAudioFocusRequest());
        idle(1);
        assertSame(shadowAm.getLastAudioFocusRequest().audioFocusRequest, shadowAm.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void playCueIsFalseOffNormalRingerInACallForAnUnknownToneOrZeroGain() {
        // Each refusal case is undone before the next one, so every false result comes from a
        // single cause.
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(false, call("playCue", "tone", "join", "volume", 1.0));
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(false, call("playCue", "tone", "join", "volume", 1.0));
        am.setMode(AudioManager.MODE_NORMAL);
        assertEquals(false, call("playCue", "tone", "nope", "volume", 1.0));
        assertEquals(false, call("playCue", "tone", "join", "volume", 0.0));
        // None of the refused calls requested audio focus.
        assertNull(shadowAm.getLastAudioFocusRequest());
    }

    @Test
    public void playRingtoneStopsWhatPlaysThenPlaysSilentSystemOrABundledTone() {
        assertEquals(true, call("playRingtone", "tone", "ringback", "volume", 0.5));
        MediaPlayer bundled = TonePlayer.mediaPlayer;
        assertEquals(R.raw.tone_ringback, shadowOf(bundled).getSourceResId());
        assertEquals(State.STARTED, state(bundled));
        assertEquals(0.5f, shadowOf(bundled).getLeftVolume(), 0f);
        // 1000 ms is the media length set in setUp, so the player has completed by now.
        idle(1000); // done: it releases itself
        assertEquals(State.END, state(bundled));
        assertNull(TonePlayer.mediaPlayer);

        assertEquals(true, call("playRingtone", "tone", "join", "volume", 1.0));
        bundled = TonePlayer.mediaPlayer;
        // Starting a new tone ends the previous bundled player and plays the default notification
        // sound through a new player.
        assertEquals(true, call("playRingtone", "tone", "system", "volume", 1.0));
        assertEquals(State.END, state(bundled));
        MediaPlayer system = last();
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), shadowOf(system).getDataSource());
        assertTrue(system.isPlaying());
        // "silent" stops what plays and still reports true; only an unknown tone name reports
        // false.
        assertEquals(true, call("playRingtone", "tone", "silent", "volume", 1.0));
        assertFalse(system.isPlaying());
        assertEquals(false, call("playRingtone", "tone", "nope", "volume", 1.0));
    }

    @Test
    public void callCuesPlayOnlyTheSixCallTonesRingbackLoopsBusyPlaysThreeTimes() {
        assertNull(call("callCue", "name", "tone_ringback"));
        MediaPlayer ringback = CallAudio.currentCuePlayer;
        assertTrue(ringback.isPlaying() && ringback.isLooping());
        // The bare name is accepted as well, and asking for the cue already playing keeps the same
        // player.
        assertNull(call("callCue", "name", "ringback"));
        assertSame(ringback, CallAudio.currentCuePlayer);
        assertNull(call("callCue", "name", "tone_busy"));
        assertEquals(State.END, state(ringback));
        MediaPlayer busy = CallAudio.currentCuePlayer;
        assertFalse(busy.isLooping());
        // The busy cue does not loop but plays three times: at 2000 ms it is still playing, and
        // after 3 × 1000 ms it has ended and cleared the current player.
        idle(2000);
        assertTrue(busy.isPlaying());
        idle(1000);
        assertEquals(State.END, state(busy));
        assertNull(CallAudio.currentCuePlayer);
        assertNull(call("callCue", "name", "tone_calling"));
        MediaPlayer calling = CallAudio.currentCuePlayer;
        assertTrue(calling.isLooping());
        assertNull(call("stopCallCue"));
        assertEquals(State.END, state(calling));
        assertNull(CallAudio.currentCuePlayer);
    }

    @Test
    public void ringingVibratesUnlessSilentRingsOnlyInNormalModeAndResetAudioStopsAll() {
        Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertNull(call("startRinging"));
        MediaPlayer ring = last();
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), shadowOf(ring).getDataSource());
        assertTrue(ring.isPlaying() && ring.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Android vibration pattern timings: start at once, vibrate 1000 ms, pause 1000 ms.
        assertArrayEquals(new long[] {0, 1000, 1000}, shadowOf(vibrator).getPattern());
        assertNull(call("stopRinging"));
        assertFalse(ring.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode ringing creates no player but still vibrates; in silent mode it does
        // neither.
        int made = players.size();
        assertNull(call("startRinging"));
        assertEquals(made, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());
        call("stopRinging");
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(call("startRinging"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(made, players.size());

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        call("callCue", "name", "tone_calling");
        call("startRinging");
        MediaPlayer cue = CallAudio.currentCuePlayer;
        ring = last();
        // A call mode and the speakerphone are set so resetAudio can be seen restoring both,
        // besides stopping the cue, the ringtone and the vibration.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(true);
        assertNull(call("resetAudio"));
        assertEquals(State.END, state(cue));
        assertFalse(ring.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
