/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.pkcs;

import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Decrypts a password-encrypted PKCS#8 private key: SEED-CBC keyed by the KISA PBKDF1 scheme
 * (seedCBCWithSHA1: key the first 16 bytes of the SHA-1 chain, IV the first 16 bytes of SHA-1 of
 * its last 4 bytes), or PBES2 with PBKDF2 (the PRF the file names, HMAC-SHA1 by default) and
 * SEED-CBC.
 */
public class Pkcs5
{
	public PrivateKey decrypt(byte[] encryptedKey, String password) throws GpkiApiException
	{
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encryptedKey));
			String alg = info.getEncryptionAlgorithm().getObjectId().getId();
			ASN1Sequence params = ASN1Sequence.getInstance(info.getEncryptionAlgorithm().getParameters());
			byte[] pw = password.getBytes("UTF-8");
			byte[] key, iv;
			if (alg.equals("1.2.410.200004.1.15")) {
				byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
				int count = DERInteger.getInstance(params.getObjectAt(1)).getValue().intValue();
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(pw);
				byte[] dk = sha1.digest(salt);
				for (int i = 1; i < count; i++) dk = sha1.digest(dk);
				key = Arrays.copyOf(dk, 16);
				iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
			} else if (alg.equals("1.2.840.113549.1.5.13")) {
				ASN1Sequence kdf = ASN1Sequence.getInstance(ASN1Sequence.getInstance(params.getObjectAt(0)).getObjectAt(1));
				ASN1Sequence scheme = ASN1Sequence.getInstance(params.getObjectAt(1));
				// after salt and iteration count: the optional key length and PRF (hmacWithSHA1 when absent)
				int keyLength = 16;
				String prf = "1.2.840.113549.2.7";
				for (int i = 2; i < kdf.size(); i++) {
					if (kdf.getObjectAt(i) instanceof DERInteger) keyLength = DERInteger.getInstance(kdf.getObjectAt(i)).getValue().intValue();
					else prf = AlgorithmIdentifier.getInstance(kdf.getObjectAt(i)).getObjectId().getId();
				}
				// the JDK's PBKDF2 takes the password as UTF-8, as pw is
				String hmac = Mac.getInstance(prf).getProvider().getService("Mac", prf).getAlgorithm();
				key = SecretKeyFactory.getInstance("PBKDF2With" + hmac).generateSecret(new PBEKeySpec(password.toCharArray(),
						ASN1OctetString.getInstance(kdf.getObjectAt(0)).getOctets(),
						DERInteger.getInstance(kdf.getObjectAt(1)).getValue().intValue(), keyLength * 8)).getEncoded();
				iv = ASN1OctetString.getInstance(scheme.getObjectAt(1)).getOctets();
			} else {
				throw new GpkiApiException("unsupported key encryption " + alg);
			}
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			cipher.init(false, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] data = info.getEncryptedData();
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			return new PrivateKey(Arrays.copyOf(out, n));
		}
		catch (GpkiApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new GpkiApiException("cannot decrypt the private key (wrong password?): " + e);
		}
	}
}
