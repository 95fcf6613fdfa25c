/*
 * Runs an encrypted request-and-reply exchange with a CA server over a raw socket. Every frame is
 * a 4-byte big-endian length that counts the type byte, followed by the type byte and the payload.
 * connect must run first. doOperation then makes a fresh 8-byte DES session key, fetches the
 * server's RSA public key with a bind frame, and sends the session key under RSA together with the
 * request under DES. It decrypts the hex-encoded reply with the same key. The key, the fetched
 * public key and the three ciphers stay in fields, so sendAndReceive only works after doOperation
 * has set them.
 */
package com.sg.welleza.api.cmp.cgi;

import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import signgate.core.javax.crypto.Cipher;
import signgate.core.javax.crypto.NoSuchPaddingException;
import signgate.core.javax.crypto.SecretKey;
import signgate.core.javax.crypto.SecretKeyFactory;
import signgate.core.javax.crypto.spec.DESKeySpec;
import signgate.core.provider.rsa.RSAPublicKey;

public class SGCgiConnection {

	/**
	 * Type byte of the public-key bind frame; CGIMSG_MSG marks the encrypted request frame that
	 * doOperation sends.
	 */
	public static final byte CGIMSG_BINDREQ = 0x20;
	public static final byte CGIMSG_MSG = 0x22;
	private static String symmEncAlgo = "DES/OFB/PKCS5Padding";
	private static String AsymmEncAlgo = "RSA";

	private String address = null;
	private int port = 0;
	/**
	 * The same 8 bytes serve as DES key material and as the block RSA-encrypted to the server, so
	 * the server can recover the session key.
	 */
	private byte[] random;

	private Socket sock;
	private DataInputStream fromServerStream;
	private DataOutputStream toServerStream;
	
	private byte[] pubKeyBytes;
	private SecretKey sessionKey;
	private Cipher encrypter;
	private Cipher decrypter;
	private Cipher rsacipher;
	/**
	 * Last decrypted reply, kept for getData; it stays null until a reply has been read.
	 */
	private String responseData;

