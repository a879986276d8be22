package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Call nonces persisted by call id; putting null removes one. */
public final class NonceStore {
    private final SharedPreferences prefs;

    /** With deviceProtected the nonces live in device-protected storage, readable before unlock. */
    public NonceStore(Context ctx, boolean deviceProtected) {
        Context storage = deviceProtected ? ctx.createDeviceProtectedStorageContext() : ctx;
        prefs = storage.getSharedPreferences("arabchat_call_nonces", Context.MODE_PRIVATE);
    }

    public String get(String callId) {
        return prefs.getString(callId, null);
    }

    public void put(String callId, String nonce) {
        if (nonce == null) prefs.edit().remove(callId).apply();
        else prefs.edit().putString(callId, nonce).apply();
    }
}
