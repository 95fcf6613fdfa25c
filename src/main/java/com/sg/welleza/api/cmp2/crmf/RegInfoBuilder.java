/*
 * Collects AttributeTypeAndValue entries for the regInfo field of a CRMF CertReqMsg in one vector
 * that every add method appends to. addVID derives a VID from an IDN and a fresh random value,
 * encrypts it to a given certificate and appends the result as an EncryptedVID attribute. addHSM
 * appends a marker attribute with a NULL value, and addAttribute is the shared append step.
 * generate wraps the current entries in a DER SEQUENCE without clearing them. size() lets a caller
 * skip an empty sequence, and reset() starts a new one.
 */
package com.sg.welleza.api.cmp2.crmf;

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

/**
 * CertReqMsg의 RegInfo를 만드는 클래스
 */
public class RegInfoBuilder {

	/**
	 * Each child OID string extends its parent arc by concatenation, so id_regInfo becomes
	 * 1.3.6.1.5.5.7.5.2 and id_certReq becomes 1.3.6.1.5.5.7.5.2.2.
	 */
	static final String id_pkix					= "1.3.6.1.5.5.7";
	static final String id_pkip  				= id_pkix + ".5";
	static final String id_regInfo  			= id_pkip + ".2";
	static final DERObjectIdentifier id_asciiPairs 		= new DERObjectIdentifier(id_regInfo + ".1"); // 인증번호
	static final DERObjectIdentifier id_certReq 		= new DERObjectIdentifier(id_regInfo + ".2"); // 요청 아이디

	static final DERObjectIdentifier id_EncryptedVID	= new DERObjectIdentifier("1.2.410.200004.10.1.1.2");

	static final DERObjectIdentifier id_kisa_HSM		= new DERObjectIdentifier("1.2.410.200004.10.1.2");
	
	
	
	/**
	 * Holds the entries in insertion order; reset replaces the vector rather than clearing it.
	 */
	private ASN1EncodableVector v;

	/**
	 * default constructor
	 */
	public RegInfoBuilder() {
		v = new ASN1EncodableVector();
	}
	
	public void addVID(UserInfo regUserInfo, SGCertificate certMgrCert, String idn) throws SGCryptoException {

		/*
         	1. HashContent ::=  SEQUENCE { IDN, RAND }
             2. VID ::= Digest( Digest( HashContent ) )
             3. EncryptContent ::= SEQUENCE { VID, RAND }
             4. EncryptedVID = Enc( CertMgrCert, EncryptContent )
         

         	EncryptContent ::= SEQUENCE {
         	vID VID,
         	rand RAND }

             rand DERBitString(20)  
         
		 */
		// 1. RAND : 20바이트 랜덤값
		byte[] random = new byte[20]; // RAND : 20byte
		// The same 20 random bytes go into both HashContent and EncryptContent. They are also
		// stored on regUserInfo, so the value stays available after this call.
		new SecureRandom().nextBytes(random);
		regUserInfo.setRandom(random);

		// 2.HashContent
		HashContent vidHashContent = new HashContent(new DERPrintableString(idn), new DERBitString(random));

		// 3. VID
		SGMessageDigest  messageDigest = new SGMessageDigest("SHA-256");

		// VID = SHA-256(SHA-256(DER(HashContent))): the first 32-byte digest is fed back after
		// reset, so the second round hashes only that digest.
		messageDigest.update(vidHashContent.getDEREncoded());
		byte[] vidByte1 = messageDigest.digest();

		messageDigest.reset();
		messageDigest.update(vidByte1);

		byte[] vidDigest = messageDigest.digest();

		VID vid  = new VID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vidDigest));

		// 4. EncryptContent
		EncryptContent encryptContent = new EncryptContent(vid, new DERBitString(random));

		// 5. Enc()
		SGRsaCipher encCipher = new SGRsaCipher();
		// The cipher is initialised from certMgrCert, and the IssuerAndSerialNumber built below
		// names that same certificate.
		encCipher.init(certMgrCert);

		byte[] encryptedData = encCipher.doFinal(encryptContent.getDEREncoded());

		// 6. optional field setting
		EncryptedVID encryptedVID = new EncryptedVID(null,
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
				new IssuerAndSerialNumber(new X509Name(true, certMgrCert.getIssuerDN()),
											certMgrCert.getX509Certificate().getSerialNumber()),
				new DEROctetString(encryptedData));

		addAttribute(id_EncryptedVID, encryptedVID);
	}

	
	public void addHSM() throws SGCryptoException {
		
		// The attribute carries no data; its presence alone is the marker.
		addAttribute(id_kisa_HSM, new DERNull());
	}
	
	public void addAttribute(DERObjectIdentifier oid, ASN1Encodable value) {
				
		v.add(new AttributeTypeAndValue(oid, value));
	}

	/**
	 * generate RegInfo sequence
	 */
	public DERSequence generate() {
		
		// Calling generate twice returns the same entries, and adding entries between calls makes
		// the second sequence a superset of the first.
		return new DERSequence(v);
	}
	
	public int size() { return v.size(); }
	
	public void reset() {
		v = new ASN1EncodableVector();
	}
}