	public SGCgiConnection(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/*
	 * CGI 통신을 위하여 필요한 소켓과 스트림을 오픈한다.
	 */
	public void connect() throws IOException {
		// Socket생성
		sock = new Socket(address, port);
		// Stream생성
		fromServerStream = new DataInputStream(sock.getInputStream());
		toServerStream = new DataOutputStream(sock.getOutputStream());
	}

	/*
	 * CGI 통신을 마치고 소켓과 스트림을 닫는다.
	 */
	public void close() throws IOException {
		// Closing the socket also closes the streams taken from it.
		if (sock != null) sock.close();
	}

	/*
	 * CGI 통신 요청
	 */
	public String doOperation(String reqPdu) throws SGCryptoException {
		// A new session key is made for every operation, before the public key is fetched.
		initCipher();

		// 서버로부터 PublicKey 가져오기
		try {
			pubKeyBytes = getPublicKey();
		} catch (IOException e) {
			throw new SGCryptoException("통신 장애가 발생하였습니다.", e);
		}

		// PDU 보내기
		writeEncryptRequest(CGIMSG_MSG, reqPdu);
		String resPdu = readResponse();
		if (resPdu == null) {
			throw new SGCryptoException("CA서버로부터 데이터 수신에 실패했습니다.");
		}
		// An error reply is expected as err$ followed by a message, and that message becomes the
		// exception text.
		if (!resPdu.startsWith("ok"))
			throw new SGCryptoException(resPdu.substring("err$".length(), resPdu.length()));

		// A bare "ok" reply is refused here as well.
		if (resPdu.length() < 3) {
			throw new SGCryptoException("response is too short!");
		}

		return resPdu;
	}

	/**
	 * Reuses the session key and public key from an earlier doOperation, and does not check the
	 * reply for ok.
	 */
	public String sendAndReceive(byte type, String data) throws SGCryptoException {

		// data를 전송
		writeEncryptRequest(type, data);

		// 전송결과를 읽어서 리턴
		return readResponse();
	}

	/**
	 * 데이터 수신
	 */
	public String getData() {
		return responseData;
	}

	private void initCipher() throws SGCryptoException {
		try {
			// 8 bytes is the DES key size that DESKeySpec reads.
			random = (new SGRandom()).generate(8);
			DESKeySpec desKeySpec = new DESKeySpec(random);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES", "SignGATE_advance");
			sessionKey = keyFactory.generateSecret(desKeySpec);

			encrypter = Cipher.getInstance(symmEncAlgo, "SignGATE_advance");
			decrypter = Cipher.getInstance(symmEncAlgo, "SignGATE_advance");
			rsacipher = Cipher.getInstance(AsymmEncAlgo, "SignGATE_advance");
		}
		catch (NoSuchAlgorithmException e) {
			throw new SGCryptoException(e);
		}
		catch (NoSuchProviderException e) {
			throw new SGCryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new SGCryptoException(e);
		}
		catch (Exception e) {
			throw new SGCryptoException("CA서버와 접속에 실패했습니다.", e);
		}
	}

	/*
	 * GET PUBLIC KEY FUNCTION
	 */
	private byte[] getPublicKey() throws IOException {
		byte[] bind = new byte[1];

		// 데이터 길이계산
		int dataLength = 2;

		// A length of 2 counts the type byte and the single zero byte that follows it.
		toServerStream.writeInt(dataLength);
		toServerStream.write(CGIMSG_BINDREQ);
		toServerStream.write(bind);
		toServerStream.flush();

		// 서버 응답 메시지
		int bindResponseLength = fromServerStream.readInt();
		// The reply type is read only to move past it. The rest is hex text, so a length of 5
		// gives 4 hex characters and a 2-byte key.
		byte rsType = fromServerStream.readByte();
		byte[] bindResponseMsg = new byte[bindResponseLength - 1];
		fromServerStream.readFully(bindResponseMsg);

		return str2bin(new String(bindResponseMsg));
	}

	/*
	 * WRITE REQUEST FUNCTION
	 */
	private void writeEncryptRequest(byte Type, String reqPdu) throws SGCryptoException {
		byte[] SendData = null;
		byte[] len;
		try {
			// rsa encrypt
			RSAPublicKey rsapub = null;
			rsapub = new RSAPublicKey(pubKeyBytes);
			rsacipher.init(Cipher.ENCRYPT_MODE, rsapub);
			byte[] encdata = rsacipher.doFinal(random);

			if (encdata.length > 0) {
				encrypter.init(Cipher.ENCRYPT_MODE, sessionKey);
				// PDU 암호화
				byte[] encrypted = encrypter.doFinal(convertStr2Bin(reqPdu));

				// PDU의 길이를 구한다.
				len = htons(encdata.length);
				// The payload is laid out as RSA block length, RSA block, ciphertext length, then
				// ciphertext. A 128-byte RSA block with 40 bytes of ciphertext gives 172 bytes,
				// sent under a frame length of 173. Both lengths keep only their low 16 bits.
				SendData = new byte[2 + encdata.length + 2 + encrypted.length];
				System.arraycopy(len, 0, SendData, 0, 2);
				System.arraycopy(encdata, 0, SendData, 2, encdata.length);

				len = htons(encrypted.length);
				System.arraycopy(len, 0, SendData, 2 + encdata.length, 2);
				System.arraycopy(encrypted, 0, SendData, 2 + encdata.length + 2, encrypted.length);
			}
			else {
				throw new SGCryptoException("세션정보 암호화에 실패하였습니다. \n");
			}
		} catch (Exception e) {
			// Every failure in this block, including the empty-RSA-block case above, leaves as
			// this send-failure exception.
			throw new SGCryptoException("CA서버로 데이터 전송에 실패했습니다.\n", e);
		}

		writeRequest(Type, SendData);
	}

	public final static byte[] convertStr2Bin(String str) {
		try {
			// We will always encode use EUC-KR
			return str.getBytes("EUC-KR");
		} catch (java.io.UnsupportedEncodingException ue) {
			// EUC-KR not supported: fall back to the platform's default below
		}

		return str.getBytes();
	}

	private void writeRequest(byte type, byte[] data) throws SGCryptoException {

		try {
			// 데이터 길이계산
			int dataLength = data.length + 1;

			toServerStream.writeInt(dataLength);
			toServerStream.write(type);
			toServerStream.write(data);
			toServerStream.flush();
		} catch (IOException ex) {
			throw new SGCryptoException("CA서버로 데이터 전송에 실패했습니다.\n", ex);
		}
	}

	/*
	 * READ RESPONSE FUNCTION
	 */
	private String readResponse() throws SGCryptoException {

		int len = 0;
		int type = 0;
		byte[] receivedData = null;
		byte[] opResData = null;

		try {
			len = fromServerStream.readInt();
			type = fromServerStream.readByte();
			// The length counts the type byte, so the payload is len - 1 bytes of hex text that
			// decode to the DES ciphertext.
			receivedData = new byte[len - 1];

			fromServerStream.readFully(receivedData);
			byte[] temp = str2bin(new String(receivedData));

			// Initialised with the same session key that encrypted the request.
			decrypter.init(Cipher.DECRYPT_MODE, sessionKey);

			opResData = decrypter.doFinal(temp);
		} catch (Exception e) {
			throw new SGCryptoException("CA서버로부터  데이터 수신에 실패했습니다.\n", e);
		}

		// 복호화한 데이터를 String형식으로 바꾸어 리턴한다. It is kept for getData().
		try {
			return responseData = new String(opResData, "EUC_KR");
		} catch (java.io.UnsupportedEncodingException ue) {
			// EUC_KR not supported: fall back to the platform's default below
		}
		return responseData = new String(opResData);
	}

	public static byte[] str2bin(String in) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		for (int i = 0; i < in.length(); i++) {
			// Input must be an even-length hex string. An odd length makes substring throw, and a
			// non-hex pair throws NumberFormatException.
			String hexPair = in.substring(i, i + 2);

			i++;
			int b = Integer.parseInt(hexPair, 16);
			// Every pair gives exactly one byte: "00" has hex length 1 and "ff" has hex length 2,
			// and both round to 1. So "0aff" becomes 0x0A, 0xFF.
			int length = (Integer.toHexString(b).length() + 1) / 2;

			byte[] bytes = new byte[length];

			for (int j = 0; j < length; j++)
				bytes[j] = (byte) ((b >>> ((length - 1 - j) * 8)) & 0xff);
			try {
				result.write(bytes);
			} catch (IOException e) {
			}
		}
		return result.toByteArray();
	}

