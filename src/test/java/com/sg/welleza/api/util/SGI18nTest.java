/*
 * Checks that SGCryptoException resolves message IDs to text and fills in arguments, for example
 * "SGEnvelopedData: encoding failed", and returns unknown text unchanged.
 */
package com.sg.welleza.api.util;

import static org.junit.Assert.assertEquals;

import com.sg.welleza.api.exception.SGCryptoException;

import org.junit.Test;

public class SGI18nTest {

	@Test
	public void messageIdsResolveAndPlainTextFallsBack() {
		assertEquals("SGEnvelopedData: encoding failed",
				new SGCryptoException("sg.pkcs7.encodeingFail", new Object[] {"SGEnvelopedData"}).getMessage());
		assertEquals("Signing failed", new SGCryptoException("sg.signer.failSign").getMessage());
		assertEquals("no such entry here", new SGCryptoException("no such entry here").getMessage());
	}
}
