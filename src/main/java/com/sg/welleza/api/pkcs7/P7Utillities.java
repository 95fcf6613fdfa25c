/*
 * Static helpers shared by the PKCS#7 classes. They build an IssuerAndSerialNumber from a
 * certificate. They wrap DER bytes in PEM armour between the PKCS7 header and footer lines. They
 * map a parsed message's content type to a small integer code.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.stream.PEMOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class P7Utillities {
    static final String P7_HEADER = "-----BEGIN PKCS7-----";

    static final String p7_FOOTER = "-----END PKCS7-----";

    public static IssuerAndSerialNumber getIssuerAndSerialNumber(
        SGCertificate cert) {
        // The issuer DN is cast to X509Name, so this holds only when getIssuerDN returns that
        // type; otherwise a ClassCastException is thrown.
        return new IssuerAndSerialNumber((X509Name) cert.getX509Certificate()
                                                        .getIssuerDN(), cert
            .getX509Certificate().getSerialNumber());
    }

    public static String toPEM(byte[] derEncoded) {
        ByteArrayOutputStream baos = null;
        PEMOutputStream bos = null;

        try {
            baos = new ByteArrayOutputStream();
            bos = new PEMOutputStream(baos, P7_HEADER, p7_FOOTER);
            bos.write(derEncoded);
            bos.flush();

            // The PEM text is taken from the byte buffer once the PEM stream has been flushed, and
            // the stream is closed afterwards in the finally block.
            return baos.toString();
        } catch (IOException ex) {
            // IOException is rethrown unchecked, so callers of toPEM never handle a checked
            // exception.
            throw new RuntimeException(ex);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * get p7 message type
     * 
     * @param derEncoded DEREncoded pkcs7
     * 
     * @return message type type info
     * 
     * @throws SGPkcs7Exception
     *             when input message is invalid
     */
    public static int getP7MessageType(byte[] derEncoded)
        throws SGPkcs7Exception {
        ContentInfo contentInfo = SGPKCS7Data.getContentInfo(derEncoded);

        // Codes are data 0, signedData 1, envelopedData 2 and signedAndEnvelopedData 3; any other
        // content type, for example encryptedData, ends in the exception below.
        if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
            return 1;
        } else if (contentInfo.getContentType()
                                  .equals(PKCSObjectIdentifiers.envelopedData)) {
            return 2;
        } else if (contentInfo.getContentType()
                                  .equals(PKCSObjectIdentifiers.signedAndEnvelopedData)) {
            return 3;
        } else if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
            return 0;
        } else {
            throw new SGPkcs7Exception("not supported content type: " +
                                       contentInfo.getContentType().getId());
        }
    }

    /**
     * get pkcs7 message type
     * 
     * @param pemEncoded PEMEncoded pkcs7
     * 
     * @return message type
     * 
     * @throws SGPkcs7Exception
     *             when input message is invalid
     */
    public static int getP7MessageType(String pemEncoded)
        throws SGPkcs7Exception {
        // The text becomes bytes in the platform default charset and is then handled exactly as by
        // the byte[] overload.
        return getP7MessageType(pemEncoded.getBytes());
    }
}
