/*
 * A single-method contract that takes a requested output length and peerIdentity bytes, returns a
 * byte array and may throw GeneralSecurityException.
 */
package crypto.aescmac;

import java.security.GeneralSecurityException;

public interface CmacPrf {
    byte[] compute(int outputLength, byte[] peerIdentity) throws GeneralSecurityException;
}
