/*
 * Collects registration info entries for a certificate request as type-and-value pairs, and
 * generate returns them as a DER sequence without clearing them. addVID builds an encrypted
 * identity value: it hashes the identifier together with fresh random bytes, encrypts the result
 * with a given certificate, and adds it as one entry. addHSM adds a marker entry with a NULL
 * value. size reports how many entries are queued and reset discards them.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.asn1.vid.EncryptContent;
import com.ellazo.security.asn1.vid.EncryptedVID;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.SecureRandom;

public class RegInfoBuilder {
	/**
	 * Builds a RegInfo Object dynamically.
	 */
	static final String id_pkix = "1.3.6.1.5.5.7";
	static final String id_pkip = (id_pkix + ".5");
	static final String id_regInfo = (id_pkip + ".2");
	static final DERObjectIdentifier id_asciiPairs = new DERObjectIdentifier((id_regInfo + ".1"));
	static final DERObjectIdentifier id_certReq = new DERObjectIdentifier((id_regInfo + ".2"));
	static final DERObjectIdentifier id_EncryptedVID = new DERObjectIdentifier("1.2.410.200004.10.1.1.2");
	static final DERObjectIdentifier id_kisa_HSM = new DERObjectIdentifier("1.2.410.200004.10.1.2");

	private ASN1EncodableVector v = new ASN1EncodableVector();

	public void addVID(UserInfo userInfo, SGCertificate csCert, String idn) throws SGCryptoException {
		// The 20 random bytes are also stored in userInfo, so the caller keeps the same value that
		// is mixed into the hash and carried inside the encrypted content.
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		userInfo.setRandom(random);
		HashContent hc = new HashContent(new DERPrintableString(idn), new DERBitString(random));
		SGMessageDigest digest = new SGMessageDigest("SHA-256");
		// The hash input is the DER encoding of the identifier as a printable string paired with
		// the random bits.
		digest.update(hc.getDEREncoded());
		byte[] hashContent = digest.digest();
		
		// 해쉬값을 한번 더 해쉬한다
		digest.reset();
		// The 32-byte first digest is hashed again, so hashContent ends as SHA-256 of SHA-256 of
		// that encoding.
		digest.update(hashContent);
		hashContent = digest.digest();
		
		VID vid = new VID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(hashContent));
		EncryptContent ec = new EncryptContent(vid, new DERBitString(random));
		
		SGRsaCipher cipher = new SGRsaCipher();
		// The cipher is set up from csCert, and the same certificate's issuer and serial number
		// are recorded below to name the key used.
		cipher.init(csCert);
		
		byte[] dec = cipher.doFinal(ec.getDEREncoded());
		
		// The version is left null; the hash and key algorithms are fixed to SHA-256 and RSA to
		// match the steps above.
		EncryptedVID sign = new EncryptedVID(null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
								new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
								new IssuerAndSerialNumber(new X509Name(true, csCert.getIssuerDN()),
								csCert.getX509Certificate().getSerialNumber() ), new DEROctetString(dec));
		addAttribute(id_EncryptedVID, sign);
	}

	public void addHSM() throws SGCryptoException {
		addAttribute(id_kisa_HSM, new DERNull());
	}
	
	public void addAttribute(DERObjectIdentifier attrType, ASN1Encodable attrValue) {
		v.add(new AttributeTypeAndValue(attrType, attrValue));
	}
	
	public DERSequence generate() {
		return new DERSequence(v);
	}
	
	public int size() {
		return v.size();
	}
	
	public void reset() {
		v = new ASN1EncodableVector();
	}
}
