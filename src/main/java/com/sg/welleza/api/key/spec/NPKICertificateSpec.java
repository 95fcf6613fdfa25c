package com.sg.welleza.api.key.spec;

/**
 *  NPKI certificate keyspec Object
 */
public class NPKICertificateSpec extends SGKeySpec{

	/**
	 * @param keyUsage
	 * @param keyBytes
	 */
	public NPKICertificateSpec(int keyUsage, byte[] keyBytes) {
		// Tags the spec as NPKI; usage and bytes are stored unchanged.
		super("NPKI", keyBytes, keyUsage);
	}
}
