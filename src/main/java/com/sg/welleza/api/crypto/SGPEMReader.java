package com.sg.welleza.api.crypto;

import com.sg.welleza.common.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * PEM 텍스트에서 "-----BEGIN ...-----"과 "-----END ...-----" 사이의 데이터를 읽는다.
 */
public class SGPEMReader {
	private final BufferedReader reader;

	public SGPEMReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	/**
	 * @return the DER of the next PEM block, or null when there is none
	 */
	public byte[] readBytes() throws IOException {
		StringBuilder b64 = null;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.startsWith("-----BEGIN")) {
				b64 = new StringBuilder();
			} else if (line.startsWith("-----END")) {
				return b64 == null ? null : Base64.decode(b64.toString());
			} else if (b64 != null && line.indexOf(':') < 0) {
				b64.append(line);
			}
		}
		return null;
	}

	public void close() throws IOException {
		reader.close();
	}
}