	/** Debug */
	private static String getHexString(long v, int length) {
		String sRet = "";
		for (int i = 0; i < length; i++) {
			// Prepends the low hex digit on each round, so v = 0x1A3 with length 6 gives "0001A3".
			int curr = (int) ((v & 0xff) % 16);
			if (curr < 10)
				sRet = (char) ('0' + curr) + sRet;
			else
				sRet = (char) ('A' + curr - 10) + sRet;
			v /= 16;
		}
		return sRet;
	}

	private static String getHexString(byte v) {
		return getHexString(0xff & v, 2);
	}

	/** Debug */
	private static void dumpByteArray(byte[] ba, long start, long len) {
		String sLine = "";
		String sText = "";
		// Prints 16 bytes per line: a 6-digit hex offset, the hex bytes, then their printable
		// ASCII with dots for the rest.
		for (long i = start; i < start + len; i++) {
			if ((i - start) % 16 == 0)
				sLine += getHexString(i, 6) + "-";
			sLine += getHexString(ba[(int) i]) + " ";
			int cur = (ba[(int) i] & 0xff);
			if (cur >= 0x20 && cur < 0x7f)
				sText += (char) cur;
			else
				sText += ".";
			if ((i - start) % 16 == 15) {
				System.out.println(sLine + " | " + sText);
				sLine = "";
				sText = "";
			}
		}
		// A partly filled last line is printed here; an empty range prints nothing.
		if (sLine != "")
			System.out.println(sLine + " | " + sText);
	}

	/** Debug */
	private static void dumpByteArray(byte[] ba) {
		dumpByteArray(ba, 0, ba.length);
	}

	/* 2바이트 big endian 길이 값 */
	private static byte[] htons(int num) {
		byte[] data = new byte[2];
		for (int i = 0; i < data.length; i++) {
			// Writes the high byte first, so 300 gives {0x01, 0x2C}.
			data[i] = (byte) ((num >> ((1 - i) * 8)) & 0xff);
		}
		return data;
	}

	/** Debug */
	private static String bin2asc(byte[] data) {
		StringBuffer sb = new StringBuffer(100);

		for (int i = 0; i < data.length; i++) {
			// Bytes 0x80 and above are negative as Java bytes, so they also become dots.
			if (data[i] >= 0x20 && data[i] <= 0x7e)
				sb.append((char) data[i]);
			else
				sb.append('.');
		}

		return sb.toString();
	}
}
