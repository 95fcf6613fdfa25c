/*
 * Decodes a DER-encoded CMP response and checks it. parse reads the PKIMessage and copies its
 * protection algorithm into the inherited protectionAlg. verify then checks the MAC or signature,
 * that the response's recipNonce echoes the request's senderNonce, and whether the body is an
 * error message. parse must run before any other method, because each one reads pkiMsg, and
 * setRequestMessage and setIssuerCert must come before verify if they are used. Failures surface
 * as IllegalStateException or IllegalArgumentException.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.IOException;

public class PKIMessageParser extends ProtectedPKIMessage implements
		PKIMessageType {

	private PKIMessage requestMessage = null;
	private SGCertificate issuerCert = null;

	private PKIMessage pkiMsg;

	public PKIMessageParser(UserInfo userInfo) {
		this(userInfo.getReferNumber(), userInfo.getAuthCode());
	}

	public PKIMessageParser(String referenceNumber, byte[] authCode) {
		super(referenceNumber, authCode);
	}

	public PKIMessageParser(String referenceNumber, String authCode) {
		this(referenceNumber, authCode == null ? null : authCode.getBytes());
	}

	public void setRequestMessage(PKIMessage request) {
		this.requestMessage = request;
	}

	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void parse(byte[] encoded) throws SGCryptoException, IOException {

		/* 
		 * parsing
		 */
		ASN1InputStream asn1In = new ASN1InputStream(encoded);
		pkiMsg = PKIMessage.getInstance(asn1In.readObject());
		// Stored in the inherited field so later protection checks use the algorithm the message
		// itself declares.
		this.protectionAlg = pkiMsg.getHeader().getProtectionAlg();

	}

	public PKIHeader getHeader() {
		return this.pkiMsg.getHeader();
	}

	public PKIBody getBody() {
		return this.pkiMsg.getBody();
	}

	public void verify() throws SGException {
		
		// With no declared algorithm and no protection value, checkError runs first, so an error
		// body reports its own status text instead of the generic message below.
		if (this.pkiMsg.getHeader().getProtectionAlg() == null) {
			if(this.pkiMsg.getProtection() == null) {
				checkError();
				verifyNonce();
				// only an error message is reported without protection
				throw new IllegalStateException("protection is absent!");
			}
			// A protection value without a declared algorithm is still checked as a MAC.
			verifyMac();
		} else if (this.pkiMsg.getHeader().getProtectionAlg().getObjectId()
				.equals(PKCSObjectIdentifiers.id_PasswordBasedMAC)) {

			verifyMac();

		} else if (this.pkiMsg.getHeader().getProtectionAlg().getObjectId()
				.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption) ||
				this.pkiMsg.getHeader().getProtectionAlg().getObjectId()
				.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption) ||
				this.pkiMsg.getHeader().getProtectionAlg().getObjectId()
				.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {

			// All three RSA signature OIDs share one path, because the verifier's algorithm name
			// is looked up from the OID.
			verifySign();

		} else {
			throw new IllegalArgumentException(
					"cannot supported protection algorithm. oid="
							+ this.pkiMsg.getHeader().getProtectionAlg()
									.getObjectId().getId());
		}
		// Runs only after the protection check passes, so the nonce and the error content come
		// from a message already checked.
		verifyNonce();
		checkError();
		 
	}

	private void verifyMac() throws SGCryptoException {

		byte[] protection = generateMac(this.pkiMsg.getHeader(),
				this.pkiMsg.getBody());

		// Recomputes the MAC over the received header and body and compares the bytes, and any
		// difference fails.
		if (!ByteUtils.equals(protection, this.pkiMsg.getProtection()
				.getBytes()))
			throw new IllegalStateException("protection verify failure!");

	}

	private void verifySign() throws SGException {

		SGSignVerifier verifier = new SGSignVerifier(
				OID.getAlgName(this.pkiMsg.getHeader().getProtectionAlg()
						.getObjectId().getId()));
		
		// The configured issuer verifies; the message's own certificate only when none is set.
		if (this.issuerCert == null && this.pkiMsg.getExtraCerts() != null
				&& this.pkiMsg.getExtraCerts()[0] != null) {

			// Only the first extra certificate is used as the signer.
			final CMPCertificate cmpCert = CMPCertificate
					.getInstance(this.pkiMsg.getExtraCerts()[0]);
			verifier.init(SGCertificateFactory.getInstance("NPKI")
					.generateCertificate(
							cmpCert.getX509v3PKCert().getDEREncoded()));
		} else {
			verifier.init(issuerCert);
		}

		// The signed bytes are rebuilt from the parsed header and body rather than taken from the
		// raw input.
		verifier.update(this.getProtectedPart(getHeader(), getBody()));
		if (!verifier.verify(this.pkiMsg.getProtection().getBytes()))
			throw new IllegalStateException("protection verify failure!");
	}

	private void verifyNonce() {

		// Skipped when no request was set or the request had no senderNonce, so without
		// setRequestMessage the nonce is never checked.
		if (this.requestMessage == null
				|| this.requestMessage.getHeader().getSenderNonce() == null)
			return;

		// If the request sent nonce N, the response's recipNonce must equal N byte for byte.
		if (!ByteUtils.equals(this.requestMessage.getHeader().getSenderNonce()
				.getOctets(), this.pkiMsg.getHeader().getRecipNonce()
				.getOctets())) {
			throw new IllegalStateException("Nonce Verify Failure!");
		}
	}
	
	private void checkError() {

		// Non-error bodies pass. For type 23 (ERROR), the status info is parsed and verity throws
		// unless the status is 0.
		if(this.pkiMsg.getBody().getType() != ERROR) {
			return;
		}
		
		ErrorMsgContent errorContent = ErrorMsgContent.getInstance(this.pkiMsg.getBody().getContent());
		PKIStatusInfoParser p = new PKIStatusInfoParser(errorContent);
		p.verity();
	}

}
