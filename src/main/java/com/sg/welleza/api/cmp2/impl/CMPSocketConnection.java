/*
 * Carries CMP messages over a plain TCP socket, framing each message with a 5-byte header. The
 * header holds a 4-byte length, and that length also counts the fifth header byte. engineConnect
 * must run first and creates the socket that the other methods share. Send and receive call
 * checkConnection and throw IllegalStateException without an open socket. engineSendAndReceive
 * writes one framed request and then blocks on the same socket for the framed reply.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.util.SGSocketFactory;
import com.sg.welleza.common.util.ByteUtils;
import com.sg.welleza.common.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 
 * CMPSocketConnection
 *
 */
public class CMPSocketConnection extends CMPConnection.SPI {

	private String address;
	/**
	 * This default is always replaced by the URL's port in the constructor.
	 */
	private int port = 80;
	private Socket socket;

	public CMPSocketConnection(CMPConnection.URL url) {
		super();

		this.address = url.getHost();
		this.port = url.getPort();
	}

	public void engineConnect() throws IOException {
		socket = SGSocketFactory.getInstance().createSocket(address, port);
	}

	@Override
	public void engineClose() {
		// Close failures are ignored. The field keeps the closed socket, so later calls fail in
		// checkConnection through isClosed.
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	void checkConnection() {
		if (socket == null || socket.isClosed())
			throw new IllegalStateException("not connected!");
	}

	public byte[] engineReceive() throws IOException {
		checkConnection();

		// 5-byte header: 4-byte length (includes the trailing header byte) + 1 byte
		byte[] header = new byte[5];
		try {
			InputStream in = socket.getInputStream();
			// the header may arrive in pieces; a stream that ends first is an EOFException
			new DataInputStream(in).readFully(header);
			int bytesRead;
			// Bytes 0-3 form the length, and byte 4 is read and discarded.
			int dataLength = ByteUtils.bytesToInt(header, 0, 4);
			System.out.println("Readed Header Data Length: " + dataLength);
			if (dataLength < 0)
				throw new IOException("invalid data length: " + dataLength);

			byte[] buffer = new byte[1024];

			// The initial capacity is capped at 1024, so a large declared length does not allocate
			// up front.
			ByteArrayOutputStream totalBuffer = new ByteArrayOutputStream(Math.min(dataLength, buffer.length));

			// The length counts the fifth header byte, so a header length of 101 means 100 body
			// bytes.
			dataLength--;
			// If the stream ends early, the loop stops and returns the shorter data read so far.
			while (totalBuffer.size() < dataLength) {

				bytesRead = in.read(buffer);
				System.out.println("Readed Data Length: " + bytesRead);
				if (bytesRead < 0)
					break;
				totalBuffer.write(buffer, 0, bytesRead);
			}
			System.out.println("receiveData Length: " + totalBuffer.toByteArray().length);
			return totalBuffer.toByteArray();

		} catch (IOException e) {
			throw e;
		}
	}

	public void engineSend(byte[] data) throws IOException {
		checkConnection();

		// The extra one covers the fifth header byte, which stays zero: 100 data bytes give a
		// length of 101. The length is right-aligned into header bytes 0-3.
		byte[] lenBytes = ByteUtils.intToBytes(data.length + 1);
		byte[] header = new byte[5];
		System.arraycopy(lenBytes, 0, header, 4 - lenBytes.length, lenBytes.length);

		System.out.println("SenderHeader: " + StringUtils.bin2printstr(header));
		System.out.println("SenderData: " + StringUtils.bin2printstr(data));

		try {
			OutputStream out = socket.getOutputStream();
			out.write(header);
			out.write(data, 0, data.length);
			out.flush();

		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public byte[] engineSendAndReceive(byte[] data) throws IOException {
		engineSend(data);
		return engineReceive();
	}	

}
