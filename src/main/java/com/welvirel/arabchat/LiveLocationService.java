/*
 * Shares the live location from a foreground service that runs its own headless Flutter engine.
 * The first start does the setup: it builds the engine, attaches the "mersal/live_location"
 * channel, runs liveLocationMain and requests updates from each enabled provider. Later starts
 * reuse all of that and only move the 15 s deadline. The timeout runnable removes the notice and
 * stops the service, and both the stop intent and an expired deadline go through it. onDestroy
 * unregisters the listener, detaches the channel and destroys the engine.
 */
package com.welvirel.arabchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.location.LocationManagerCompat;

import app.media.ActionHandler;
import app.media.BackgroundPluginRegistrant;
import app.media.LiveLocationListener;
import app.media.LocaleUtils;
import app.media.LocationUtils;
import app.util.NotificationHelper;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

import support.TaskRunnable;

/**
 * Shares the live location: a foreground notice 7311 on "live_location", its own engine with the
 * "mersal/live_location" channel (ActionHandler kind 0), and location updates that go to the Dart
 * side as "fix". The service ends 15 s after the last better fix or wake, or on stop.
 */
public final class LiveLocationService extends Service {
    /**
     * Sent by the notice's stop action. onStartCommand answers it by running the timeout at once.
     */
    public static final String ACTION_STOP = "com.welvirel.arabchat.location.STOP";

    /** True while a LiveLocationService exists. */
    public static volatile boolean running;

    /**
     * The timeout and the location callbacks both run on this main looper, so they never run at
     * the same time.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Set when the Dart side said it is ready. */
    public volatile boolean ready;
    /** True once started for sharing; fixes go to the Dart side only then. */
    public volatile boolean sharing;
    public Location lastLocation;
    public FlutterEngine engine;
    public MethodChannel channel;

    private final LiveLocationListener listener = new LiveLocationListener(this);
    /**
     * Kind 11 removes the foreground notice and calls stopSelf on this service.
     */
    private final TaskRunnable timeout = new TaskRunnable(11, this);

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The stop goes through the same runnable as the timeout. A delayed timeout still
            // queued is removed in onDestroy.
            handler.post(timeout);
            return START_NOT_STICKY;
        }
        // Called on every non-stop start, so the notice is rebuilt with the latest preference
        // texts each time.
        startForeground(7311, buildNotification());
        sharing = true;
        // A null engine marks the first sharing start, so the engine, channel and location updates
        // are set up only once.
        if (engine == null) {
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            if (!loader.initialized()) loader.startInitialization(getApplicationContext());
            // Initialization must finish before the engine is built and findAppBundlePath is read.
            loader.ensureInitializationComplete(getApplicationContext(), null);
            // The last argument turns off automatic plugin registration, so the registrant on the
            // next line registers the plugins by hand.
            engine = new FlutterEngine(getApplicationContext(), null, false);
            BackgroundPluginRegistrant.registerPlugins(engine);
            channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "mersal/live_location");
            // The handler is installed before the entrypoint runs, so the first calls from the
            // Dart side find it.
            channel.setMethodCallHandler(new ActionHandler(0, this));
            engine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(loader.findAppBundlePath(),
                    "package:arabchat/location/live_location_main.dart", "liveLocationMain"), null);
            LocationManager lm = getSystemService(LocationManager.class);
            for (String provider : LocationUtils.INSTANCE.getEnabledProviders(this)) {
                try {
                    // Minimum interval 1000 ms and minimum distance 0 m, so each provider reports
                    // about once a second whether or not the device moves.
                    lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // no location permission: the service times out without fixes
                }
            }
        }
        // Each start allows 15 s. For example, a start at t=0 followed by wake(15000) at t=10 s
        // moves the stop to t=25 s.
        rescheduleTimeout(15000L);
        return START_NOT_STICKY;
    }

    /** Keeps the service up for ms more. */
    public void wake(long ms) {
        rescheduleTimeout(ms);
    }

    public void rescheduleTimeout(long ms) {
        // Removing first leaves a single pending timeout, so the latest call sets the deadline,
        // even when it is shorter than the one before.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ms);
    }

    /** The notice from the "mersal_live_service" preferences the Dart side sets. */
    public Notification buildNotification() {
        // A missing channel, title or stop text falls back to a localized string. A missing "text"
        // leaves the notice without content text.
        SharedPreferences prefs = getSharedPreferences("mersal_live_service", MODE_PRIVATE);
        NotificationManager nm = getSystemService(NotificationManager.class);
        String channelName = prefs.getString("channel", null);
        if (channelName == null) channelName = LocaleUtils.getLocalizedString(this, R.string.live_location_channel);
        // Re-creating a channel with the same id updates its name, so a changed "channel" value
        // takes effect.
        nm.createNotificationChannel(NotificationHelper.createLiveLocationChannel(channelName));
        String title = prefs.getString("title", null);
        String stop = prefs.getString("stop", null);
        PendingIntent stopIntent = PendingIntent.getService(this, 7311,
                new Intent(this, LiveLocationService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "live_location")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : LocaleUtils.getLocalizedString(this, R.string.live_location_title))
                .setContentText(prefs.getString("text", null))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, stop != null ? stop : LocaleUtils.getLocalizedString(this, R.string.live_location_stop), stopIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        running = false;
        sharing = false;
        handler.removeCallbacks(timeout);
        LocationManagerCompat.removeUpdates(getSystemService(LocationManager.class), listener);
        if (channel != null) channel.setMethodCallHandler(null);
        // The engine is still null when the service only ever received a stop intent.
        if (engine != null) engine.destroy();
        super.onDestroy();
    }
}
