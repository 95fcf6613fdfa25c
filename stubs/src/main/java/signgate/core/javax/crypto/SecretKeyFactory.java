/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls.
 */
package signgate.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import signgate.core.javax.crypto.spec.SecretKeySpec;

/**
 * Makes secret keys of the block algorithms from a SecretKeySpec, and DES keys from a DESKeySpec.
 */
public class SecretKeyFactory
{
	private final String algorithm;

	private SecretKeyFactory(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public static SecretKeyFactory getInstance(String algorithm, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Cipher.checkProvider(provider);
		Cipher.engineFor(algorithm);
		return new SecretKeyFactory(algorithm);
	}

	public SecretKey generateSecret(KeySpec spec) throws InvalidKeySpecException
	{
		if (spec instanceof javax.crypto.spec.DESKeySpec) {
			return new SecretKeySpec(((javax.crypto.spec.DESKeySpec)spec).getKey(), algorithm);
		}
		if (spec instanceof javax.crypto.spec.SecretKeySpec) {
			return new SecretKeySpec(((javax.crypto.spec.SecretKeySpec)spec).getEncoded(), algorithm);
		}
		throw new InvalidKeySpecException("unsupported key spec " + spec);
	}
}
