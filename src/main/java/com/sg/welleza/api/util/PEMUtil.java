/*
 * Formats DER as PEM text, the form PEMOutputStream writes on each flush.
 */
package com.sg.welleza.api.util;

import com.sg.welleza.common.util.Base64;

public class PEMUtil
{
	/**
	 * header, 64자 단위의 Base64 줄, footer를 줄바꿈으로 이어 반환한다.
	 */
	public static String toPEM(byte[] der, String header, String footer)
	{
		String b64 = Base64.encode(der);
		StringBuilder sb = new StringBuilder(header).append("\n");
		// Base64.encode adds no line breaks, so this loop cuts every 64 characters: 100 bytes
		// encode to 136 characters, giving lines of 64, 64 and 8.
		for (int i = 0; i < b64.length(); i += 64) {
			sb.append(b64, i, Math.min(b64.length(), i + 64)).append("\n");
		}
		return sb.append(footer).append("\n").toString();
	}
}
