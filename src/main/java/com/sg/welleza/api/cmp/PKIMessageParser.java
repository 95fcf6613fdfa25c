/*
 * Reads a received CMP PKIMessage and checks it against the request side. parse must run first,
 * since getHeader, getBody and verify all read the parsed message. verify picks MAC or signature
 * checking from the header's protection algorithm. It then compares nonces with the request given
 * to setRequestMessage, and hands the status of an error body to PKIStatusInfoParser. Failures
 * raise IllegalStateException or IllegalArgumentException.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.ByteUtils;

import java.io.IOException;

/**
 * PKIMessage를 해석하는 클래스이다.
 */
public class PKIMessageParser extends PKIMessageCommon implements PKIMessageType {
    private PKIMessage pkiMsg;
    /**
     * Optional; while it is null, nonce checking is skipped.
     */
    private PKIMessage requestMessage = null;
    /**
     * Must be set before verify when the message is signed, since verifySign initialises its
     * verifier with it.
     */
    private SGCertificate issuerCert = null;

    public PKIMessageParser(UserInfo userInfo) {
        this(userInfo.getReferNumber(), userInfo.getAuthCode());
    }

    public PKIMessageParser(String referenceNumber, byte[] authCode) {
        super(referenceNumber, authCode);
    }

    public PKIMessageParser(String referenceNumber, String authCode) {
        this(referenceNumber, authCode == null ? null : authCode.getBytes());
    }

    /**
     * Request PKIMessage를 추가한다. (Nonce체크용)
     *
     * @param request Request PKIMessage
     */
    public void setRequestMessage(PKIMessage request) {
        this.requestMessage = request;
    }

    /**
     * Issuer 인증서를 등록한다. 서명 검증에 사용됀다.
     *
     * @param issuerCert 발급자 인증서
     */
    public void setIssuerCert(SGCertificate issuerCert) {
        this.issuerCert = issuerCert;
    }

    public void parse(byte[] encoded) throws SGCryptoException, IOException {
        // Replaces any earlier parsed message and reads only the first ASN.1 object in the bytes.
        pkiMsg = PKIMessage.getInstance(new ASN1InputStream(encoded).readObject());
    }

    public PKIHeader getHeader() {
        return pkiMsg.getHeader();
    }

    public PKIBody getBody() {
        return pkiMsg.getBody();
    }

    /**
     * PKI Message 검증한다.
     *
     * @throws SGException 검증 실패
     */
    public void verify() throws SGException {
        // PasswordBaseMAC을 사용할 경우
        if (pkiMsg.getHeader().getProtectionAlg() == null) {
            // With neither algorithm nor protection, the nonce and error checks still run first,
            // so an error reply goes through its status check before the absent-protection
            // exception.
            if (pkiMsg.getProtection() == null) {
                verifyNonce();
                checkError();

                // only an error message is reported without protection
                throw new IllegalStateException("protection is absent!");
            }

            // A protection value without an algorithm is checked as the password-based MAC.
            verifyMac();
        } else if (pkiMsg.getHeader().getProtectionAlg().getObjectId()
            .equals(PKCSObjectIdentifiers.id_PasswordBasedMAC)) {
            verifyMac();
        } else if (pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
            || pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)
            || pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
            // Signatures are accepted only for SHA-1, SHA-256 and SHA-512 with RSA; any other OID
            // reaches the exception below.
            verifySign();
        } else {
            throw new IllegalArgumentException("cannot supported protection algorithm. oid=" +
                pkiMsg.getHeader().getProtectionAlg().getObjectId().getId());
        }

        // These checks run only after the protection has passed.
        verifyNonce();
        checkError();
    }

    private void verifyMac() throws SGCryptoException {
        // The MAC is recomputed from this parser's authCode over the received header and body,
        // then compared byte for byte.
        byte[] protection = generateMac(pkiMsg.getHeader(), pkiMsg.getBody());

        if (!ByteUtils.equals(protection, pkiMsg.getProtection().getBytes())) {
            throw new IllegalStateException("protection verify failure!");
        } else {
            System.out.println("Mac Verify Success!");
        }
    }

    private void verifySign() throws SGException {
        // The verifier's algorithm name comes from the header's protection OID.
        SGSignVerifier verifier =
            new SGSignVerifier(OID.getAlgName(pkiMsg.getHeader().getProtectionAlg().getObjectId().getId()));
        verifier.init(issuerCert);
        verifier.update(getProtectedPart(getHeader(), getBody()));
        if (!verifier.verify(pkiMsg.getProtection().getBytes())) {
            throw new IllegalStateException("protection verify failure!");
        }

        System.out.println("Signature Verify Success!");
    }

    private void verifyNonce() {
        if ((requestMessage == null) || (requestMessage.getHeader().getSenderNonce() == null)) {
            return;
        }

        // The response's recipNonce must equal the senderNonce that the request sent.
        if (!ByteUtils.equals(requestMessage.getHeader().getSenderNonce().getOctets(),
            pkiMsg.getHeader().getRecipNonce().getOctets())) {
            throw new IllegalStateException("Nonce Verify Failure!");
        } else {
            System.out.println("Nonce Verify Success!");
        }
    }

    private void checkError() {
        // Only body type ERROR (23) is examined; any other body passes this check.
        if (pkiMsg.getBody().getType() != PKIMessageType.ERROR) {
            return;
        }

        ErrorMsgContent errorContent = ErrorMsgContent.getInstance(pkiMsg.getBody().getContent());
        // The error's status info goes to PKIStatusInfoParser.verity, which decides how a failure
        // status is handled.
        PKIStatusInfoParser p = new PKIStatusInfoParser(errorContent.getPKIStatusInfo());
        p.verity();
    }
}
