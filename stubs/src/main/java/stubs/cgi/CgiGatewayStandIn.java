/*
 * Stand-in for the CA gateway that the library's SGCgiConnection talks to over its own
 * encrypted channel. The gateway's operations are not part of the library, so this one answers
 * "ok$" followed by each PDU it decrypted, and "err$..." for a PDU it cannot decrypt. It uses
 * only the JDK and BouncyCastle 1.46, no code of the library.
 */
package stubs.cgi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Each frame is a 4-byte length (of the type byte and data), a type byte and the data. A bind
 * (0x20) is answered with the gateway's RSA public key (SubjectPublicKeyInfo) as hex text. A
 * message (0x22) carries a 2-byte length and the RSA-encrypted DES key, then a 2-byte length and
 * the PDU under DES/OFB/PKCS5Padding in EUC-KR; the answer is hex text of the reply under the
 * same key. The DES IV is all zero bytes: the one that the signgate stand-in's Cipher takes when
 * it is given none, as SGCgiConnection leaves it.
 * <p>
 * Start: {@code CgiGatewayStandIn <port>}
 */
public class CgiGatewayStandIn {
	static final byte BIND = 0x20, MSG = 0x22;

	private final KeyPair rsa;
	private final ServerSocket server;

	public static void main(String[] args) throws Exception {
		System.out.println("CGI gateway stand-in listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).getPort());
	}

	/**
	 * @param port 0 for any free port
	 */
	public static CgiGatewayStandIn start(int port) throws Exception {
		return new CgiGatewayStandIn(port);
	}

	CgiGatewayStandIn(int port) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		rsa = kpg.generateKeyPair();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int length = in.readInt();
				byte type = in.readByte();
				byte[] data = new byte[length - 1];
				in.readFully(data);
				byte[] reply;
				if (type == BIND) {
					reply = hex(rsa.getPublic().getEncoded());
				} else if (type == MSG) {
					int keyLength = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
					byte[] key = cipher.doFinal(data, 2, keyLength);
					int pduLength = ((data[2 + keyLength] & 0xff) << 8) | (data[3 + keyLength] & 0xff);
					String answer;
					try {
						answer = "ok$" + new String(des(false, key, Arrays.copyOfRange(data, 4 + keyLength, 4 + keyLength + pduLength)), "EUC-KR");
					} catch (Exception e) {
						answer = "err$cannot decrypt the PDU";
					}
					reply = hex(des(true, key, answer.getBytes("EUC-KR")));
				} else {
					break;
				}
				out.writeInt(reply.length + 1);
				out.writeByte(type + 1);
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new OFBBlockCipher(new DESEngine(), 64), new PKCS7Padding());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[8]));
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}

	static byte[] hex(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString().getBytes("US-ASCII");
	}
}
