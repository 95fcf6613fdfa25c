/*
 * Defines the engine contract SGSignVerifier drives: it picks a subclass by certificate type, or
 * NPKISignVerifier for a bare PublicKey, then calls engineInit, engineUpdate any number of times,
 * and engineVerify.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

public abstract class SignVerifierSPI {
    public abstract void engineInit(SGCertificate certificate) throws SGCryptoException, SGException;

    public abstract void engineInit(PublicKey pubKey) throws SGCryptoException, SGException;

    public abstract void engineUpdate(byte[] data) throws SGCryptoException, SGException;

    public abstract void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException, SGException;

    /**
     * SGSignVerifier.verify passes this result straight back to its caller.
     */
    public abstract boolean engineVerify(byte[] signedData) throws SGCryptoException, SGException;

    public abstract void engineReset();
}
