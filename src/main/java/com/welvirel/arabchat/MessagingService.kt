/*
 * Runs a foreground service that hosts a headless Flutter engine running backgroundMain and
 * answering it over a service method channel. onStartCommand picks a mode: persistent while the
 * app is visible, wake when a wake push arrives or a wake session is running, and stop otherwise.
 * In wake mode the service keeps itself alive with an idle check. computeNextDelay derives a
 * deadline from the last wake push, the last event, recent sessions and keepAliveUntil, and
 * stopIfIdle reposts itself until that deadline passes. It then sends Dart "wakeIdle" and stops 5
 * s later unless a new start or wake() removes stopRunnable. All timers run on the main-thread
 * handler, and onDestroy cancels them and releases the engine and wake lock.
 */
package com.welvirel.arabchat

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import app.media.ActionHandler
import app.media.BackgroundPluginRegistrant
import app.media.ChannelAudioHelper
import app.ServiceMode
import common.ForegroundHelper
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel
import runtime.AppUtils
import app.util2.ArabChatServiceHelper
import support.DeferredTask
import app.util.NotificationHelper

class MessagingService: Service() {

    companion object {
        private const val TAG = "ArabChatService"
        private const val NOTIFICATION_ID = 4711

        /**
         * Set only after a foreground start succeeds, and nulled on refusal or destroy.
         */
        @JvmField
        @Volatile
        var instance: MessagingService? = null

        @JvmField
        var wakeLock: PowerManager.WakeLock? = null
    }

    /**
     * Created on the first start that is not a stop, reused by later starts and destroyed in
     * onDestroy.
     */
    var backgroundEngine: FlutterEngine? = null
    @JvmField
    var backgroundChannel: MethodChannel? = null
    /**
     * One non-reference-counted partial lock, made on first use and reused for every acquire.
     */
    var messagingWakeLock: PowerManager.WakeLock? = null
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * True only during a wake session; a persistent start clears it.
     */
    @JvmField
    @Volatile
    var running = false
    /**
     * Time of the latest wake push, as the base of the 60 s settle window.
     */
    var lastWakeTime: Long = 0
    /**
     * Counts in computeNextDelay only when it is at or after lastWakeTime and positive.
     */
    @JvmField
    var lastEventTime: Long = 0
    /**
     * Moves only forward, through wake().
     */
    var keepAliveUntil: Long = 0
    /**
     * Records a refused foreground start so the next onStartCommand retries it first.
     */
    var foregroundFailed = false
    // Session → last seen time (epoch ms). Drives the wake/idle decision.
    @JvmField
    val sessionTimes = HashMap<String, Long>()

    val idleRunnable = Runnable { stopIfIdle() }
    val stopRunnable = Runnable { stopSelf() }

