/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK.
 */
package signgate.core.javax.crypto.spec;

import java.security.InvalidKeyException;

public class DESKeySpec extends javax.crypto.spec.DESKeySpec
{
	public DESKeySpec(byte[] key) throws InvalidKeyException
	{
		super(key);
	}
}
