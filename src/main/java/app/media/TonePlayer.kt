package app.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import audio.volumeToGain

/** Plays the bundled tone resources: short notification cues through a SoundPool and the
 *  selectable ring tones through a MediaPlayer or the system default ringtone. */
object TonePlayer {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** Shared pool for the cue sounds, created on first use. */
    private var soundPool: SoundPool? = null
    /** request stored so we can abandonAudioFocus */
    private var audioFocusRequest: AudioFocusRequest? = null
    /** application context used only for focus APIs */
    private var appContext: Context? = null

    /** Cache of tone name -> loaded sound id; reused across plays. */
    private val loadedSoundIds = HashMap<String, Int>()
    /** Sound ids whose loading has finished. */
    @JvmField
    val loadedIdSet = HashSet<Int>()
    /** Volumes of cues requested while their sound was still loading. */
    @JvmField
    val pendingVolumes = HashMap<Int, Float>()

    private val focusListener = AudioFocusListener()
    private val stopCueRunnable = StopCueRunnable()

    private val cueAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Play a notification cue by tone id. Returns false if unavailable. */
    fun playCue(ctx: Context, toneId: String, volume: Double): Boolean {
        appContext = ctx.applicationContext
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Cues play only when the ringer mode is normal, so vibrate and silent modes stay quiet
        // and the caller gets false.
        if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false
        // Full silence also while an in-call mode is active
        if (am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION) {
            return false
        }
        // Tone ids map to raw resources named "tone_<id>". An unknown id resolves to 0 and the cue
        // is reported unavailable.
        val resId = ctx.resources.getIdentifier("tone_$toneId", "raw", ctx.packageName)
        if (resId == 0) return false
        val vol = volumeToGain(volume.toFloat())
        // A gain of zero or less counts as unavailable rather than being played silently.
        if (vol <= 0f) return false
        // The pool is built once, on first use, and lets at most two cues sound at the same time.
        val pool = soundPool ?: SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(cueAttributes)
            .build().also {
                // Loading is asynchronous. A cue requested before its sound finished loading is
                // parked in pendingVolumes and played here, once, at the last volume requested.
                it.setOnLoadCompleteListener(SoundLoadCompleteListener())
                soundPool = it
            }
        // load runs only for a tone id not seen before. Later plays reuse the same sound id, even
        // while it is still loading.
        val soundId = loadedSoundIds.getOrPut(toneId) { pool.load(ctx.applicationContext, resId, 1) }
        if (soundId in loadedIdSet) {
            playPooledSound(pool, soundId, vol)
        } else {
            // Further requests during loading overwrite this volume, so loading completes with a
            // single play.
            pendingVolumes[soundId] = vol
        }
        return true
    }

    private class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {}
    }

    private class StopCueRunnable : Runnable {
        override fun run() {
            // This runs on the main looper after the delay. Without a stored context there is no
            // focus to give back.
            val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }
        }
    }

    @JvmStatic
    fun playPooledSound(pool: SoundPool, soundId: Int, vol: Float) {
        // Request transient audio focus for the cue; it is given back after a short delay
        val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest == null) {
                    // The request is built once and kept so the same object can later be passed to
                    // abandonAudioFocusRequest.
                    audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(cueAttributes)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build()
                }
                am.requestAudioFocus(audioFocusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(focusListener, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            }
        }
        // The cue plays whether or not focus was granted.
        pool.play(soundId, vol, vol, 1, 0, 1.0f)
        // Abandon focus after a short delay to allow sound to finish
        mainHandler.removeCallbacks(stopCueRunnable)
        // The pending release is removed first, so back-to-back cues restart the 1500 ms window.
        // Focus is held until 1.5 s after the last cue.
        mainHandler.postDelayed(stopCueRunnable, 1500)
    }

    /** Play the ring tone with the given id ("system", "silent" or a bundled tone name),
     *  stopping the previous one first. Returns false if nothing could start. */
    fun playRingtone(ctx: Context, toneId: String, volume: Double): Boolean {
        // The previous tone is always stopped and released first, so one ring tone plays at a
        // time. A failing stop is ignored so release still runs.
        mediaPlayer?.apply { try { stop() } catch (_: Exception) {}; release() }
        mediaPlayer = null
        ringtone?.stop()
        ringtone = null
        // "silent" counts as success once whatever was playing has been stopped.
        if (toneId == "silent") return true
        val vol = volumeToGain(volume.toFloat())
        if (toneId == "system") {
            // "system" plays the default notification sound. The volume argument is not applied on
            // this path.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return false
            val r = RingtoneManager.getRingtone(ctx, uri) ?: return false
            ringtone = r
            r.play()
            return true
        }
        val resId = ctx.resources.getIdentifier("tone_$toneId", "raw", ctx.packageName)
        if (resId == 0) return false
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mp = MediaPlayer.create(ctx, resId, attrs, am.generateAudioSessionId()) ?: return false
        mp.setVolume(vol, vol)
        // The player releases itself when done. The identity check keeps a newer player stored in
        // mediaPlayer from being cleared.
        mp.setOnCompletionListener(PlayerCompletionListener())
        mediaPlayer = mp
        mp.start()
        return true
    }

    @JvmField
    var mediaPlayer: MediaPlayer? = null
    private var ringtone: Ringtone? = null
}
