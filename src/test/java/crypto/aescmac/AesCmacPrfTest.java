/*
 * Checks that AES-CMAC PRF parameters accept only 16- and 32-byte key sizes and reject other sizes
 * with a message given in bits. It also checks that a key built from parameters and secret bytes
 * compares by byte content and refuses bytes whose length differs from the parameters.
 */
package crypto.aescmac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import org.junit.Test;

public class AesCmacPrfTest {
    @Test
    public void parametersAcceptOnly16And32ByteKeys() throws Exception {
        assertEquals(AesCmacPrfParameters.create(16), AesCmacPrfParameters.create(16));
        assertFalse(AesCmacPrfParameters.create(32).hasIdRequirement());
        try {
            AesCmacPrfParameters.create(24);
            fail();
        } catch (InvalidAlgorithmParameterException e) {
            // The 24 bytes passed in are reported as 192 bits (24 × 8), so create takes a byte
            // count while the message counts bits.
            assertEquals("Invalid key size 192; only 128-bit and 256-bit are supported", e.getMessage());
        }
    }

    @Test
    public void keySizeMustMatchParameters() throws Exception {
        byte[] bytes = new byte[32];
        bytes[0] = 7;
        AesCmacPrfParameters params = AesCmacPrfParameters.create(32);
        AesCmacPrfKey key = AesCmacPrfKey.create(params, SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get()));
        assertEquals(params, key.getParameters());
        assertNull(key.getIdRequirementOrNull());
        // A clone holds equal bytes in a separate array, so this passes only if equalsKey compares
        // content rather than identity.
        assertTrue(key.equalsKey(AesCmacPrfKey.create(params, SecretBytes.copyFrom(bytes.clone(), InsecureSecretKeyAccess.get()))));
        assertFalse(key.equalsKey(AesCmacPrfKey.create(params, SecretBytes.copyFrom(new byte[32], InsecureSecretKeyAccess.get()))));
        try {
            // Sixteen bytes against 32-byte parameters must fail whatever their values, so random
            // bytes suffice here.
            AesCmacPrfKey.create(params, SecretBytes.randomBytes(16));
            fail();
        } catch (GeneralSecurityException e) {
            assertEquals("Key size mismatch", e.getMessage());
        }
    }
}
