// Stand-in for the Firebase Messaging client: A starts it, M hands the registration token to a callback,
// e0 is the push registration (null before a token was issued). Tokens are issued through
// FirebaseMessagingService's NEW_TOKEN start intent.
package r2;

import android.content.Context;
import kotlin.jvm.functions.Function1;

public final class f_2 {
    private static final String PREFS = "firebase_messaging_stand_in";

    private f_2() {
    }

    /** Starts the client; true once it is ready. */
    public static boolean A(Context context) {
        return context.getApplicationContext() != null;
    }

    /** Hands the current token, or null without a registration, to the callback. */
    public static void M(Context context, Function1<Object, Object> callback) {
        callback.invoke(e0(context));
    }

    public static String e0(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    public static void register(Context context, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }
}
