/*
 * Parses a CMP certificate response into DER-encoded certificates and CA certificates, plus a
 * decrypted key-management private key and session key when the response carries them. parse walks
 * each response, runs the inherited status check and passes each certified key pair to
 * getCertificate. getCertificate unwraps the RSA-encrypted symmetric keys and decrypts the DES-OFB
 * payloads through CipherFuncs. Results collect in the fields the getters return, so parse must
 * run before the getters are read.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CertRepMessageParser extends CertRepMessageCommon {
    /**
     * This list grows across parse calls and is never cleared. getCertificates returns the list
     * itself, in response order.
     */
    protected List certs = new ArrayList();
    protected byte[] caPubs = null;
    /**
     * Holds only the last symmetric key decrypted; a later key pair or encrypted certificate
     * overwrites it.
     */
    protected byte[] symmKey;
    protected byte[] kmPriKeyBytes;

    protected SGPrivateKey signPriKey;
    protected SGPrivateKey kmPriKey;

    public CertRepMessageParser(SGPrivateKey signPriKey, SGPrivateKey kmPriKey) throws IOException {
        this.signPriKey = signPriKey;
        this.kmPriKey = kmPriKey;
    }

    public void parse(ASN1Encodable obj) throws SGCryptoException, SGException, IOException {
        CertRepMessage certRepMsg = CertRepMessage.getInstance(obj);

        // The CA certificates are re-encoded as one DER SEQUENCE, or caPubs stays null when the
        // response has none.
        caPubs = certRepMsg.getCaPubs() == null ? null : new DERSequence(certRepMsg.getCaPubs()).getDEREncoded();

        CertResponse[] responses = certRepMsg.getResponse();

        for (int i = 0; i < responses.length; i++) {
            checkPKIStatusInfo(responses[i].getStatus());
            certs.add(getCertificate(responses[i].getCertifiedKeyPair()));
        }
    }

    public byte[] getCaPubs() {
        return caPubs;
    }

    public List getCertificates() {
        return certs;
    }

    public byte[] getKMPrivateKey() {
        return kmPriKeyBytes;
    }

    public byte[] getSessionKey() {
        return symmKey;
    }

    public byte[] getCertificate(CertifiedKeyPair keyPair) throws SGCryptoException, SGException {
        EncryptedValue prvKey = keyPair.getPrivateKey();

        // The private key of the pair is unwrapped with signPriKey. RSA decryption yields the DES
        // key, which then decrypts the value into kmPriKeyBytes.
        if (prvKey != null && prvKey.getEncSymmKey() != null) {
            symmKey = CipherFuncs.decryptRSA(signPriKey, prvKey.getEncSymmKey().getBytes());
            kmPriKeyBytes = CipherFuncs.decryptDES_OFB(symmKey, prvKey.getEncValue().getBytes());
        }

        // check cert
        if (keyPair.getCertOrEncCert().getCertificate() != null) {
            return keyPair.getCertOrEncCert().getCertificate().getX509v3PKCert().getDEREncoded();
        }

        EncryptedValue encCert = keyPair.getCertOrEncCert().getEncryptedCert();

        if (encCert == null) {
            throw new IllegalStateException("Invalid CertOrEncCert data.");
        }

        // An encrypted certificate is unwrapped with kmPriKey instead, and its decrypted bytes are
        // returned as the certificate.
        if (encCert.getEncSymmKey() != null) {
            symmKey = CipherFuncs.decryptRSA(kmPriKey, encCert.getEncSymmKey().getBytes());
            return CipherFuncs.decryptDES_OFB(symmKey, encCert.getEncValue().getBytes());
        }

        throw new IllegalStateException("cannot get Km Certificate!");
    }
}
