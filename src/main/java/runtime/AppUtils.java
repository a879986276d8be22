package runtime;

import android.content.Context;

import com.welvirel.arabchat.MainActivity;

public final class AppUtils {
    private AppUtils() {
    }

    /** True while MainActivity is started and not yet stopped. */
    public static boolean isAppVisible(Context ctx) {
        MainActivity activity = MainActivity.instance;
        return activity != null && !activity.getStopped() && !activity.isFinishing();
    }
}
