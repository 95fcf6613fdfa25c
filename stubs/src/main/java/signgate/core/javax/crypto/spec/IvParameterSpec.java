/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK.
 */
package signgate.core.javax.crypto.spec;

public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec
{
	public IvParameterSpec(byte[] iv)
	{
		super(iv);
	}
}
