/*
 * Static wrappers that build notification channels with fixed ids and importances, look existing
 * channels up by id, and apply picture-in-picture, color space, vibration and language-range
 * calls. A channel built here has no effect until it is registered with a NotificationManager, and
 * lookups only find channels already registered under the same id.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.VibrationEffect;

import com.welvirel.arabchat.MainActivity;

import java.util.Locale;

/**
 * Thin wrappers around newer platform APIs: notification channels, picture-in-picture,
 * color spaces, vibration effects and language ranges.
 */
public abstract class NotificationHelper {

  /**
   * A channel is identified by its id, so a different id yields a separate channel rather than
   * altering an existing one.
   */
  public static NotificationChannel createCallsRequestChannel(String name) {
    return new NotificationChannel("calls_request_v1", name, NotificationManager.IMPORTANCE_DEFAULT);
  }
  
  public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }
  
  public static Locale.LanguageRange createLanguageRange(String name) {
    return new Locale.LanguageRange(name);
  }
  
  public static ColorSpace getSrgbColorSpace() {
    return ColorSpace.get(ColorSpace.Named.SRGB);
  }
  
  public static void enterPictureInPictureMode(MainActivity activity, PictureInPictureParams pictureInPictureParams) {
    activity.enterPictureInPictureMode(pictureInPictureParams);
  }
  
  public static void setPreferredColorSpace(
      BitmapFactory.Options options, ColorSpace colorSpace) {
    options.inPreferredColorSpace = colorSpace;
  }
  
  public static VibrationEffect createWaveformVibrationEffect(long[] pattern) {
    // Repeat index 0 replays the whole pattern from its start until the vibration is cancelled.
    return VibrationEffect.createWaveform(pattern, 0);
  }
  
  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }
  
  public static void setLockscreenVisibility(NotificationChannel channel) {
    // Public visibility shows the full notification content on the lock screen.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }
  
  public static void hideBadge(NotificationChannel callsIncomingChannel) {
    callsIncomingChannel.setShowBadge(false);
  }

  /**
   * Returns null when no channel with this id is registered; the id must match the one in
   * createLiveLocationChannel.
   */
  public static NotificationChannel getLiveLocationChannel(NotificationManager notificationManager) {
    return notificationManager.getNotificationChannel("live_location");
  }

  /**
   * Same lookup for the id used by createFcmFallbackChannel.
   */
  public static NotificationChannel getFcmFallbackChannel(NotificationManager notificationManager) {
    return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
  }
  
  public static NotificationChannel createCallsIncomingChannel(String name) {
    // High importance lets incoming-call notifications make sound and appear as heads-up, while
    // ongoing calls use low importance, which stays silent.
    return new NotificationChannel("calls_incoming_v1", name, NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createCallsMissedChannel(String name) {
    return new NotificationChannel("calls_missed_v1", name, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static NotificationChannel createCallsOngoingChannel(String name) {
    return new NotificationChannel("calls_ongoing_v1", name, NotificationManager.IMPORTANCE_LOW);
  }

  public static NotificationChannel createLiveLocationChannel(String name) {
    return new NotificationChannel("live_location", name, NotificationManager.IMPORTANCE_LOW);
  }
  
  public static NotificationChannel createUpdatesChannel(String name) {
    return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_HIGH);
  }
  
  public static NotificationChannel createUpdatesDoneChannel(String name) {
    return new NotificationChannel("updates_done", name, NotificationManager.IMPORTANCE_LOW);
  }
  
  public static NotificationChannel createFcmFallbackChannel(String name) {
    return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
  }
  
  public static void noOp() {
  }
}
