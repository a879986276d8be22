/*
 * Hosts the Flutter UI and connects it to native call handling through several method channels
 * that configureFlutterEngine opens on each attached engine. Call intents pass through
 * handleCallIntent, which consumes a one-time nonce before the call data goes to Dart. That data
 * is sent at once over the call channel, or kept in pendingIntentData when it arrives before that
 * channel exists. While CallService.activeCallId is set or the activity shows over the lock
 * screen, back presses only send the task to the back. Lifecycle callbacks keep the companion
 * flags, the call listeners, the proximity wake lock and picture-in-picture state in step with the
 * activity.
 */
package com.welvirel.arabchat

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Rational
import android.view.WindowManager
import app.media.AudioModeListener
import app.media.CallAudio
import app.media.CallNotifications
import app.media.CellularCallListener
import app.media.PlatformCallHandler
import app.media.ResultSupplier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import plugins.PluginRegistrant
import support.PipHelper
import service.ServiceLauncher
import support.TaskRunnable
import app.util.NotificationHelper
import app.util.TypedMessageCodec

class MainActivity: FlutterActivity() {

    companion object {
        /**
         * True from onResume until the next onPause.
         */
        @JvmField
        @Volatile
        var resumed: Boolean = false

        /** Live instance. */
        @JvmField
        @Volatile
        var instance: MainActivity? = null

        /** Live activity count. */
        @Volatile
        var instanceCount: Int = 0

        /**
         * Raised in configureFlutterEngine and lowered in cleanUpFlutterEngine, so it counts
         * engines currently attached to activities.
         */
        @Volatile
        var engineCount: Int = 0

    }

    /**
     * Reset to false each time a call intent passes validation in handleCallIntent.
     */
    var callShown: Boolean = false
    /**
     * True between onStop and the next onStart; onPictureInPictureModeChanged reads it to tell
     * that the PiP window was closed.
     */
    var stopped: Boolean = false
    /**
     * Holds the last value Flutter passed to setFrameworkHandlesBack, so refreshKeepAlive can
     * recompute back handling without a new request.
     */
    var inPip: Boolean = false
    /**
     * Non-null only after setProximityLock(true) created a lock; cleared again when it is turned
     * off.
     */
    var proximityLock: PowerManager.WakeLock? = null

    var audioModeListener: AudioModeListener? = null
    var phoneStateListener: CellularCallListener? = null
    /**
     * Call map from handleCallIntent, or null; kept here when the call channel is not there to
     * receive it.
     */
    var pendingIntentData: Any? = null

    var sharedContentChannel: MethodChannel? = null

    var soundHandler: TypedMessageCodec? = null

    @JvmField
    var pushChannel: MethodChannel? = null

    @JvmField
    var callChannel: MethodChannel? = null

    /**
     * Per-instance mirror of resumed, set in onResume and cleared in onPause.
     */
    var active: Boolean = false
    /**
     * Drives manual PiP entry on Android 8 to 11 in onUserLeaveHint and seamless resize on Android
     * 12+ in buildPipParams.
     */
    var pipEnabled: Boolean = false
    /**
     * Changed only through setShowOverLockscreen; it forces back handling on and makes
     * popSystemNavigator send the task back.
     */
    @JvmField
    var showOverLockscreen: Boolean = false

    /**
     * Bound to the main looper, so timeoutRunnable runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 15 s after each valid call intent, and removed in onDestroy.
     */
    val timeoutRunnable = TaskRunnable(12, this)

