package com.sg.welleza.common.util;

import java.util.Arrays;

/**
 * 문자열 변환 유틸리티.
 */
public class StringUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 바이트 배열을 대문자 16진수 문자열로 바꾼다.
	 */
	public static String bin2str(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Hex dump for logs: the hex text, then the printable characters with '.' for the others.
	 */
	public static String bin2printstr(byte[] data)
	{
		StringBuilder sb = new StringBuilder(bin2str(data)).append(" [");
		for (int i = 0; i < data.length; i++) {
			sb.append(data[i] >= 0x20 && data[i] < 0x7f ? (char)data[i] : '.');
		}
		return sb.append(']').toString();
	}

	public static String delCRLF(String src)
	{
		return src.replace("\r", "").replace("\n", "");
	}

	public static boolean equalsBinData(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	/**
	 * begin과 end 사이의 문자열을 반환한다. 둘 중 하나가 없으면 null.
	 */
	public static String substring(String src, String begin, String end)
	{
		int from = src.indexOf(begin);
		if (from < 0) return null;
		from += begin.length();
		int to = src.indexOf(end, from);
		if (to < 0) return null;
		return src.substring(from, to);
	}
}
