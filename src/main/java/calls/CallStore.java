package calls;

import storage.NonceStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nonces of the incoming-call notices: in memory (cache) and persisted, so a notice tapped
 * after the process was restarted is still accepted.
 */
public final class CallStore {
    public final SecureRandom random = new SecureRandom();
    public final ConcurrentHashMap<String, String> cache;
    public final NonceStore persisted;

    public CallStore(ConcurrentHashMap<String, String> cache, NonceStore persisted) {
        this.cache = cache;
        this.persisted = persisted;
    }

    /**
     * True when nonce is the one issued for callId. The nonce stays valid until the call's notice
     * ends (CallNotifications.endCall) or an answer removes it.
     */
    public boolean consumeNonce(String callId, String nonce) {
        if (callId == null || nonce == null) return false;
        String expected = cache.get(callId);
        if (expected == null) expected = persisted.get(callId);
        return expected != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8));
    }
}
