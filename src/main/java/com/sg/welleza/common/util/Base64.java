package com.sg.welleza.common.util;

/**
 * Base64 (RFC 2045 alphabet) 인코딩/디코딩.
 */
public class Base64
{
	/**
	 * Encodes without line breaks.
	 */
	public static String encode(byte[] data)
	{
		return encode(data, false);
	}

	/**
	 * @param lineBreak true이면 76자마다 CRLF를 넣는다.
	 */
	public static String encode(byte[] data, boolean lineBreak)
	{
		return lineBreak ? java.util.Base64.getMimeEncoder().encodeToString(data)
				: java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks and other white space in the text are skipped.
	 */
	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
