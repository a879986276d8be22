/*
 * Runnable that completes a location request by calling LocationUtils.completeLocationFix with the
 * done flag, listener list, location manager, best-fix holder and callback it was built with.
 * LocationUpdateListener passes its own Ref objects in, so the fix it stored in best is the one
 * the completion step sees.
 */
package app.media;

import android.location.LocationManager;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

public final class LocationTask implements Runnable {
    public final int kind;
    public final Ref.BooleanRef done;
    public final ArrayList listeners;
    public final LocationManager locationManager;
    public final Ref.ObjectRef best;
    public final SuccessCallback callback;

    public LocationTask(Ref.BooleanRef done, ArrayList listeners, LocationManager locationManager, Ref.ObjectRef best, SuccessCallback callback, int kind) {
        this.kind = kind;
        this.done = done;
        this.listeners = listeners;
        this.locationManager = locationManager;
        this.best = best;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Both kinds make the same LocationUtils.completeLocationFix call; LocationUpdateListener
        // posts kind 1 once a fix is accurate enough.
        switch (kind) {
            case 0:
                LocationUtils.completeLocationFix(done, listeners, locationManager, best, callback);
                return;
            default:
                LocationUtils.completeLocationFix(done, listeners, locationManager, best, callback);
                return;
        }
    }
}
