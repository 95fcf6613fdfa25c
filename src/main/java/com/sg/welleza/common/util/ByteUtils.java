package com.sg.welleza.common.util;

import java.util.Arrays;

/**
 * big-endian 정수 변환과 바이트 배열 비교.
 */
public class ByteUtils
{
	public static int bytesToInt(byte[] src)
	{
		return bytesToInt(src, 0, src.length);
	}

	public static int bytesToInt(byte[] src, int offset, int length)
	{
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			value = (value << 8) | (src[i] & 0xff);
		}
		return value;
	}

	public static byte[] intToBytes(int value)
	{
		return intToBytes(value, new byte[4]);
	}

	/**
	 * Writes the four bytes of value into dest, the most significant first.
	 */
	public static byte[] intToBytes(int value, byte[] dest)
	{
		for (int i = 0; i < 4; i++) {
			dest[i] = (byte)(value >>> (24 - 8 * i));
		}
		return dest;
	}

	public static boolean equals(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}
}
