package com.sg.welleza.api.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 파일 입출력 유틸리티.
 */
public class SGFile {
	public static final String separator = File.separator;

	public static byte[] readBytes(String filename) throws IOException {
		return Files.readAllBytes(Paths.get(filename));
	}

	/**
	 * Reads the file through the caller's buffer, which must hold the whole file.
	 */
	public static byte[] readBytes(String filename, ByteBuffer buffer) throws IOException {
		buffer.clear();
		buffer.put(readBytes(filename));
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	public static void writeBytes(byte[] data, String filename) throws IOException {
		Files.write(Paths.get(filename), data);
	}
}
