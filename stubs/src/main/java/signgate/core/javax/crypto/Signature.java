/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to BouncyCastle 1.46.
 */
package signgate.core.javax.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import signgate.core.provider.SignGATE;

/**
 * RSA signatures: {MD5, SHA1, SHA224, SHA256, SHA384, SHA512}withRSA, also with hyphenated digest
 * names such as "SHA-256withRSA", and SHA1withRSASSAv2_1-PSS. KCDSA and HAS-160 are not provided.
 */
public class Signature
{
	private final java.security.Signature sig;

	private Signature(java.security.Signature sig)
	{
		this.sig = sig;
	}

	public static Signature getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		String name = algorithm.replace("-", "").toUpperCase();
		if (name.equals("SHA1WITHRSASSAV2_1PSS")) name = "SHA1withRSAandMGF1";
		if (!name.matches("(MD5|SHA1|SHA224|SHA256|SHA384|SHA512)WITHRSA") && !name.endsWith("MGF1")) {
			throw new NoSuchAlgorithmException("Signature " + algorithm + " not supported");
		}
		return new Signature(java.security.Signature.getInstance(name, SignGATE.BC));
	}

	public static Signature getInstance(String algorithm, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Cipher.checkProvider(provider);
		return getInstance(algorithm);
	}

	public void initSign(PrivateKey key) throws InvalidKeyException
	{
		sig.initSign(key);
	}

	public void initVerify(PublicKey key) throws InvalidKeyException
	{
		sig.initVerify(key);
	}

	public void update(byte[] data) throws SignatureException
	{
		sig.update(data);
	}

	public void update(byte[] data, int offset, int length) throws SignatureException
	{
		sig.update(data, offset, length);
	}

	public byte[] sign() throws SignatureException
	{
		return sig.sign();
	}

	public boolean verify(byte[] signature) throws SignatureException
	{
		return sig.verify(signature);
	}
}
