package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.crypto.impl.JCEWrapperRsaCipher;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGEnvCipher;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.spec.JCEPrivateKeySpec;
import com.sg.welleza.api.util.PEMUtil;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoTest {
	static KeyPair kp, caKp;
	static SGCertificate cert;
	static SGPrivateKey npkiKey;
	static byte[] data = "message to protect".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		kp = TestPki.keyPair(0);
		caKp = TestPki.keyPair(1);
		byte[] der = new TestPki.Cert("CN=user,O=Test,C=KR", kp.getPublic(), "CN=CA,O=Test,C=KR", caKp.getPrivate()).build().getEncoded();
		cert = SGCertificateFactory.getInstance().generateCertificate(der);
		npkiKey = SGKeyFactory.getInstance().generatePrivate(new NPKIPrivateKey(kp.getPrivate(), "pass1234", null).getEncoded(), "pass1234");
	}

	@Test
	public void blockCipherRoundTripsAndWrapsSessionKeys() throws Exception {
		SGSecretKey key = SGSecretKeyFactory.getInstance().generate(16, 16);
		SGBlockCipher enc = new SGBlockCipher();
		enc.init(1, key);
		byte[] ct = enc.doFinal(data);
		assertEquals("1.2.410.200004.1.4", enc.getAlgorithmOID());
		SGBlockCipher dec = new SGBlockCipher();
		dec.init(2, key);
		assertArrayEquals(data, dec.doFinal(ct));

		SGSecretKey aesKey = SGSecretKeyFactory.getInstance().generate(32, 16);
		assertArrayEquals(data, SGServerBlockCipher.decrypt(SGBlockCipher.encrypt(data, aesKey), aesKey));
		SGBlockCipher aesCipher = new SGBlockCipher("AES/CBC/PKCS5");
		aesCipher.init(1, aesKey);
		byte[] aes = aesCipher.doFinal(data);
		assertEquals("2.16.840.1.101.3.4.1.42", aesCipher.getAlgorithmOID());
		SGServerBlockCipher aesDec = new SGServerBlockCipher("AES/CBC/PKCS5");
		aesDec.init(2, aesKey);
		assertArrayEquals(data, aesDec.doFinal(aes));

		SGBlockCipher wrong = new SGBlockCipher();
		wrong.init(2, SGSecretKeyFactory.getInstance().generate(16, 16));
		try {
			assertFalse(java.util.Arrays.equals(data, wrong.doFinal(ct)));
		} catch (SGException expected) {
			// bad padding under the wrong key
		}

		SGRsaCipher rsa = new SGRsaCipher();
		rsa.init(npkiKey);
		SGSecretKey unwrapped = SGSecretKeyFactory.getInstance().translate(rsa.doFinal(SGSecretKeyFactory.getInstance().wrap(cert, key)));
		assertArrayEquals(key.getKey(), unwrapped.getKey());
		assertArrayEquals(key.getIv(), unwrapped.getIv());
	}

	@Test
	public void rsaCipherWithNpkiAndRawKeys() throws Exception {
		for (String alg : new String[] { "RSA", "RSA-OAEPv2_1" }) {
			SGRsaCipher enc = new SGRsaCipher(alg);
			enc.init(cert);
			byte[] ct = enc.doFinal(data);
			SGRsaCipher dec = new SGRsaCipher(alg);
			dec.init(npkiKey);
			assertArrayEquals(data, dec.doFinal(ct));
		}
		SGCertificate rawCert = SGCertificateFactory.getInstance("RAW").generateCertificate(kp.getPublic().getEncoded());
		SGPrivateKey rawKey = SGKeyFactory.getInstance("RAW").generatePrivate(kp.getPrivate().getEncoded(), null);
		SGRsaCipher enc = new SGRsaCipher();
		enc.init(rawCert);
		SGRsaCipher dec = new SGRsaCipher();
		dec.init(rawKey);
		assertArrayEquals(data, dec.doFinal(enc.doFinal(data)));

		// OAEP with a JCE key: decrypting what the RAW certificate encrypted, and encrypting for the NPKI key
		SGRsaCipher oaep = new SGRsaCipher("RSA-OAEPv2_1");
		oaep.init(rawCert);
		SGRsaCipher jceDec = new SGRsaCipher("RSA-OAEPv2_1");
		jceDec.init(SGKeyFactory.getInstance("JCE").generatePrivate(new JCEPrivateKeySpec(0, kp.getPrivate(), null)));
		assertArrayEquals(data, jceDec.doFinal(oaep.doFinal(data)));
		JCEWrapperRsaCipher jceEnc = new JCEWrapperRsaCipher("RSA-OAEPv2_1");
		jceEnc.engineInit(rawCert);
		SGRsaCipher npkiDec = new SGRsaCipher("RSA-OAEPv2_1");
		npkiDec.init(npkiKey);
		assertArrayEquals(data, npkiDec.doFinal(jceEnc.engineDoFinal(data, 0, data.length)));
	}

	@Test
	public void digestHmacRandomBase64AndPem() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), new SGMessageDigest("SHA256").digest(data));
		SGMessageDigest sha1 = new SGMessageDigest("SHA-1");
		sha1.update(data, 0, 4);
		sha1.update(data, 4, data.length - 4);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), sha1.digest());
		try {
			new SGMessageDigest("HAS160");
			fail("unknown digest accepted");
		} catch (SGException expected) {
		}

		byte[] k = SGRandom.generateRandom(20);
		assertEquals(20, k.length);
		assertNotEquals(new String(k), new String(new SGRandom().generate(20)));
		SGHMac hmac = new SGHMac("HMACwithSHA256");
		hmac.init(new SGSecretKey(k, null));
		hmac.update(data);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(k, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(data), hmac.digest());

		assertArrayEquals(data, SGBase64.decode(SGBase64.encode(data)));
		String pem = PEMUtil.toPEM(cert.getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		SGPEMReader reader = new SGPEMReader(new StringReader("junk\n" + pem));
		assertArrayEquals(cert.getEncoded(), reader.readBytes());
		reader.close();
	}

	@Test
	public void signAndVerifyWithEachKeyType() throws Exception {
		SGSigner signer = new SGSigner("SHA256withRSA");
		signer.init(npkiKey);
		signer.update(data);
		byte[] sig = signer.sign();
		SGServerVerifier server = new SGServerVerifier("SHA256withRSA");
		server.init(cert);
		server.update(data);
		assertTrue(server.verify(sig));
		sig[5] ^= 1;
		SGSignVerifier v = new SGSignVerifier("SHA256withRSA");
		v.init(cert);
		v.update(data);
		assertFalse(v.verify(sig));

		SGServerSigner serverSigner = new SGServerSigner("SHA1withRSA");
		serverSigner.init(npkiKey);
		serverSigner.update(data);
		SGSignVerifier v1 = new SGSignVerifier("SHA1withRSA");
		v1.init(cert);
		v1.update(data);
		assertTrue(v1.verify(serverSigner.sign()));

		SGPrivateKey rawKey = SGKeyFactory.getInstance("RAW").generatePrivate(kp.getPrivate().getEncoded(), null);
		SGCertificate rawCert = SGCertificateFactory.getInstance("RAW").generateCertificate(kp.getPublic().getEncoded());
		SGPrivateKey jceKey = SGKeyFactory.getInstance("JCE").generatePrivate(new JCEPrivateKeySpec(0, kp.getPrivate(), null));
		for (SGPrivateKey key : new SGPrivateKey[] { rawKey, jceKey }) {
			SGSigner s = new SGSigner();
			s.init(key);
			s.update(data);
			byte[] signature = s.sign();
			assertTrue(key.getKeyType(), SGSignVerifier.verify(rawCert, data, signature));
			assertFalse(key.getKeyType(), SGSignVerifier.verify(rawCert, "other".getBytes(), signature));
		}
	}

	@Test
	public void envCipherRoundTrips() throws Exception {
		String enc = SGEnvCipher.encrypt("config password");
		assertNotEquals("config password", enc);
		assertEquals("config password", SGEnvCipher.decrypt(enc));
	}
}
