package com.sg.welleza.api.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.asn1.x509.SimpleCertificate;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.impl.CertificateFactoryFacade;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.util.PEMUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static KeyPair kp, caKp;
	static X509Certificate caCert, userCert, gpkiUserCert;
	static byte[] random = "0123456789abcdef0123".getBytes();
	static byte[] data = "data".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		kp = TestPki.keyPair(0);
		caKp = TestPki.keyPair(1);
		caCert = TestPki.rootCa("CN=Root CA,O=Test,C=KR", caKp);
		TestPki.Cert c = new TestPki.Cert("CN=Hong,OU=People,O=Test,C=KR", kp.getPublic(), "CN=Root CA,O=Test,C=KR", caKp.getPrivate());
		c.issuerCert = caCert;
		c.serial = new BigInteger("3000000000");
		c.vidIdn = "8001011234567";
		c.vidRandom = random;
		c.crlUrl = "ldap://127.0.0.1:1389/cn=Root CA,o=Test,c=KR?certificateRevocationList;binary";
		c.ocspUrl = "http://127.0.0.1:8090/ocsp";
		c.extKeyUsages = new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection };
		userCert = c.build();
		TestPki.Cert g = new TestPki.Cert("CN=Officer,OU=GPKI,O=Government of Korea,C=KR", kp.getPublic(),
				"CN=CA131,OU=GPKI,O=Government of Korea,C=KR", caKp.getPrivate());
		g.vidIdn = c.vidIdn;
		g.vidRandom = random;
		g.extKeyUsages = c.extKeyUsages;
		gpkiUserCert = g.build();
	}

	private static boolean signs(SGPrivateKey key, SGCertificate cert) throws Exception {
		SGSigner signer = new SGSigner("SHA256withRSA");
		if (key.getKeyType().equals("GPKI")) signer.init(key, cert);
		else signer.init(key);
		signer.update(data);
		SGSignVerifier v = new SGSignVerifier("SHA256withRSA");
		v.init(cert);
		v.update(data);
		return v.verify(signer.sign());
	}

	@Test
	public void loadPrivateKeysOfEachKind() throws Exception {
		SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(userCert.getEncoded());
		byte[] npki = new NPKIPrivateKey(kp.getPrivate(), "pw-1234", random).getEncoded();
		File der = tmp.newFile("signPri.key");
		Files.write(der.toPath(), npki);
		File pem = tmp.newFile("signPri.pem");
		Files.write(pem.toPath(), PEMUtil.toPEM(npki, "-----BEGIN ENCRYPTED PRIVATE KEY-----", "-----END ENCRYPTED PRIVATE KEY-----").getBytes());
		for (File f : new File[] { der, pem }) {
			SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(
					SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(0, f.getPath(), "pw-1234"));
			assertArrayEquals(random, key.getRandom());
			assertTrue(signs(key, cert));
			assertTrue(signs(new NPKIPrivateKey(f.getPath(), 0, "pw-1234"), cert));
		}
		try {
			SGKeyFactory.getInstance().generatePrivate(npki, "wrong");
			fail("wrong password accepted");
		} catch (SGException expected) {
		}

		SGPrivateKey raw = SGKeyFactory.getInstance("RAW").generatePrivate(kp.getPrivate().getEncoded(), null);
		assertTrue(signs(raw, SGCertificateFactory.getInstance("RAW").generateCertificate(kp.getPublic().getEncoded())));

		byte[] changed = SGPrivateKeyUtils.changePassword(npki, "pw-1234", "new-pw-5678");
		SGPrivateKey reloaded = SGKeyFactory.getInstance().generatePrivate(changed, "new-pw-5678");
		assertArrayEquals(random, reloaded.getRandom());
		assertEquals(kp.getPrivate(), SGPrivateKeyUtils.getPrivateKey(reloaded, "Signer"));

		SGCertificate gpkiCert = SGCertificateFactory.getInstance().generateCertificate(gpkiUserCert.getEncoded());
		assertEquals("GPKI", gpkiCert.getType());
		SGPrivateKey gpkiKey = SGKeyFactory.getInstance("GPKI").generatePrivate(npki, "pw-1234");
		assertTrue(signs(gpkiKey, gpkiCert));
	}

	@Test
	public void pbes2KeyFileIsRead() throws Exception {
		byte[] salt = "saltsalt".getBytes(), iv = new byte[16];
		byte[] plain = kp.getPrivate().getEncoded();
		// PBKDF2 with the default PRF (HMAC-SHA1), then with hmacWithSHA256 named after a key length
		ASN1Encodable[][] variants = { {}, { new DERInteger(16), new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, new DERNull()) } };
		for (int v = 0; v < variants.length; v++) {
			SecretKeyFactory kdf = SecretKeyFactory.getInstance(v == 0 ? "PBKDF2WithHmacSHA1" : "PBKDF2WithHmacSHA256");
			byte[] key = kdf.generateSecret(new PBEKeySpec("pw-1234".toCharArray(), salt, 1000, 128)).getEncoded();
			PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			seed.init(true, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] enc = new byte[seed.getOutputSize(plain.length)];
			seed.doFinal(enc, seed.processBytes(plain, 0, plain.length, enc, 0));
			ASN1EncodableVector kdfParams = new ASN1EncodableVector();
			kdfParams.add(new DEROctetString(salt));
			kdfParams.add(new DERInteger(1000));
			for (ASN1Encodable e : variants[v]) kdfParams.add(e);
			AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new DERSequence(new ASN1Encodable[] {
				new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, new DERSequence(kdfParams)),
				new AlgorithmIdentifier(new DERObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv)) }));
			byte[] file = new EncryptedPrivateKeyInfo(pbes2, enc).getDEREncoded();
			assertEquals(kp.getPrivate(), SGKeyFactory.getInstance().generatePrivate(file, "pw-1234").getPrivateKey());
			assertTrue(signs(SGKeyFactory.getInstance("GPKI").generatePrivate(file, "pw-1234"),
					SGCertificateFactory.getInstance().generateCertificate(gpkiUserCert.getEncoded())));
		}
	}

	@Test
	public void generatedKeyPairSigns() throws Exception {
		SGKeyPair pair = SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(0, 2048, new SecureRandom()).generateKeyPair();
		assertNotNull(pair.getPrivate().getEncoded());
		SGCertificate cert = SGCertificateFactory.getInstance("RAW").generateCertificate(pair.getPublic().getEncoded());
		assertTrue(signs(pair.getPrivate(), cert));
		SGPrivateKey npki = new SGPrivateKeyGenerator(pair.getPrivate().getPrivateKey()).generate("pw", random);
		assertTrue(signs(SGKeyFactory.getInstance().generatePrivate(npki.getEncoded(), "pw"), cert));
	}

	@Test
	public void certificateFieldsAndExtensions() throws Exception {
		String pem = PEMUtil.toPEM(userCert.getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		SGCertificate cert = new CertificateFactoryFacade().engineGenerateCertificate(pem.getBytes());
		assertEquals("NPKI", cert.getType());
		assertEquals("CN=Hong,OU=People,O=Test,C=KR", cert.getSubjectDN());
		assertEquals("CN=Root CA,O=Test,C=KR", cert.getIssuerDN());
		assertEquals("3000000000", cert.getSerialNumber());
		assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1] && !cert.getKeyUsage()[2]);
		assertTrue(cert.checkValidity());
		assertEquals("RSA", cert.getKeyAlgorithm());
		assertTrue(cert.validatePolicy(TestPki.POLICY));
		assertFalse(cert.validatePolicy("1.2.3"));

		SGCertificateExtension ext = cert.getExtension();
		assertEquals(TestPki.POLICY, ext.getPolicyOid());
		assertEquals("http://127.0.0.1:8090/ocsp", ext.getAuthorityInfoAccess());
		assertArrayEquals(SGCertificateFactory.getInstance().generateCertificate(caCert.getEncoded()).getExtension().getSubjectKeyIdentifier(),
				ext.getAuthorityKeyIdentifier());
		assertEquals("Hong Gildong", ext.getSubjectAltName().get("name"));
		assertTrue(ext.getCrlDP().startsWith("ldap://127.0.0.1:1389/"));
		// the first usage as encoded, for both certificate kinds
		assertEquals("1.3.6.1.5.5.7.3.2", ext.getExtKeyUsage());
		assertEquals("1.3.6.1.5.5.7.3.2", SGCertificateFactory.getInstance().generateCertificate(gpkiUserCert.getEncoded()).getExtension().getExtKeyUsage());

		File f = tmp.newFile("user.der");
		Files.write(f.toPath(), userCert.getEncoded());
		SimpleCertificate simple = new SimpleCertificate(f.getPath());
		assertEquals(TestPki.POLICY, simple.getPolicyIdentifiers()[0]);
		assertEquals("CN=Hong,OU=People,O=Test,C=KR", simple.getSubjectDN());
		assertEquals(userCert.getNotAfter().getTime() / 1000, simple.getEndDate().getTime() / 1000);
	}

	@Test
	public void vidIdentityCheck() throws Exception {
		SGCertificate cert = SGCertificateFactory.getInstance("NPKI").generateCertificate(userCert.getEncoded());
		cert.validateUser("8001011234567", random, "Hong Gildong");
		assertNotNull(cert.getCertVID());
		try {
			cert.validateUser("8001011234568", random, null);
			fail("wrong idn accepted");
		} catch (SGException expected) {
		}
		try {
			cert.validateUser("8001011234567", random, "Kim");
			fail("wrong name accepted");
		} catch (SGException expected) {
		}

		SGCertificate gpkiCert = SGCertificateFactory.getInstance().generateCertificate(gpkiUserCert.getEncoded());
		gpkiCert.validateUser("8001011234567", random, null);
		try {
			gpkiCert.validateUser("8001011234568", random, null);
			fail("wrong idn accepted");
		} catch (SGException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("does not match"));
		}
	}
}
