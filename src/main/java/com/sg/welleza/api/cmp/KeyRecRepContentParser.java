/*
 * Parses a CMP key recovery response with the decryption logic inherited from
 * CertRepMessageParser. The overall status is checked once, then the CA certificates, the new
 * signing certificate and each historical key pair are collected. certs holds the signing
 * certificate first, then the history in its given order.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

public class KeyRecRepContentParser extends CertRepMessageParser {
    public KeyRecRepContentParser(SGPrivateKey signPriKey, SGPrivateKey kmPriKey) throws IOException {
        super(signPriKey, kmPriKey);
    }

    public void parse(ASN1Encodable obj) throws SGCryptoException, SGException, IOException {
        KeyRecRepContent repContent = KeyRecRepContent.getInstance(obj);

        checkPKIStatusInfo(repContent.getStatus());

        caPubs = repContent.getCaCerts() == null ? null : new DERSequence(repContent.getCaCerts()).getDEREncoded();

        if (repContent.getNewSigCert() != null) {
            certs.add(repContent.getNewSigCert().getDEREncoded());
        }

        // With no key-pair history, only the signing and CA certificates are kept, and
        // kmPriKeyBytes keeps its earlier value.
        if (repContent.getKeyPairHist() == null) {
            return;
        }

        CertifiedKeyPair[] keyPairs = repContent.getKeyPairHist();

        for (int i = 0; i < keyPairs.length; i++) {
            certs.add(getCertificate(keyPairs[i]));
        }
    }
}
