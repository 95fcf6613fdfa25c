/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA signatures with SHA1 or SHA256; HAS160 is not provided.
 */
public class Signature
{
	private java.security.Signature sig;

	private static java.security.Signature forHash(String hash) throws GpkiApiException
	{
		if (!hash.equals("SHA1") && !hash.equals("SHA256")) throw new GpkiApiException("hash " + hash + " not supported");
		try {
			return java.security.Signature.getInstance(hash + "withRSA");
		}
		catch (GeneralSecurityException e) {
			throw new GpkiApiException(e.toString());
		}
	}

	public void initSign(PrivateKey key, PublicKey publicKey, String hash) throws GpkiApiException
	{
		sig = forHash(hash);
		try {
			sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getKey())));
		}
		catch (GeneralSecurityException e) {
			throw new GpkiApiException(e.toString());
		}
	}

	public byte[] sign(byte[] data) throws GpkiApiException
	{
		try {
			sig.update(data);
			return sig.sign();
		}
		catch (GeneralSecurityException e) {
			throw new GpkiApiException(e.toString());
		}
	}

	public void initVerify(PublicKey key, String hash) throws GpkiApiException
	{
		sig = forHash(hash);
		try {
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getKey())));
		}
		catch (GeneralSecurityException e) {
			throw new GpkiApiException(e.toString());
		}
	}

	/**
	 * @throws GpkiApiException when the signature does not match
	 */
	public void verify(byte[] data, byte[] signature) throws GpkiApiException
	{
		boolean ok;
		try {
			sig.update(data);
			ok = sig.verify(signature);
		}
		catch (GeneralSecurityException e) {
			throw new GpkiApiException(e.toString());
		}
		if (!ok) throw new GpkiApiException("signature verification failed");
	}
}
