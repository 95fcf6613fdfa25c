/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * A private key as its PKCS#8 PrivateKeyInfo DER.
 */
public class PrivateKey
{
	/** KISA id_randomNum: the VID random among the PrivateKeyInfo attributes. */
	private static final String ID_RANDOM_NUM = "1.2.410.200004.10.1.1.3";

	private final byte[] key;

	public PrivateKey(byte[] privateKeyInfo)
	{
		this.key = privateKeyInfo;
	}

	public String getKeyAlg()
	{
		return "RSA";
	}

	public byte[] getKey()
	{
		return key;
	}

	/**
	 * @throws GpkiApiException when the key carries no VID random
	 */
	public byte[] getRandomForVID() throws GpkiApiException
	{
		try {
			ASN1Set attrs = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key)).getAttributes();
			for (int i = 0; attrs != null && i < attrs.size(); i++) {
				Attribute attr = Attribute.getInstance(attrs.getObjectAt(i));
				if (attr.getAttrType().getId().equals(ID_RANDOM_NUM)) {
					return DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
				}
			}
		}
		catch (Exception e) {
			throw new GpkiApiException("invalid private key: " + e);
		}
		throw new GpkiApiException("no VID random in the private key");
	}
}
