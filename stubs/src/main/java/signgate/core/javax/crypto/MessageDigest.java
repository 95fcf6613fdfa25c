/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK.
 */
package signgate.core.javax.crypto;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Digests SHA1/SHA-1, SHA224, SHA256/SHA-256, SHA384, SHA512 and MD5. HAS-160 is not provided.
 */
public class MessageDigest
{
	private final java.security.MessageDigest md;

	private MessageDigest(java.security.MessageDigest md)
	{
		this.md = md;
	}

	public static MessageDigest getInstance(String algorithm, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Cipher.checkProvider(provider);
		String name = algorithm.replace("-", "").toUpperCase();
		if (!name.matches("SHA1|SHA224|SHA256|SHA384|SHA512|MD5")) {
			throw new NoSuchAlgorithmException("MessageDigest " + algorithm + " not supported");
		}
		return new MessageDigest(java.security.MessageDigest.getInstance(name.replace("SHA", "SHA-")));
	}

	public int getDigestLength()
	{
		return md.getDigestLength();
	}

	public void update(byte[] data)
	{
		md.update(data);
	}

	public void update(byte[] data, int offset, int length)
	{
		md.update(data, offset, length);
	}

	public byte[] digest()
	{
		return md.digest();
	}

	public byte[] digest(byte[] data)
	{
		return md.digest(data);
	}

	public int digest(byte[] buf, int offset, int length) throws DigestException
	{
		return md.digest(buf, offset, length);
	}

	public void reset()
	{
		md.reset();
	}
}
