/*
 * Shared protection logic for building and checking CMP messages. Both builder and parser compute
 * protection over getProtectedPart, the DER SEQUENCE of header followed by body. Protection is
 * either a signature with a private key or a DES MAC keyed from the authentication code. The
 * parser calls generateMac to recompute a received MAC, so both sides must hold the same authCode.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.cmp.mac.CBCBlockCipherMac;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.InvalidKeyException;

public class PKIMessageCommon {
    protected int type = 0;
    protected String referenceNumber;
    protected byte[] authCode;
    protected AlgorithmIdentifier protectionAlg;

    protected PKIMessageCommon(String referenceNumber, byte[] authCode) {
        this.referenceNumber = referenceNumber;
        this.authCode = authCode;
    }

    protected byte[] generateSign(ASN1Encodable header, ASN1Encodable body, SGPrivateKey priv)
            throws InvalidKeyException, SGException {
        // When no algorithm was chosen, signing falls back to SHA-256 with RSA and stores that
        // choice in protectionAlg.
        if (protectionAlg == null) {
            protectionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        }
        
        // The OID string is mapped to a signer algorithm name through OID.getAlgName.
        SGSigner signer = new SGSigner(OID.getAlgName(protectionAlg.getObjectId().getId()));
        signer.init(priv);
        signer.update(getProtectedPart(header, body));

        return signer.sign();
    }

    protected byte[] generateMac(ASN1Encodable header, ASN1Encodable body) throws SGCryptoException {
        byte[] salt = "aaaaabbbbb".getBytes();
        int iterationCount = 2;
        // A null authCode is treated as empty, so the key is then derived from the salt alone.
        byte[] authCodeData = authCode == null ? new byte[0] : authCode;

        new PBMParameter(salt, iterationCount);

        // generate Key
        byte[] keyBytes = new byte[salt.length + authCodeData.length];
        System.arraycopy(salt, 0, keyBytes, 0, salt.length);
        System.arraycopy(authCodeData, 0, keyBytes, salt.length, authCodeData.length);

        for (int i = 0; i < iterationCount; i++) {
            SGMessageDigest dig = new SGMessageDigest("SHA-1");
            dig.update(keyBytes);
            keyBytes = dig.digest();
        }

        byte[] key = new byte[8];
        System.arraycopy(keyBytes, 0, key, 0, key.length);

        // generate MAC
        CBCBlockCipherMac.DES_MAC mac = new CBCBlockCipherMac.DES_MAC();

        // Key setup errors are rethrown as SGCryptoException, so callers handle one checked type.
        try {
            mac.init(new KeyParameter(key));
        } catch (InvalidKeyException e) {
            throw new SGCryptoException(e);
        } catch (IllegalArgumentException e) {
            throw new SGCryptoException(e);
        }

        mac.update(getProtectedPart(header, body));

        // The MAC sizes the output buffer itself, and the whole result is returned as the
        // protection.
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);

        return out;
    }

    protected byte[] getProtectedPart(ASN1Encodable header, ASN1Encodable body) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(header);
        v.add(body);

        return new DERSequence(v).getDEREncoded();
    }
}
