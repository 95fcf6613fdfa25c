/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.crypto;

/**
 * A public key as its SubjectPublicKeyInfo DER.
 */
public class PublicKey
{
	private final byte[] key;

	public PublicKey(byte[] subjectPublicKeyInfo)
	{
		this.key = subjectPublicKeyInfo;
	}

	public String getKeyAlg()
	{
		return "RSA";
	}

	public byte[] getKey()
	{
		return key;
	}
}
