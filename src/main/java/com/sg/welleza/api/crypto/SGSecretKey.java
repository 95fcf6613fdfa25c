package com.sg.welleza.api.crypto;

/**
 * 대칭키와 IV. The same thing as SGSecretKeyOld under the name the library uses.
 */
public class SGSecretKey extends SGSecretKeyOld {
	public SGSecretKey(byte[] key, byte[] iv) {
		super(key, iv);
	}
}