    /**
     * The request is ORed with an active call and lock-screen mode before it goes to super, so in
     * those states back is still routed through Flutter even when Flutter passes false.
     */
    override fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean) {
        inPip = frameworkHandlesBack
        super.setFrameworkHandlesBack(frameworkHandlesBack || CallService.activeCallId != null || showOverLockscreen)
    }

    /**
     * Android 8+ opens the app's notification settings, and older versions open the app details
     * page; a failure to start the activity is ignored.
     */
    fun openNotificationSettings() {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                )
            }
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns null below Android 8, where PiP params do not exist; the aspect ratio is a portrait
     * 9:16.
     */
    fun buildPipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val builder = NotificationHelper.createPictureInPictureParamsBuilder()
            .setAspectRatio(Rational(9, 16))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PipHelper.setSeamlessResizeEnabled(builder, pipEnabled)
        }
        return builder.build()
    }

    /**
     * Re-applies back handling after activeCallId or showOverLockscreen changes, reusing the
     * stored inPip request.
     */
    fun refreshKeepAlive() {
        super.setFrameworkHandlesBack(inPip || CallService.activeCallId != null || showOverLockscreen)
    }

    /**
     * Turning it on does nothing while a lock is held, and nothing is acquired on devices without
     * proximity wake-lock support.
     */
    fun setProximityLock(enabled: Boolean) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (enabled) {
            if (proximityLock?.isHeld == true) return
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ArabChat:proximity",
                ).apply {
                    setReferenceCounted(false)
                    // The lock is not reference counted and times out after 12 h (12 × 60 × 60 ×
                    // 1000 = 43,200,000 ms) if it is never released.
                    acquire(12L * 60 * 60 * 1000)
                }
            }
        } else {
            proximityLock?.let {
                try {
                    // With this flag the screen stays off until the sensor no longer reports
                    // something near; errors while releasing are ignored.
                    if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                } catch (_: Exception) {
                }
            }
            proximityLock = null
        }
    }

    fun setShowOverLockscreen(enabled: Boolean) {
        showOverLockscreen = enabled
        // API 27 and later use the activity methods, and older versions set or clear the
        // equivalent window flags; both paths show over the keyguard and turn the screen on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(enabled)
            setTurnScreenOn(enabled)
        } else if (enabled) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    /**
     * Registers at most once, returning when either listener exists. Android 12+ listens to audio
     * mode changes on the main executor, and older versions listen to the cellular call state.
     */
    fun registerCallListeners() {
        if (audioModeListener != null || phoneStateListener != null) return
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val l = AudioModeListener(this)
            am.addOnModeChangedListener(mainExecutor, l)
            audioModeListener = l
        } else {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
            val l = CellularCallListener(this)
            try {
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
                // Stored only when listen succeeds, so after a throw a later call can try again.
                phoneStateListener = l
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Works with nothing registered; each field is nulled whether or not removal succeeded.
     */
    fun unregisterCallListeners() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioModeListener?.let {
                try {
                    am.removeOnModeChangedListener(it)
                } catch (_: Exception) {
                }
            }
        }
        audioModeListener = null
        phoneStateListener?.let {
            @Suppress("DEPRECATION")
            (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.listen(it, PhoneStateListener.LISTEN_NONE)
        }
        phoneStateListener = null
    }

    /**
     * Returns null unless the intent carries one of the two call actions and a nonce the call
     * store accepts, which makes each such intent usable once.
     */
    fun handleCallIntent(intent: Intent?): Map<String, Any?>? {
        val action = intent?.action ?: return null
        if (action != "com.welvirel.arabchat.call.SHOW_INCOMING" &&
            action != "com.welvirel.arabchat.call.ANSWER"
        ) {
            return null
        }
        val callId = intent.getStringExtra("callId")
        val nonce = intent.getStringExtra("nonce")
        // The intent is rewritten to ACTION_MAIN and loses its nonce before validation, so a later
        // read of the same Intent object is ignored.
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra("nonce")
        // For an answer, the store's cache entry is removed and the persisted entry is nulled, but
        // only when the nonce was consumed.
        val valid = if (action == "com.welvirel.arabchat.call.ANSWER") {
            val store = CallNotifications.getCallStore(this)
            store.consumeNonce(callId, nonce)
                .also {
                    if (it) {
                        // Only when the nonce was consumed is an answered call removed from
                        // cache and its persisted entry set to null.
                        store.cache.remove(callId!!)
                        store.persisted.put(callId, null)
                    }
                }
        } else {
            CallNotifications.getCallStore(this).consumeNonce(callId, nonce)
        }
        if (!valid) return null
        callId!!
        // A valid call brings the activity over the lock screen and restarts the 15 s timeout;
        // removing it first leaves only one pending.
        setShowOverLockscreen(true)
        callShown = false
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 15_000)
        val answer = action == "com.welvirel.arabchat.call.ANSWER"
        // Answering ends the call's notification and hands "callAnswering" with the id to
        // ServiceLauncher.relay.
        if (answer) {
            CallNotifications.endCall(this, callId)
            ServiceLauncher.relay(this, "callAnswering", callId)
        }
        // An ANSWER intent with video=true yields {action: "answer", callId: id, video: true};
        // SHOW_INCOMING without the extra yields action "show" and video false.
        val result = mapOf(
            "action" to if (answer) "answer" else "show",
            "callId" to callId,
            "video" to intent.getBooleanExtra("video", false),
        )
        return result
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered only while EngineState.initialized is false.
        if (!EngineState.initialized) {
            PluginRegistrant.registerWith(flutterEngine)
        }
        engineCount++
        callChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "arabchat/call"
        ).apply {
            setMethodCallHandler(PlatformCallHandler(this@MainActivity, 4))
        }
        // A sound codec left from an earlier engine is disposed before a new one is bound to this
        // engine's messenger.
        soundHandler?.dispose()
        soundHandler = TypedMessageCodec(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "mersal/location")
            .setMethodCallHandler(PlatformCallHandler(this, 0))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "arabchat/sound")
            .setMethodCallHandler(PlatformCallHandler(this, 1))
        sharedContentChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "arabchat/native")
                .apply {
                    setMethodCallHandler(PlatformCallHandler(this@MainActivity, 2))
                }
        pushChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "arabchat/push")
            .apply {
                // PluginRegistrant.callback lives as long as the push channel and is cleared in
                // cleanUpFlutterEngine.
                PluginRegistrant.callback = ResultSupplier(0, this@MainActivity)
                setMethodCallHandler(PlatformCallHandler(this@MainActivity, 3))
            }
    }

    // During a call or on the lock screen, back only hides the task.
    override fun popSystemNavigator(): Boolean {
        if (CallService.activeCallId == null && !showOverLockscreen) {
            // Returning false leaves the pop to Flutter's default handling.
            return false
        }
        moveTaskToBack(true)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, which attaches and configures the engine, so the call data
        // is already held by then.
        pendingIntentData = handleCallIntent(intent)
        instanceCount++
        instance = this
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Stops the pending timeout from running on a destroyed activity.
        handler.removeCallbacks(timeoutRunnable)
        instanceCount--
        if (instance === this) instance = null
        // A configuration change recreates the activity; the call goes on.
        if (!isChangingConfigurations) {
            // An active call is left only on a real finish: CallAudio's cue stops and "callLeave"
            // goes to ServiceLauncher.relay.
            val callId = CallService.activeCallId
            if (callId != null) {
                CallAudio.stopCue()
                ServiceLauncher.relay(this, "callLeave", callId)
            }
            unregisterCallListeners()
            setProximityLock(false)
        }
        // Detached on every destroy, configuration changes included; configureFlutterEngine builds
        // a new call channel on the next attach.
        callChannel?.setMethodCallHandler(null)
        callChannel = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A shared-content intent only notifies Dart; other intents may request the update screen
        // and are then checked as call intents.
        if (intent.action == "com.welvirel.arabchat.action.OPEN_SHARED") {
            sharedContentChannel?.invokeMethod("sharedContent", null)
        } else {
            if (intent.getBooleanExtra("arabchat_open_update", false)) {
                sharedContentChannel?.invokeMethod("openUpdate", null)
            }
            if (intent.action == "com.welvirel.arabchat.call.OPEN") {
                // Rewritten so the same intent is not handled again; Dart is told to open the call
                // only while one is active.
                intent.action = Intent.ACTION_MAIN
                if (CallService.activeCallId != null) {
                    callChannel?.invokeMethod("openCall", null)
                }
            } else {
                val map = handleCallIntent(intent)
                if (map != null) {
                    val channel = callChannel
                    if (channel != null) {
                        channel.invokeMethod("callIntent", map)
                    } else {
                        // Kept until the engine's call channel is ready.
                        pendingIntentData = map
                    }
                }
            }
        }
    }

    override fun onPause() {
        resumed = false
        active = false
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(
        inBestPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        // Dart learns every PiP state change, before the dismissal check below.
        super.onPictureInPictureModeChanged(inBestPictureInPictureMode, newConfig)
        callChannel?.invokeMethod(
            "pipChanged", mapOf("inPip" to inBestPictureInPictureMode),
        )
        // Leaving PiP while stopped means the PiP window was closed.
        if (!inBestPictureInPictureMode && stopped) {
            callChannel?.invokeMethod("pipDismissed", null)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        active = true
        // Reclaims instance in case another activity instance took it.
        instance = this
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12, PiP is entered by hand when the user leaves.
        if (pipEnabled && Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R) {
            // PiP entry failures are ignored, so leaving the app still goes ahead.
            try {
                buildPipParams()?.let { NotificationHelper.enterPictureInPictureMode(this, it) }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Undoes configureFlutterEngine except for callChannel, which onDestroy clears.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        engineCount--
        pushChannel?.setMethodCallHandler(null)
        pushChannel = null
        soundHandler?.dispose()
        soundHandler = null
        PluginRegistrant.callback = null
    }
}
