package com.ellazo.security.provider;

import com.ellazo.km.kd.KeyParameter;
import com.ellazo.km.kd.PKCS5S1Generator;
import com.ellazo.km.kd.ParametersWithIV;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSecretKey;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The password-encrypted PKCS#8 private key of the NPKI key files (signPri.key, kmPri.key). It is
 * encrypted with SEED-CBC under the KISA password scheme seedCBCWithSHA1 (PBKDF1 with SHA-1, the
 * IV from the last bytes of the derived key, PKCS5S1Generator); a file under PBES2 (PBKDF2 with
 * the HMAC PRF it names, HMAC-SHA1 by default, and SEED-CBC) is read too. The VID random is the
 * id_randomNum attribute of the inner PrivateKeyInfo.
 */
public class PKCS8Util {
	static final DERObjectIdentifier seedCBCWithSHA1 = new DERObjectIdentifier("1.2.410.200004.1.15");
	static final DERObjectIdentifier pbes2 = new DERObjectIdentifier("1.2.840.113549.1.5.13");
	static final int ITERATIONS = 2048;

	private byte[] encoded;
	private PrivateKey privateKey;
	private byte[] random;

	public PKCS8Util(byte[] encrypted) {
		this.encoded = encrypted;
	}

	public PKCS8Util(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * @throws InvalidKeySpecException when the password is wrong or the data is no key
	 */
	public void decrypt(String password) throws InvalidKeySpecException {
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
			AlgorithmIdentifier alg = info.getEncryptionAlgorithm();
			ASN1Sequence params = ASN1Sequence.getInstance(alg.getParameters());
			SGSecretKey key;
			if (alg.getObjectId().equals(seedCBCWithSHA1)) {
				key = deriveKey(password, ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets(),
						DERInteger.getInstance(params.getObjectAt(1)).getValue().intValue());
			} else if (alg.getObjectId().equals(pbes2)) {
				ASN1Sequence kdf = ASN1Sequence.getInstance(ASN1Sequence.getInstance(params.getObjectAt(0)).getObjectAt(1));
				// after salt and iteration count: the optional key length and PRF (hmacWithSHA1 when absent)
				int keyLength = 16;
				String prf = "1.2.840.113549.2.7";
				for (int i = 2; i < kdf.size(); i++) {
					if (kdf.getObjectAt(i) instanceof DERInteger) keyLength = DERInteger.getInstance(kdf.getObjectAt(i)).getValue().intValue();
					else prf = AlgorithmIdentifier.getInstance(kdf.getObjectAt(i)).getObjectId().getId();
				}
				key = new SGSecretKey(pbkdf2(Mac.getInstance(prf), PKCS5S1Generator.PKCS5PasswordToBytes(password.toCharArray()),
						ASN1OctetString.getInstance(kdf.getObjectAt(0)).getOctets(),
						DERInteger.getInstance(kdf.getObjectAt(1)).getValue().intValue(), keyLength),
						ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(params.getObjectAt(1)).getParameters()).getOctets());
			} else {
				throw new InvalidKeySpecException("unsupported key encryption " + alg.getObjectId().getId());
			}
			SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5");
			cipher.init(SGBlockCipher.DECRYPT_MODE, key);
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(cipher.doFinal(info.getEncryptedData())));
			random = null;
			ASN1Set attrs = pki.getAttributes();
			for (int i = 0; attrs != null && i < attrs.size(); i++) {
				Attribute attr = Attribute.getInstance(attrs.getObjectAt(i));
				if (attr.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
					random = DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
				}
			}
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey()).getDEREncoded()));
		} catch (InvalidKeySpecException e) {
			throw e;
		} catch (Exception e) {
			InvalidKeySpecException ex = new InvalidKeySpecException("cannot decrypt the private key: " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	private static SGSecretKey deriveKey(String password, byte[] salt, int iterations) throws Exception {
		PKCS5S1Generator gen = new PKCS5S1Generator();
		gen.init(password, salt, iterations);
		ParametersWithIV params = (ParametersWithIV)gen.generateDerivedParameters(16, 16);
		return new SGSecretKey(((KeyParameter)params.getParameters()).getKey(), params.getIV());
	}

	/** PBKDF2 (PKCS#5 v2.1) with the given HMAC as its PRF: length bytes of derived key. */
	private static byte[] pbkdf2(Mac prf, byte[] password, byte[] salt, int iterations, int length) throws Exception {
		prf.init(new SecretKeySpec(password, prf.getAlgorithm()));
		byte[] dk = new byte[length];
		for (int block = 1, off = 0; off < length; block++, off += prf.getMacLength()) {
			prf.update(salt);
			byte[] u = prf.doFinal(new byte[] { (byte)(block >>> 24), (byte)(block >>> 16), (byte)(block >>> 8), (byte)block });
			byte[] t = u.clone();
			for (int i = 1; i < iterations; i++) {
				u = prf.doFinal(u);
				for (int j = 0; j < t.length; j++) t[j] ^= u[j];
			}
			System.arraycopy(t, 0, dk, off, Math.min(t.length, length - off));
		}
		return dk;
	}

	public void encrypt(String password) {
		encrypt(password, null);
	}

	/**
	 * Encrypts under a fresh salt.
	 *
	 * @param bioType when not null, kept as an attribute of the key: the biometric that protects it
	 */
	public void encrypt(String password, DERObjectIdentifier bioType) {
		try {
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(privateKey.getEncoded()));
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			if (random != null) attrs.add(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(random))));
			if (bioType != null) attrs.add(new Attribute(bioType, new DERSet(new DERNull())));
			pki = new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), attrs.size() > 0 ? new DERSet(attrs) : null);

			byte[] salt = SGRandom.generateRandom(8);
			SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5");
			cipher.init(SGBlockCipher.ENCRYPT_MODE, deriveKey(password, salt, ITERATIONS));
			ASN1EncodableVector params = new ASN1EncodableVector();
			params.add(new DEROctetString(salt));
			params.add(new DERInteger(ITERATIONS));
			encoded = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(seedCBCWithSHA1, new DERSequence(params)),
					cipher.doFinal(pki.getDEREncoded())).getDEREncoded();
		} catch (Exception e) {
			IllegalStateException ex = new IllegalStateException("cannot encrypt the private key: " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/** @return the encrypted key */
	public byte[] getEncoded() {
		return encoded;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** @return the VID random, or null when the key has none */
	public byte[] getRandom() {
		return random;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}
}
