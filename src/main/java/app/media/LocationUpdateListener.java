package app.media;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

// Keeps the best fix seen so far and settles once a fix is accurate enough.
public final class LocationUpdateListener implements C.a_2 {
    public final f6.o_2 best;
    public final float accuracy;
    public final f6.m_2 done;
    public final ArrayList listeners;
    public final LocationManager locationManager;
    public final SuccessCallback callback;

    public LocationUpdateListener(f6.o_2 best, float accuracy, f6.m_2 done, ArrayList listeners, LocationManager locationManager, SuccessCallback callback) {
        this.best = best;
        this.accuracy = accuracy;
        this.done = done;
        this.listeners = listeners;
        this.locationManager = locationManager;
        this.callback = callback;
    }

    /**
     * Every update may replace the best fix; an update with an accuracy at or under the threshold
     * posts a finish task to the main handler, and fixes without an accuracy never do.
     */
    @Override
    public final void onLocationChanged(Location loc) {
        f6.o_2 best = this.best;
        if (LocationUtils.isBetter((Location) best.n, loc)) {
            best.n = loc;
        }
        if (loc.hasAccuracy() && loc.getAccuracy() <= accuracy) {
            LocationUtils.mainHandler.post(new LocationTask(done, listeners, locationManager, best, callback, 1));
        }
    }
}
