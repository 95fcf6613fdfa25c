package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * Recipient of PKCS7 message
 */
public class Recipient {
    /* Encryption algorithm */
    private String keyEncryptionAlg;

    /* Encryption cert */
    private SGCertificate keyEncryptingCert;

    /**
     * Identifies the recipient's certificate inside the RecipientInfo.
     */
    private IssuerAndSerialNumber issuerAndSerialNumber;

    /**
     * Set by encryptKey when generating, or taken from the parsed RecipientInfo; decryptKey reads
     * it.
     */
    private byte[] encKey;

    /**
     * Recipient Constructor
     * 
     * @param cert key recipient certificate
     */
    public Recipient(SGCertificate cert) {
        // The certificate's key algorithm name selects the cipher and, in encryptKey, the OID
        // written to the RecipientInfo.
        keyEncryptingCert = cert;

        issuerAndSerialNumber = P7Utillities.getIssuerAndSerialNumber(cert);
        keyEncryptionAlg = keyEncryptingCert.getKeyAlgorithm();
    }

    /**
     * Recipient Constructor
     * 
     * @param rInfo recipient info
     */
    Recipient(RecipientInfo rInfo) {
        // Only key-transport recipient infos are read. keyEncryptingCert stays null, so an
        // instance built here is meant for decryptKey.
        KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(rInfo.getInfo());

        this.issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier());
        this.encKey = info.getEncryptedKey().getOctets();
        // Fixed to "RSA" whatever algorithm identifier the parsed info carries.
        this.keyEncryptionAlg = "RSA";
    }

    /**
     * get key encrytion algorithm
     * 
     * @return key encryption algorithm
     */
    String getKeyEncryptionAlgorithm() {
        return keyEncryptionAlg;
    }

    /**
     * get key recipient's certificate issuer and serial number
     * 
     * @return key recipient information
     */
    IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    /**
     * encrypts the key
     * 
     * @param key symectric key to encrypt
     * 
     * @return recipient info holding the encrypted key
     * 
     * @throws SGPkcs7Exception occur the error when key encryption is failed.
     */
    RecipientInfo encryptKey(byte[] key) throws SGPkcs7Exception {
        // The wrapped key is kept in encKey and also placed in the returned RecipientInfo.
        encKey = encrypt(key);

        return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(
                    issuerAndSerialNumber),
                new AlgorithmIdentifier(
                    new DERObjectIdentifier(OID.getAlgOid(
                            keyEncryptionAlg))),
                new DEROctetString(encKey)));
    }

    /**
     * decrypts the key
     * 
     * @param key private key to decrypt with
     * 
     * @return decrypted key
     * 
     * @throws SGPkcs7Exception occur the error when key decryption is failed.
     */
    byte[] decryptKey(SGPrivateKey key) throws SGPkcs7Exception {
        try {
            SGRsaCipher cipher = new SGRsaCipher(keyEncryptionAlg);

            cipher.init(key);

            return cipher.doFinal(encKey);
        } catch (Exception ex) {
            // Only the exception text is passed on; the original exception is not attached as a
            // cause.
            throw new SGPkcs7Exception(ex.toString());
        }
    }

    /* 키를 암호화 하는 함수 */
    private byte[] encrypt(byte[] key) throws SGPkcs7Exception {
        try {
            SGRsaCipher cipher = new SGRsaCipher(keyEncryptionAlg);

            cipher.init(keyEncryptingCert);

            return cipher.doFinal(key);
        } catch (Exception ex) {
            throw new SGPkcs7Exception(ex.toString());
        }
    }
}
