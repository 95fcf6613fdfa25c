package com.sg.welleza.api.crypto;

import com.sg.welleza.common.util.Base64;

/**
 * Base64 인코딩/디코딩 (줄바꿈 없음).
 */
public class SGBase64 {
	public static String encode(byte[] data) {
		return Base64.encode(data);
	}

	/** Encodes the UTF-8 bytes of the text. */
	public static String encode(String data) {
		return encode(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static byte[] decode(String data) {
		return Base64.decode(data);
	}
}
