package app.media;

import android.location.Location;
import android.os.Handler;

import com.welvirel.arabchat.LiveLocationService;

public final class LiveLocationListener implements C.a_2 {
    public final LiveLocationService service;

    public LiveLocationListener(LiveLocationService liveLocationService) {
        this.service = liveLocationService;
    }

    @Override
    public final void onLocationChanged(Location location) {
        boolean running = LiveLocationService.running;
        LiveLocationService service = this.service;
        Handler handler = LocationUtils.mainHandler;
        // Fixes that isBetterLocation rejects are dropped: lastLocation stays and the timeout is
        // not extended.
        if (LocationUtils.isBetterLocation(service.lastLocation, location)) {
            service.lastLocation = location;
            if (service.sharing) {
                // Each accepted fix while sharing pushes the timeout out 15 s; with no channel,
                // the fix is stored but not sent.
                service.rescheduleTimeout(15000L);
                D5.r_2 channel = service.channel;
                if (channel != null) {
                    channel.a("fix", LocationUtils.toMap(location), null);
                }
            }
        }
    }
}
