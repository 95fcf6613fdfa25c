/*
 * Exercises the key-manager crypto path. CryptoInit is first pointed once at the home directory
 * under src/main. The tests then sign and verify with keys looked up by certificate id, and run
 * RSA through a certificate and a private key. They wrap and unwrap a session key and compute
 * keyed digests through KeyStore. They also check that both PKCS5 derivation schemes repeat for
 * equal inputs and change with the salt.
 */
package com.ellazo.km;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellazo.crypto.CryptoInit;
import com.ellazo.km.kd.KDParamsGeneratorFactory;
import com.ellazo.km.kd.KeyParameter;
import com.ellazo.km.kd.ParametersWithIV;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyManagerTest {
	/**
	 * Shared plaintext for the signing, RSA and digest tests.
	 */
	static byte[] data = "key manager".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		// The relative path is resolved against the working directory, so the tests depend on
		// running from the project root.
		CryptoInit.init(new File("src/main/home").getAbsolutePath());
	}

	/**
	 * Loads private key index 0 for the certificate id and requires its type to be KM. It returns
	 * whether a SHA256withRSA signature over data verifies against certificate index 0 of the same
	 * id.
	 */
	private static boolean signs(String certId) throws Exception {
		SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(certId, 0);
		assertEquals("KM", key.getKeyType());
		SGSigner signer = new SGSigner("SHA256withRSA");
		signer.init(key);
		signer.update(data);
		SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
		verifier.init(SGCertificateFactory.getInstance().generateCertificate(certId, 0));
		verifier.update(data);
		return verifier.verify(signer.sign());
	}

	@Test
	public void signsWithTheKeyManagersKeys() throws Exception {
		assertTrue(signs("server"));
		assertTrue(signs("server-p12"));
	}

	@Test
	public void rsaThroughTheKeyManager() throws Exception {
		SGCertificate kmCert = SGCertificateFactory.getInstance().generateCertificate("server", 1);
		SGRsaCipher enc = new SGRsaCipher();
		enc.init(kmCert);
		SGRsaCipher dec = new SGRsaCipher();
		// Decryption uses private key index 1 with no certificate id, so that key must pair with
		// the "server" certificate at index 1.
		dec.init(SGKeyFactory.getInstance().generatePrivate(1));
		assertArrayEquals(data, dec.doFinal(enc.doFinal(data)));
	}

	@Test
	public void sessionKeyWrappingAndKeyedDigest() throws Exception {
		// The wrapped key must keep length 16 but encode differently, and unwrapping must restore
		// the raw key bytes.
		SGSecretKey key = SGSecretKeyFactory.getInstance().generate(16, 16);
		KMSecretKey wrapped = KeyStore.getInstance().transform(key);
		assertEquals(16, wrapped.getKeyLength());
		assertFalse(Arrays.equals(key.getEncoded(), wrapped.getEncoded()));
		SGSecretKey back = KeyStore.getInstance().transform(wrapped);
		assertArrayEquals(key.getKey(), back.getKey());

		// The keyed digest must be deterministic for equal input and differ for other input.
		byte[] d1 = KeyStore.getInstance().digest(data);
		assertArrayEquals(d1, KeyStore.getInstance().digest(data));
		assertFalse(Arrays.equals(d1, KeyStore.getInstance().digest("other".getBytes())));
	}

	@Test
	public void keyDerivationIsRepeatable() throws Exception {
		KDParamsGeneratorFactory f = KDParamsGeneratorFactory.getInstance();
		// Runs a and b share password, salt and 1000 iterations and must agree on key and IV. Run
		// c changes only the salt and must yield a different key.
		for (int type : new int[] { KDParamsGeneratorFactory.PKCS5S1, KDParamsGeneratorFactory.PKCS5S2 }) {
			ParametersWithIV a = (ParametersWithIV)f.getParameterGenerator(type, "SHA1",
					new KDParamsGeneratorFactory.DerivationParameters("pw", "salt-one".getBytes(), 1000)).generateDerivedParameters(16, 16);
			ParametersWithIV b = (ParametersWithIV)f.getParameterGenerator(type, "SHA1",
					new KDParamsGeneratorFactory.DerivationParameters("pw", "salt-one".getBytes(), 1000)).generateDerivedParameters(16, 16);
			ParametersWithIV c = (ParametersWithIV)f.getParameterGenerator(type, "SHA1",
					new KDParamsGeneratorFactory.DerivationParameters("pw", "salt-two".getBytes(), 1000)).generateDerivedParameters(16, 16);
			assertArrayEquals(((KeyParameter)a.getParameters()).getKey(), ((KeyParameter)b.getParameters()).getKey());
			assertArrayEquals(a.getIV(), b.getIV());
			assertEquals(16, a.getIV().length);
			assertFalse(Arrays.equals(((KeyParameter)a.getParameters()).getKey(), ((KeyParameter)c.getParameters()).getKey()));
		}
	}
}