    /**
     * The hold time is clamped to 1–60 s, so wake(120_000) holds the lock for 60 s and wake(200)
     * for 1 s; since the lock is not reference counted, a new acquire replaces the earlier
     * timeout.
     */
    fun acquireWakeLock(ms: Long) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = messagingWakeLock ?: powerManager
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArabChat:messaging")
            .apply { setReferenceCounted(false) }.also { messagingWakeLock = it }
        lock.acquire(ms.coerceIn(1000L, 60_000L))
    }

    fun stopIfIdle() {
        // While the app is visible, or outside a wake session, this returns without reposting, and
        // no check runs until rescheduleIdleCheck is called again.
        if (!running || AppUtils.isAppVisible(this)) return
        val delay = computeNextDelay()
        if (delay > 0) {
            handler.postDelayed(idleRunnable, delay)
            return
        }
        Log.i(TAG, "wake mode idle: stopping")
        val c = backgroundChannel
        // Dart gets 5 s after "wakeIdle" before the service stops; without a channel it stops at
        // once.
        if (c != null) {
            c.invokeMethod("wakeIdle", null)
            handler.postDelayed(stopRunnable, 5000)
        } else {
            stopSelf()
        }
    }

    /**
     * Example: now=100,000, lastWakeTime=90,000 and lastEventTime=95,000 give settle 96,500. A
     * session seen at 98,000 with keepAliveUntil 0 gives 108,000. The target is 108,000 and the
     * delay 8,000 ms. With no event after the push, settle is push time + 60,000. A result of zero
     * or less means idle.
     */
    fun computeNextDelay(): Long {
        val now = System.currentTimeMillis()
        // Sessions unseen for over 10 s are dropped here, on every computation.
        sessionTimes.entries.removeIf { now - it.value > 10_000 }

        val event = lastWakeTime
        val session = sessionTimes.values.maxOrNull()
        val settle = if (lastEventTime >= event && lastEventTime > 0) {
            lastEventTime + 1500
        } else {
            event + 60_000
        }
        val candidates = arrayOf(
            settle,
            maxOf(session ?: 0L, keepAliveUntil).let { if (it > 0) it + 10_000 else 0L },
        )
        val target = candidates.maxOrNull() ?: 0L
        return target - now
    }

    fun rescheduleIdleCheck() {
        // Removing first keeps at most one idle check pending.
        handler.removeCallbacks(idleRunnable)
        if (!running) return
        val delay = computeNextDelay()
        if (delay <= 0) stopIfIdle() else handler.postDelayed(idleRunnable, delay)
    }

    /**
     * Keeps the wake session up for at least ms more: keepAliveUntil moves to now + ms (never
     * back), the wake lock is held for that long, a stop pending after wakeIdle is cancelled and
     * the idle check runs again.
     */
    fun wake(ms: Long) {
        keepAliveUntil = maxOf(keepAliveUntil, System.currentTimeMillis() + ms)
        acquireWakeLock(ms)
        handler.removeCallbacks(stopRunnable)
        rescheduleIdleCheck()
    }

    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The channel name comes from stored preferences, with a fixed default; below Android 8 no
        // channel is created.
        val name = getSharedPreferences("arabchat_service", Context.MODE_PRIVATE)
            .getString("channel", null) ?: "Background connection"
        NotificationHelper.noOp()
        val channel = ChannelAudioHelper.createServiceChannel(name)
        NotificationHelper.hideBadge(channel)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * Title and text come from stored preferences with fallbacks, and a tap opens the app's launch
     * intent. Deferred behaviour lets the system delay showing the notification.
     */
    fun buildNotification(): Notification {
        val prefs = getSharedPreferences("arabchat_service", Context.MODE_PRIVATE)
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, "service")
            .setSmallIcon(R.drawable.ic_mersal_foreground)
            .setColor(0xFF1E5BFF.toInt())
            .setContentTitle(prefs.getString("title", null)
                ?: getString(R.string.background_connection_notification_channel_name))
            .setContentText(prefs.getString("text", null) ?: "…")
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_DEFERRED,
            )
            .setContentIntent(tapIntent)
            .build()
    }

    /**
     * Returns false instead of throwing when the platform refuses the foreground start; API 34+
     * starts through ForegroundHelper.
     */
    fun startForegroundSafely(): Boolean {
        return try {
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundHelper.start(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (e: Exception) {
            Log.w("ArabChatService", "startForeground not allowed: $e")
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // On failure instance stays unset and the flag makes onStartCommand retry.
        if (startForegroundSafely()) {
            instance = this
        } else {
            foregroundFailed = true
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (foregroundFailed) foregroundFailed = !startForegroundSafely()
        val push = intent?.getStringExtra("wake")
        // Visible app: persistent; a wake push or a running wake session: wake; else stop.
        val mode = when {
            AppUtils.isAppVisible(this) -> ServiceMode.PERSISTENT
            push != null || running -> ServiceMode.WAKE
            else -> ServiceMode.STOP
        }
        if (mode == ServiceMode.STOP) {
            stopSelfResult(startId)
            return Service.START_NOT_STICKY
        }
        // Used only in log lines.
        val reason = intent?.getStringExtra("reason") ?: "sticky"
        // A refusal ends this start. Persistent mode asks ArabChatServiceHelper for a restart, and
        // wake mode is simply dropped.
        if (!foregroundFailed && startForegroundSafely()) {
            foregroundFailed = false
            instance = this
        } else {
            foregroundFailed = true
            Log.w(TAG, "foreground refused ($reason)" +
                    if (mode == ServiceMode.PERSISTENT) ": retrying later" else "")
            instance = null
            if (mode == ServiceMode.PERSISTENT) {
                ArabChatServiceHelper.scheduleRestart(this)
            }
            stopSelfResult(startId)
            return Service.START_NOT_STICKY
        }
        // A start in either mode cancels a stop still pending from an earlier wakeIdle.
        handler.removeCallbacks(stopRunnable)
        // A persistent start clears the stored restart attempt and ends any wake session, so the
        // idle check can no longer stop the service.
        if (mode == ServiceMode.PERSISTENT) {
            getSharedPreferences("arabchat_service", Context.MODE_PRIVATE)
                .edit().remove("restartAttempt").apply()
            if (running) {
                running = false
                handler.removeCallbacks(idleRunnable)
            }
        } else {
            running = true
            // Only a real push moves lastWakeTime; a restart of a running session keeps the old
            // value.
            if (push != null) lastWakeTime = System.currentTimeMillis()
            rescheduleIdleCheck()
        }
        if (backgroundEngine == null) {
            Log.i(TAG, "service up ($reason)")
            // The loader must be fully initialized before an engine is built from the app bundle.
            val loader = FlutterInjector.instance().flutterLoader().apply {
                if (!initialized()) startInitialization(applicationContext)
                ensureInitializationComplete(applicationContext, null)
            }
            // The third argument turns off automatic plugin registration, so plugins come only
            // from BackgroundPluginRegistrant.
            backgroundEngine = FlutterEngine(applicationContext, null, false).also { engine ->
                BackgroundPluginRegistrant.registerPlugins(engine)
                val executor = engine.dartExecutor
                backgroundChannel =
                    MethodChannel(executor.binaryMessenger, "arabchat/service").apply {
                        setMethodCallHandler(
                            ActionHandler(
                                1,
                                this@MessagingService,
                            ),
                        )
                    }
                // The channel handler is set before the entrypoint runs, so Dart's first calls
                // find a handler.
                executor.executeDartEntrypoint(
                    DartEntrypoint(
                        loader.findAppBundlePath(),
                        "package:arabchat/background/background_main.dart",
                        "backgroundMain",
                    ),
                    null,
                )
                // The 900,000 ms (15 min) heartbeat alarm is set only when the engine is created
                // in persistent mode.
                if (mode == ServiceMode.PERSISTENT) {
                    ArabChatServiceHelper.scheduleExactAlarm(this, 900_000L, "heartbeat")
                }
            }
        } else if (push != null) {
            // A push to a running engine posts a DeferredTask on the main handler; nothing is
            // posted without a channel.
            val channel = backgroundChannel
            if (channel != null) {
                handler.post(
                    DeferredTask(
                        22,
                        this,
                        channel,
                    ),
                )
            }
        }
        // Only persistent mode asks the system to restart the service after it is killed.
        return if (mode == ServiceMode.PERSISTENT) Service.START_STICKY else Service.START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Schedules a 3 s alarm only when the app counts as visible at removal.
        if (AppUtils.isAppVisible(this)) {
            ArabChatServiceHelper.scheduleExactAlarm(this, 3000L, "taskRemoved")
        }
    }

    override fun onDestroy() {
        instance = null
        handler.removeCallbacks(idleRunnable)
        handler.removeCallbacks(stopRunnable)
        running = false
        backgroundChannel?.setMethodCallHandler(null)
        backgroundChannel = null
        backgroundEngine?.destroy()
        backgroundEngine = null
        // Released only while held, as the lock may already have timed out.
        messagingWakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }
}
