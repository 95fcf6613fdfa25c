/*
 * Defines the engine contract SGSigner drives: it picks a subclass by key type, some loaded by
 * class name, then calls one engineInit, engineUpdate for each chunk of data, and engineSign for
 * the signature.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public abstract class SignerSPI {
    public abstract void engineInit(SGPrivateKey privateKey) throws SGCryptoException;

    public abstract void engineInit(PrivateKey privateKey) throws SGCryptoException;

    /**
     * Used by SGSigner.init when a certificate is passed along with the key.
     */
    public abstract void engineInit(SGPrivateKey privateKey, SGCertificate cert) throws SGCryptoException;

    public abstract void engineUpdate(byte[] data) throws SGCryptoException;

    public abstract void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException;

    public abstract void engineDoFinal();

    public abstract void engineReset();

    public abstract byte[] engineSign() throws SGCryptoException;
}
