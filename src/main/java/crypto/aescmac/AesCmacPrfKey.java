/*
 * A Tink PrfKey that pairs AesCmacPrfParameters with the secret key bytes. create checks that the
 * byte count matches the parameters' key size, while the public constructor accepts any pair. The
 * key has no ID requirement, matching the parameters' hasIdRequirement of false. equalsKey matches
 * only another AesCmacPrfKey.
 */
package crypto.aescmac;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.prf.PrfKey;
import com.google.crypto.tink.prf.PrfParameters;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;

public final class AesCmacPrfKey extends PrfKey {
    public final AesCmacPrfParameters parameters;
    public final SecretBytes key;

    /**
     * This constructor skips the size check that create performs.
     */
    public AesCmacPrfKey(AesCmacPrfParameters parameters, SecretBytes key) {
        super();
        this.parameters = parameters;
        this.key = key;
    }

    public static AesCmacPrfKey create(AesCmacPrfParameters parameters, SecretBytes key)
            throws GeneralSecurityException {
        final int keyLength = key.size();
        // Example: 32-byte parameters with a 16-byte key throw this exception.
        if (parameters.keySize != keyLength) {
            throw new GeneralSecurityException("Key size mismatch");
        }
        return new AesCmacPrfKey(parameters, key);
    }

    @Override
    public Integer getIdRequirementOrNull() {
        // Returning null here matches parameters that report no ID requirement.
        return null;
    }

    @Override
    public PrfParameters getParameters() {
        return parameters;
    }

    /** Same parameters and the same key bytes, compared in constant time. */
    @Override
    public boolean equalsKey(Key o) {
        if (!(o instanceof AesCmacPrfKey)) {
            return false;
        }
        AesCmacPrfKey that = (AesCmacPrfKey) o;
        return that.parameters.equals(parameters) && that.key.equalsSecretBytes(key);
    }
}
