package com.ellazo.security.util;

import java.util.HashMap;

/**
 * Algorithm names and their object identifiers: digests ("SHA256"), signature algorithms
 * ("SHA256withRSA"), rsaEncryption ("RSA") and the block ciphers as "ALG/MODE" ("SEED/CBC",
 * "AES128/CBC", "ARIA128/CBC", "DESede/CBC", "DES/OFB").
 */
public class OID {
	private static final HashMap NAMES = new HashMap();
	private static final HashMap OIDS = new HashMap();

	private static void put(String name, String oid) {
		NAMES.put(oid, name);
		OIDS.put(key(name), oid);
	}

	/** Names are looked up without case and hyphens, so "SHA-256" finds "SHA256". */
	private static String key(String name) {
		return name.replace("-", "").toUpperCase();
	}

	static {
		put("MD5", "1.2.840.113549.2.5");
		put("SHA1", "1.3.14.3.2.26");
		put("SHA224", "2.16.840.1.101.3.4.2.4");
		put("SHA256", "2.16.840.1.101.3.4.2.1");
		put("SHA384", "2.16.840.1.101.3.4.2.2");
		put("SHA512", "2.16.840.1.101.3.4.2.3");
		put("RSA", "1.2.840.113549.1.1.1");
		put("MD5withRSA", "1.2.840.113549.1.1.4");
		put("SHA1withRSA", "1.2.840.113549.1.1.5");
		put("SHA224withRSA", "1.2.840.113549.1.1.14");
		put("SHA256withRSA", "1.2.840.113549.1.1.11");
		put("SHA384withRSA", "1.2.840.113549.1.1.12");
		put("SHA512withRSA", "1.2.840.113549.1.1.13");
		put("SEED/CBC", "1.2.410.200004.1.4");
		put("ARIA128/CBC", "1.2.410.200046.1.1.2");
		put("ARIA192/CBC", "1.2.410.200046.1.1.7");
		put("ARIA256/CBC", "1.2.410.200046.1.1.12");
		put("AES128/CBC", "2.16.840.1.101.3.4.1.2");
		put("AES192/CBC", "2.16.840.1.101.3.4.1.22");
		put("AES256/CBC", "2.16.840.1.101.3.4.1.42");
		put("DESede/CBC", "1.2.840.113549.3.7");
		put("RC2/CBC", "1.2.840.113549.3.2");
		put("DES/CBC", "1.3.14.3.2.7");
		put("DES/OFB", "1.3.14.3.2.8");
	}

	/**
	 * @return the name, or null for an unknown identifier
	 */
	public static String getAlgName(String oid) {
		return (String)NAMES.get(oid);
	}

	/**
	 * @return the identifier, or null for an unknown name
	 */
	public static String getAlgOid(String name) {
		return (String)OIDS.get(key(name));
	}
}
