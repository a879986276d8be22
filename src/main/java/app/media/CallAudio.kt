/*
 * Plays the call sounds: named cue tones through a MediaPlayer with signalling attributes, and an
 * incoming-call ring through a Ringtone or a looping MediaPlayer, plus repeating vibration chosen
 * by the ringer mode. The players, ringtone and vibrator it starts are kept in object fields, so
 * there is one cue and one ring at a time. playCue stops the old cue before it starts a new one,
 * and startRinging stops the old ring first. resetAudio stops both, then turns the speaker off and
 * puts AudioManager back in normal mode.
 */
package app.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import app.util.NotificationHelper
import compat.RingtoneSupport
import kotlin.jvm.internal.Ref

/** Call cues, ringing and vibration, kept apart from the chat and notification tones. */
object CallAudio {
    /**
     * Set only once a cue has started, and cleared by stopCue.
     */
    @JvmField
    var currentCuePlayer: MediaPlayer? = null
    /**
     * Holds the ring sound on versions below P; callRingtone holds it on P and later, so one ring
     * sets only one of them.
     */
    private var ringPlayer: MediaPlayer? = null
    private var callRingtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Cues use signalling usage, apart from the ringtone usage used for ringing.
     */
    private val cueAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Used for the vibration and also for the ring sound on both paths.
     */
    private val vibrateAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Names outside this set are ignored by playCue.
     */
    private val callCueNames = setOf(
        "tone_calling", "tone_ringback", "tone_busy",
        "tone_callend", "tone_join", "tone_leave",
    )

    /** Play a call cue: ringback and calling loop, busy repeats three times, the rest play once. */
    @JvmStatic
    fun playCue(ctx: Context, name: String) {
        // An unknown name returns before stopCue, so the cue already playing keeps going.
        if (name !in callCueNames) return
        stopCue()
        // getIdentifier gives 0 when no raw resource has this name, and the method then returns
        // quietly.
        val resId = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
        if (resId == 0) return
        try {
            val afd = ctx.resources.openRawResourceFd(resId) ?: return
            val mp = MediaPlayer()
            mp.setAudioAttributes(cueAttributes)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            // For example, tone_ringback gives loop true, while tone_busy gives loop false with a
            // count of 3.
            val loop = name == "tone_ringback" || name == "tone_calling"
            // Number of plays left for a non-looping cue
            var remaining = if (name == "tone_busy") 3 else 1
            mp.isLooping = loop
            // The count is boxed in an IntRef and handed with the loop flag to the completion
            // listener.
            mp.setOnCompletionListener(LoopingCompletionListener(Ref.IntRef().also { it.element = remaining }, loop))
            mp.prepare()
            mp.start()
            // Stored only after start succeeds, so stopCue only sees a player that got this far.
            currentCuePlayer = mp
        } catch (e: Exception) {
            Log.w("MessengerCallAudio", "cue $name: $e")
        }
    }

    @JvmStatic
    fun stopCue() {
        val mp = currentCuePlayer
        // The field is cleared before stopping, so a repeated call finds null; stop and release
        // each have their own try, so release still runs if stop throws.
        currentCuePlayer = null
        try { mp?.stop() } catch (_: Exception) {}
        try { mp?.release() } catch (_: Exception) {}
    }

    /** Ring and vibrate for an incoming call, following the ringer mode. */
    @JvmStatic
    fun startRinging(ctx: Context) {
        // Clears any earlier ring and vibration so repeated calls do not stack.
        stopRinging(ctx)
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mode = am.ringerMode

        // Vibrate unless the ringer is silent
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            // From Android S the vibrator comes from VibratorManager; before that from the
            // deprecated service.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (v.hasVibrator()) {
                // Starts at once, then 1000 ms on and 1000 ms off.
                val pattern = longArrayOf(0, 1000, 1000)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(
                            NotificationHelper.createWaveformVibrationEffect(pattern),
                            vibrateAttributes,
                        )
                    } else {
                        // Repeat index 0 loops the pattern from its start until cancel.
                        @Suppress("DEPRECATION") v.vibrate(pattern, 0, vibrateAttributes)
                    }
                    // Stored only if vibrate did not throw, so stopRinging cancels only a started
                    // vibration.
                    vibrator = v
                } catch (e: Exception) { Log.w("MessengerCallAudio", "vibrate: $e") }
            }
        }

        // Sound only when the ringer is fully on
        if (mode != AudioManager.RINGER_MODE_NORMAL) return
        // Uses the user's chosen ringtone, then the default one; if both are null only the
        // vibration runs.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
        try {
            // P and later play a Ringtone with the ring attributes set before play; older versions
            // use a looping MediaPlayer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                RingtoneManager.getRingtone(ctx, uri)?.apply {
                    audioAttributes = vibrateAttributes
                    RingtoneSupport.configure(this)
                    play()
                }?.also { callRingtone = it }
            } else {
                val mp = MediaPlayer()
                mp.setAudioAttributes(vibrateAttributes)
                mp.setDataSource(ctx, uri)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                ringPlayer = mp
            }
        } catch (e: Exception) { Log.w("MessengerCallAudio", "ring: $e") }
    }

    @JvmStatic
    fun stopRinging(ctx: Context) {
        // Each resource is stopped in its own try and its field is cleared even if stopping fails.
        try { callRingtone?.stop() } catch (_: Exception) {}
        callRingtone = null
        try {
            ringPlayer?.stop()
            ringPlayer?.release()
        } catch (_: Exception) {}
        ringPlayer = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    /** Stop all call audio and return routing to normal after a call. */
    @JvmStatic
    fun resetAudio(ctx: Context) {
        // Both sound paths and the vibration stop before the routing changes.
        stopCue()
        stopRinging(ctx)
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only available from Android S.
                am.clearCommunicationDevice()
            }
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) { Log.w("MessengerCallAudio", "reset audio: $e") }
    }
}
