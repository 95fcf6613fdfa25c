/*
 * Produces random bytes from a SecureRandom held per instance; the static helper builds a fresh
 * SGRandom for every call.
 */
package com.sg.welleza.api.crypto;

import java.security.SecureRandom;

/**
 * 난수 생성기.
 */
public class SGRandom {
	private final SecureRandom random = new SecureRandom();

	public byte[] generate(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] generateRandom(int length) {
		return new SGRandom().generate(length);
	}
}
