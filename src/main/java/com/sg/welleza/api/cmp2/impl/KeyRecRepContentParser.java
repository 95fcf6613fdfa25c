/*
 * Reads a KeyRecRepContent into state inherited from CertRepMessageParser. The status is checked
 * first, and the CA certificates are then stored together in caPubs as one DER-encoded SEQUENCE.
 * The new signing certificate is appended to certs, followed by one entry per historic key pair,
 * in that order.
 */
package com.sg.welleza.api.cmp2.impl;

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

	public void parse(SGPrivateKey kmPriKey, ASN1Encodable obj)
			throws SGCryptoException, SGException, IOException {

		// Replaces the kmPriKey set through the constructor, for this call and any later use of
		// the field.
		this.kmPriKey = kmPriKey;
		KeyRecRepContent repContent = KeyRecRepContent.getInstance(obj);

		// Runs before any certificate is collected, so a failing status stops parsing with certs
		// unchanged.
		checkPKIStatusInfo(repContent.getStatus());

		caPubs = repContent.getCaCerts() == null ? null : new DERSequence(repContent.getCaCerts()).getDEREncoded();

		if (repContent.getNewSigCert() != null) {
			this.certs.add(repContent.getNewSigCert().getDEREncoded()); // sign : newSigCert
		}

		CertifiedKeyPair[] keyPairs = repContent.getKeyPairHist();
		// With an empty key pair history the loop adds nothing, leaving only the signing
		// certificate, if one was sent.
		for (int i = 0; i < keyPairs.length; i++) {
			this.certs.add(getCertificate(keyPairs[i]));
		}

	}
}
