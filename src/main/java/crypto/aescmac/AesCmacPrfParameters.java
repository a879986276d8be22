/*
 * PRF parameters that carry only a key size in bytes. create accepts 16 or 32, while the
 * constructor takes any value. Equality and hashing depend on keySize alone.
 */
package crypto.aescmac;

import com.google.crypto.tink.prf.PrfParameters;

import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

public final class AesCmacPrfParameters extends PrfParameters {
    public final int keySize;

    public AesCmacPrfParameters(int keySize) {
        this.keySize = keySize;
    }

    public static AesCmacPrfParameters create(int keySize)
            throws InvalidAlgorithmParameterException {
        if (!(keySize == 16 || keySize == 32)) {
            // The message reports bits. Example: a size of 24 reads "Invalid key size 192".
            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 128-bit and 256-bit are supported", keySize * 8));
        }
        return new AesCmacPrfParameters(keySize);
    }

    @Override
    public boolean hasIdRequirement() {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AesCmacPrfParameters)) {
            return false;
        }
        AesCmacPrfParameters that = (AesCmacPrfParameters) o;
        return that.keySize == keySize;
    }

    @Override
    public int hashCode() {
        // The class object is part of the hash, so it differs from Objects.hash(keySize) alone.
        return Objects.hash(AesCmacPrfParameters.class, keySize);
    }

    @Override
    public String toString() {
        // Example: "AesCmac PRF Parameters (32-byte key)".
        return "AesCmac PRF Parameters (" + keySize + "-byte key)";
    }
}
