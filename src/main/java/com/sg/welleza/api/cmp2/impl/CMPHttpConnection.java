/*
 * Sends each CMP request on its own HTTP POST and returns the whole response body, so no
 * connection outlives a single exchange.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.cmp2.CMPConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * CMP over HTTP (RFC 6712): each PKIMessage is POSTed as application/pkixcmp and the reply's
 * body is the answer.
 */
public class CMPHttpConnection extends CMPConnection.SPI {
	private final CMPConnection.URL url;

	public CMPHttpConnection(CMPConnection.URL url) {
		this.url = url;
	}

	/**
	 * Nothing to open here, because engineSendAndReceive connects for each message.
	 */
	public void engineConnect() throws IOException {
	}

	public void engineClose() {
	}

	public byte[] engineSendAndReceive(byte[] data) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new java.net.URL(url.toString()).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/pkixcmp");
			OutputStream out = con.getOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 fails with an IOException before the body is read.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("CMP HTTP error " + con.getResponseCode() + " " + con.getResponseMessage());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream in 4096-byte chunks; an empty body gives an empty
			// array.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) reply.write(buffer, 0, n);
			in.close();
			return reply.toByteArray();
		} finally {
			// Disconnect runs on success and on failure, releasing the connection after every
			// message.
			con.disconnect();
		}
	}
}
