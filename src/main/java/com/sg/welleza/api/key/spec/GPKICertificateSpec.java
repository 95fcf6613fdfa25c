/*
 * Wraps GPKI certificate bytes and a usage value in a key spec tagged "GPKI".
 */
package com.sg.welleza.api.key.spec;

/**
 *  GPKI certificate keyspec Object
 */
public class GPKICertificateSpec extends SGKeySpec{

	public GPKICertificateSpec(int keyUsage, byte[] keyBytes) {
		super("GPKI", keyBytes, keyUsage);
	}
}
