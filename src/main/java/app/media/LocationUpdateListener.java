/*
 * Each location update is kept in best when LocationUtils.isBetterLocation prefers it over the
 * current best fix. A completion task is then posted to LocationUtils.handler once an update's
 * accuracy is within the limit. All fields are shared with the LocationTask it posts, so
 * completion works on the same state.
 */
package app.media;

import android.location.Location;
import android.location.LocationManager;

import androidx.core.location.LocationListenerCompat;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

// Keeps the best fix seen so far and settles once a fix is accurate enough.
public final class LocationUpdateListener implements LocationListenerCompat {
    public final Ref.ObjectRef best;
    public final float accuracy;
    public final Ref.BooleanRef done;
    public final ArrayList listeners;
    public final LocationManager locationManager;
    public final SuccessCallback callback;

    public LocationUpdateListener(Ref.ObjectRef best, float accuracy, Ref.BooleanRef done, ArrayList listeners, LocationManager locationManager, SuccessCallback callback) {
        this.best = best;
        this.accuracy = accuracy;
        this.done = done;
        this.listeners = listeners;
        this.locationManager = locationManager;
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location loc) {
        Ref.ObjectRef best = this.best;
        if (LocationUtils.isBetterLocation((Location) best.element, loc)) {
            best.element = loc;
        }
        // With accuracy 20, a fix reporting 15 posts completion and a fix reporting 25 does not. A
        // fix with no accuracy never posts. Each qualifying update posts another task.
        if (loc.hasAccuracy() && loc.getAccuracy() <= accuracy) {
            LocationUtils.handler.post(new LocationTask(done, listeners, locationManager, best, callback, 1));
        }
    }
}
