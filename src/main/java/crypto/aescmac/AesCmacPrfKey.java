package crypto.aescmac;

import Q3.i_2;

import f4.g_2;

import java.security.GeneralSecurityException;

import r2.f_2;

public final class AesCmacPrfKey extends f_2 {
    public final AesCmacPrfParameters parameters;
    public final g_2 key;

    public AesCmacPrfKey(AesCmacPrfParameters parameters, g_2 key) {
        super(11);
        this.parameters = parameters;
        this.key = key;
    }

    public static AesCmacPrfKey create(AesCmacPrfParameters parameters, g_2 key)
            throws GeneralSecurityException {
        // The key's byte length must equal the parameters' keySize, so 32-byte parameters reject a
        // 16-byte key.
        final int keyLength = ((g4.a_2) key.o).a.length;
        if (parameters.keySize != keyLength) {
            throw new GeneralSecurityException("Key size mismatch");
        }
        return new AesCmacPrfKey(parameters, key);
    }

    @Override
    public Integer E() {
        return null;
    }

    @Override
    public i_2 K() {
        return parameters;
    }
}
