package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.common.util.Base64;

import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * 환경변수를 암호화/복호화 하기 위한 클래스.
 * 암호화 키는 시스템 고유정보로부터 내부적으로 생성한다.
 */
public class SGEnvCipher {
	
	/**
	 * uniqueid를 사용하여 key를 생성후 주어진 문자열을 암호화 한다.
	 * @param str	평문 문자열
	 * @return		Base64로 인코딩된 암호문
	 * @throws Exception
	 */
	public static String encrypt(String str) throws Exception {
		// A new cipher and key are built on every call, so nothing is shared between calls. The
		// transformation must match the one in decrypt, or ciphertext will not round-trip.
		SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5");
		cipher.init(Cipher.ENCRYPT_MODE, getEnvKey());
		
		// getBytes() here and new String(dec) in decrypt use the platform default charset.
		// Non-ASCII text round-trips only where both sides share that charset.
		byte[] enc = cipher.doFinal(str.getBytes());
		return Base64.encode(enc, false);
	}
	
	/**
	 * uniqueid를 사용하여 key를 생성후 주어진 문자열을 복호화 한다.
	 * @param str	Base64로 인코딩된 암호문
	 * @return		복호화된 문자열
	 * @throws Exception
	 */
	public static String decrypt(String str) throws Exception {
		SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5");
		cipher.init(Cipher.DECRYPT_MODE, getEnvKey());
		
		byte[] dec = cipher.doFinal(Base64.decode(str));
		return new String(dec);
	}
	
	/**
	 * SGEnvCipher에서 사용할 비밀키를 생성한다.
	 * 내부적으로 사용하는 키값에 해당하므로 별도의 인자를 받지 않고,
	 * 시스템 고유정보의 다이제스트 앞 16바이트로 비밀키를 만든다.
	 * 
	 * @return		비밀키
	 * @throws SGCryptoException
	 */
	private static SGSecretKey getEnvKey() throws SGCryptoException {
		// The key is derived from host information, so a value decrypts only where getSysteminfo
		// returns the same string it returned at encryption.
		String unique = getSysteminfo();
		// The marker is no host information: a key from it would be the same everywhere.
		if (unique.equals("signgate_unique"))
			throw new SGCryptoException(new IllegalStateException("The host information for the key could not be read."));
		
		SGMessageDigest md = new SGMessageDigest();
		md.update( unique.getBytes());
		
		byte [] keyBytes = new byte[16];
		// Only the first 16 bytes of the digest become the key. The digest must be at least 16
		// bytes long, or arraycopy throws.
		System.arraycopy( md.digest(), 0, keyBytes, 0, keyBytes.length);
		
		return SGSecretKeyFactory.getInstance().generate(keyBytes);
	}
	
	/**
	 * This literal is the "not yet read" marker. While the lookup fails it stays, and no key is
	 * made from it.
	 */
	private static String uniqueinfo = "signgate_unique";
	
	/**
	 * uniqueid를 가져온다.
	 * Sun/IBM, HP, Compaq, 그 외(Windows)에 따라서 각각 다르게 uniqueid를 가져온다.
	 * @return		uniqueid
	 */
	private static String getSysteminfo() {

		// Lookup runs only while the marker is still set. After a failure the marker is restored,
		// so the next call tries again.
		if (uniqueinfo.equals("signgate_unique")) {
			Properties p = System.getProperties();
			String vendor = p.getProperty("java.vm.vendor");
			String os = p.getProperty("os.arch");
			Runtime rt = Runtime.getRuntime();
			Process proc = null;
			String cmd = null;
			
			// Each branch falls back to a second command if exec of the first one throws. A null
			// vendor or arch property throws here and ends in the fallback.
			try {
				// Sun or IBM
				if((!os.equals("x86") && vendor.indexOf("Sun") >= 0)
						|| vendor.indexOf("IBM") >= 0) {
					cmd = "hostid";
					try{
						proc = rt.exec(cmd);
					}catch(Exception e){
						cmd = "EncPasswdEX.exe";
						proc = rt.exec(cmd);
					}
				}
				// HP
				else if(vendor.indexOf("Hewlett") >= 0) {
					cmd = "uname -i";
					try {
						proc = rt.exec(cmd);
					} catch (Exception e) {
						cmd = "uname -a";
						proc = rt.exec(cmd);
					}
				}
				// Compaq
				else if(vendor.indexOf("Compaq") >= 0) {
					cmd = "uname -a";
					proc = rt.exec(cmd);
				}
				// Windows
				else {
					cmd = "EncPasswdEX.exe";
					try{
						proc = rt.exec(cmd);
					}catch(Exception e){
						cmd = "hostid";
						proc = rt.exec(cmd);
					}
				}
				
				InputStream in = proc.getInputStream();
				byte [] bytes = null;
				byte [] temp = new byte[1024];
				
				// 마지막으로 읽은 블록만 남는다
				int n=0;
				while ((n=in.read(temp)) != -1) {
					bytes = new byte[n];
					System.arraycopy(temp, 0, bytes, 0, bytes.length);
				}
				
				// If the command printed nothing, bytes is still null and this throws. The catch
				// below then sets the marker.
				uniqueinfo = new String (bytes);
			} catch(Exception e) {
				uniqueinfo = "signgate_unique";
			}
		}
		
		return uniqueinfo;
	}
	
}
