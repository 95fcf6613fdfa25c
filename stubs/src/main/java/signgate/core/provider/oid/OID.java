/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls.
 */
package signgate.core.provider.oid;

import java.util.HashMap;

/**
 * Names of the digest algorithms by object identifier, as the stand-in's MessageDigest takes them.
 */
public class OID
{
	private static final HashMap NAMES = new HashMap();

	static {
		NAMES.put("1.2.840.113549.2.5", "MD5");
		NAMES.put("1.3.14.3.2.26", "SHA1");
		NAMES.put("2.16.840.1.101.3.4.2.4", "SHA224");
		NAMES.put("2.16.840.1.101.3.4.2.1", "SHA256");
		NAMES.put("2.16.840.1.101.3.4.2.2", "SHA384");
		NAMES.put("2.16.840.1.101.3.4.2.3", "SHA512");
	}

	/**
	 * @return the name, or null for an unknown identifier
	 */
	public static String getAlgName(String oid)
	{
		return (String)NAMES.get(oid);
	}
}
