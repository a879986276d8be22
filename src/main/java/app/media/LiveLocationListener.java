/*
 * Receives location updates for a LiveLocationService and forwards better fixes to Flutter. A new
 * fix replaces service.lastLocation only when LocationUtils.isBetterLocation accepts it; while the
 * service is sharing, each accepted fix also pushes the service's timeout out by 15 s and is sent
 * as a "fix" call over the service's method channel.
 */
package app.media;

import android.location.Location;
import android.os.Handler;

import androidx.core.location.LocationListenerCompat;

import com.welvirel.arabchat.LiveLocationService;

import io.flutter.plugin.common.MethodChannel;

public final class LiveLocationListener implements LocationListenerCompat {
    public final LiveLocationService service;

    public LiveLocationListener(LiveLocationService liveLocationService) {
        this.service = liveLocationService;
    }

    @Override
    public final void onLocationChanged(Location location) {
        boolean running = LiveLocationService.running;
        LiveLocationService service = this.service;
        Handler handler = LocationUtils.handler;
        if (LocationUtils.isBetterLocation(service.lastLocation, location)) {
            service.lastLocation = location;
            if (service.sharing) {
                service.rescheduleTimeout(15000L);
                MethodChannel channel = service.channel;
                // With no channel the fix is still stored but not sent.
                if (channel != null) {
                    channel.invokeMethod("fix", LocationUtils.locationToMap(location), null);
                }
            }
        }
    }
}
