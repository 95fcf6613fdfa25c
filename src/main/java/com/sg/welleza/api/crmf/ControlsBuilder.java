/*
 * Collects CRMF registration controls as type-and-value pairs in one vector, in the order the add
 * methods are called, and generate wraps them as a Controls sequence. Each add method builds one
 * control: an old certificate ID, archived private key options or a protocol encryption key.
 * generate leaves the vector untouched, so reset is needed before building an unrelated set.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.crmf.EncryptedKey;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKIArchiveOptions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp.CipherFuncs;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;

public class ControlsBuilder {
	
	static final String id_pkix = "1.3.6.1.5.5.7";

	static final String id_pkip = id_pkix + ".5";
	/**
	 * Object identifiers are built by string concatenation; for example id_regCtrl is
	 * 1.3.6.1.5.5.7.5.1, so id_oldCertID below is 1.3.6.1.5.5.7.5.1.5.
	 */
	static final String id_regCtrl = id_pkip + ".1";
	static final DERObjectIdentifier id_regToken = new DERObjectIdentifier(id_regCtrl + ".1");
	static final DERObjectIdentifier id_authenticator = new DERObjectIdentifier(id_regCtrl + ".2");
	static final DERObjectIdentifier id_pkiPublicationInfo = new DERObjectIdentifier(id_regCtrl + ".3");
	static final DERObjectIdentifier id_pkiArchiveOptions = new DERObjectIdentifier(id_regCtrl + ".4");
	static final DERObjectIdentifier id_oldCertID = new DERObjectIdentifier(id_regCtrl + ".5");
	static final DERObjectIdentifier id_protocolEncrKey = new DERObjectIdentifier(id_regCtrl + ".6");
	
	static final String id_regInfo = id_pkip + ".2";
	static final DERObjectIdentifier id_asciiPairs = new DERObjectIdentifier(id_regInfo + ".1");
	static final DERObjectIdentifier id_certReq = new DERObjectIdentifier(id_regInfo + ".2");
	
	private ASN1EncodableVector v = new ASN1EncodableVector();

	// OldCertId
	public void addOldCertId(SGCertificate userCert) {
		// 4 = directoryName
		v.add(new AttributeTypeAndValue( id_oldCertID, 
				 CertId.getInstance(new DERSequence(new ASN1Encodable[] { new GeneralName(4, new X509Name(true,userCert.getIssuerDN())),
						      new DERInteger(new java.math.BigInteger(userCert.getSerialNumber())) }))));
	}
	
	// PKIArchiveOptions
	public void addPkiArchiveOptions(SGCertificate caCert, SGPrivateKey kmPrivateKey) throws SGCryptoException, SGException {
		// Each call draws a fresh 8-byte random key that encrypts the private key's encoding. Only
		// the RSA-wrapped form of this key is stored, so recovering the private key needs the
		// private key matching the CA certificate.
		byte[] key = new byte[8];
		new SecureRandom().nextBytes(key);
		
		byte[] encryptedValue = CipherFuncs.encryptDES_OFB(key, kmPrivateKey.getEncoded());
		byte[] encryptedKey = CipherFuncs.encryptRSA(caCert.getX509Certificate().getPublicKey(), key);
	
		// Of the EncryptedValue fields, only the wrapped key and the encrypted private key are
		// set; the others are passed as null.
		v.add(new AttributeTypeAndValue( id_pkiArchiveOptions, 
				new PKIArchiveOptions(
						new EncryptedKey(new EncryptedValue(null, null, new DERBitString(encryptedKey), null, null, new DERBitString(encryptedValue)))))	);
	}
	// ProtocolEncrKey
	public void addProtocolEncrKey(PublicKey signPublicKey) {
		try {
			// The public key's encoding is parsed back into an ASN.1 object and stored as the
			// control value; a parse failure surfaces as IllegalStateException.
			v.add(new AttributeTypeAndValue( id_protocolEncrKey, ASN1Object.fromByteArray(signPublicKey.getEncoded()) ));
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}
	
	public Controls generate() {
		return Controls.getInstance(new DERSequence(v));
	}
	
	public void reset() {
		v = new ASN1EncodableVector();
	}
}
