/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK.
 */
package signgate.core.javax.crypto.spec;

import signgate.core.javax.crypto.SecretKey;

public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey
{
	public SecretKeySpec(byte[] key, String algorithm)
	{
		super(key, algorithm);
	}
}
