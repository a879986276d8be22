/*
 * Application start-up that times the call f_2.A(this) and logs the elapsed milliseconds only when
 * that call returns true, using the monotonic elapsedRealtime clock.
 */
package com.welvirel.arabchat;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import r2.f_2;

public final class MersalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Log how long Firebase initialisation took.
        long t = SystemClock.elapsedRealtime();
        if (f_2.A(this))
            Log.i("ArabChatPush", "Firebase ready in " + (SystemClock.elapsedRealtime() - t) + " ms");
    }

}
