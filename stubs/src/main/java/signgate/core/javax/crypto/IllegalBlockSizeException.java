/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package signgate.core.javax.crypto;

import java.security.GeneralSecurityException;

public class IllegalBlockSizeException extends GeneralSecurityException
{
	public IllegalBlockSizeException(String msg)
	{
		super(msg);
	}
}
