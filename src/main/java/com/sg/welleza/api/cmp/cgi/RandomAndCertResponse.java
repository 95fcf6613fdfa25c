/*
 * Reads a dollar-separated reply whose first token is a hex-encoded random value and whose second
 * is the certificate text; any later tokens are ignored.
 */
package com.sg.welleza.api.cmp.cgi;

import org.bouncycastle.util.encoders.Hex;

import java.util.StringTokenizer;

public class RandomAndCertResponse {

	private byte[] random;
	private String certString = "";
	
	public RandomAndCertResponse(String data) {

		// StringTokenizer drops empty tokens, so "$$A$B" still yields A and B. A reply with fewer
		// than two non-empty tokens throws.
		StringTokenizer st = new StringTokenizer(data, "$");

		if (st.countTokens() < 2)
			throw new RuntimeException("IllegalResponse: " + data);

		random = SGCgiConnection.str2bin(st.nextToken());
		certString = st.nextToken();
	}

	public byte[] getRandom() {
		return random;
	}

	public String getCertString() {
		return certString;
	}

	public String toString() {
		return "RANDOM: " + (random == null ? "" : new String(Hex.encode(random)))
				+ "\n CERT: " + (certString == null ? "" : certString);
	}
	
}
