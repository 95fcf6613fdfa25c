/*
 * Holds a Java private key with a usage code and an optional random value. Each getEncoded call
 * rebuilds the key's PKCS#8 PrivateKeyInfo encoding so that the random value is stored as a KISA
 * id_randomNum attribute. The constructor sets the key, usage code and random value, and getters
 * read them back. Password queries throw because this key type carries no password.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;
import java.util.Enumeration;

/**
 * 오리지널 DER 방식으로 저장된 개인키 값과 개인키 사용처정보 및 개인키 암호화를 위한 랜덤값을 가지는 클래스
 * 
 */
public class RAWPrivateKey implements SGPrivateKey {
	private int useType;
	private PrivateKey privKey;
	private byte[] random;

	/**
	 * random may be null, and the array is kept by reference rather than copied.
	 */
	public RAWPrivateKey(int useType, PrivateKey privKey, byte[] random) {
		this.privKey = privKey;
		this.useType = useType;
		this.random = random;
	}

	/**
	 * 랜덤값 속성을 포함한 개인키의 DER 인코딩 바이트 배열 값
	 */
	public byte[] getEncoded() {
		
		try {
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object
					.fromByteArray(privKey.getEncoded()));

			ASN1EncodableVector v = new ASN1EncodableVector();
			ASN1Set attrs = pki.getAttributes();

			if (attrs != null) {
				Enumeration en = attrs.getObjects();

				while (en.hasMoreElements()) {
					DEREncodable attribute = (DEREncodable) en.nextElement();

					// Existing id_randomNum attributes and attributes without a type are dropped.
					// The result carries one id_randomNum holding this.random, none when it is null.
					DERObjectIdentifier oid = Attribute.getInstance(attribute).getAttrType();
					if (oid != null)
						if (!oid.equals(KISAObjectIdentifiers.id_randomNum)) {
							v.add(attribute);
						}
				}
			}

			if (random != null)
				v.add(new Attribute(KISAObjectIdentifiers.id_randomNum,
						new DERSet(new DERBitString(random))));

			// The algorithm identifier and key octets come from the key's own encoding, so only
			// the attribute set differs from it.
			return new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), new DERSet(v)).getEncoded();
			
		} catch (Exception e) {

			// getEncoded declares no checked exceptions, so any parse or encode failure is
			// rethrown unchecked with its cause attached.
			IllegalArgumentException ex = new IllegalArgumentException(
					"Failed to encode the private key.");
			ex.initCause(e);
			throw ex;
		}
	}

	public String getKeyType() {
		return "RAW";
	}

	public int getUseType() {
		return useType;
	}

	/**
	 * RAWKeyFactory builds its key spec with a null password instead of calling this method.
	 */
	public String getPassword() {
		throw new IllegalStateException("not supported in RAWPrivateKey!");
	}

	public boolean getIsEncPassword() {
		throw new IllegalStateException("not supported in RAWPrivateKey!");
	}

	public byte[] getRandom() {
		return random;
	}

	public PrivateKey getPrivateKey() {
		return privKey;
	}

}
