package app.media;

import android.location.LocationManager;

import java.util.ArrayList;

public final class LocationTask implements Runnable {
    public final int kind;
    public final f6.m_2 done;
    public final ArrayList listeners;
    public final LocationManager locationManager;
    public final f6.o_2 best;
    public final SuccessCallback callback;

    public LocationTask(f6.m_2 done, ArrayList listeners, LocationManager locationManager, f6.o_2 best, SuccessCallback callback, int kind) {
        this.kind = kind;
        this.done = done;
        this.listeners = listeners;
        this.locationManager = locationManager;
        this.best = best;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Both kinds make the same LocationUtils.finish call; LocationUpdateListener posts kind 1
        // once a fix is accurate enough.
        switch (kind) {
            case 0:
                LocationUtils.finish(done, listeners, locationManager, best, callback);
                return;
            default:
                LocationUtils.finish(done, listeners, locationManager, best, callback);
                return;
        }
    }
}
