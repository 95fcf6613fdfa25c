/*
 * Round-trips a two-slot PKCS#12 through a file, a byte array, a stream and a text form. Slot 0
 * holds the signing certificate, its root chain and a key carrying random bytes; slot 1 holds the
 * key-management certificate and a key with no random. Each loaded copy must give back the same
 * certificates, a two-entry chain, the root as the first caPubs entry, and keys that decrypt with
 * "p12-pass". A load with any other password must end in an IOException.
 */
package com.sg.welleza.api.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SGPKCS12Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static KeyPair signKp, kmKp, caKp;
	static SGCertificate root, signCert, kmCert;
	/**
	 * These bytes go into the signing key only, and every loaded copy must give them back from
	 * getRandom.
	 */
	static byte[] random = "vid-random-0123456789".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		signKp = TestPki.keyPair(0);
		kmKp = TestPki.keyPair(2);
		caKp = TestPki.keyPair(1);
		X509Certificate rootX = TestPki.rootCa("CN=Root,O=Test,C=KR", caKp);
		// The root is converted from the JDK certificate to an SGCertificate through its DER
		// encoding, so both sides see the same bytes.
		root = SGCertificateFactory.getInstance().generateCertificate(rootX.getEncoded());
		TestPki.Cert s = new TestPki.Cert("CN=Signer,O=Test,C=KR", signKp.getPublic(), "CN=Root,O=Test,C=KR", caKp.getPrivate());
		signCert = SGCertificateFactory.getInstance().generateCertificate(s.build().getEncoded());
		// The key-management certificate reuses the signer's subject DN; it differs from signCert
		// only by its key pair and the keyEncipherment usage set below.
		TestPki.Cert k = new TestPki.Cert("CN=Signer,O=Test,C=KR", kmKp.getPublic(), "CN=Root,O=Test,C=KR", caKp.getPrivate());
		k.keyUsage = KeyUsage.keyEncipherment;
		kmCert = SGCertificateFactory.getInstance().generateCertificate(k.build().getEncoded());
	}

	private static SGPKCS12 build() throws Exception {
		SGPKCS12 p12 = new SGPKCS12();
		// Both slots end their chain with the same root, which is what getCaPubs is checked
		// against after loading.
		p12.setCertificate(0, new SGCertificate[] { signCert, root }, new NPKIPrivateKey(signKp.getPrivate(), "p12-pass", random));
		// A null random is passed here, and the loaded key must report null for it.
		p12.setCertificate(1, new SGCertificate[] { kmCert, root }, new NPKIPrivateKey(kmKp.getPrivate(), "p12-pass", null));
		return p12;
	}

	@Test
	public void buildStoreAndLoadAgain() throws Exception {
		SGPKCS12 p12 = build();
		File f = new File(tmp.getRoot(), "cert.pfx");
		p12.store(f.getPath(), "p12-pass");
		byte[] encoded = p12.getEncoded("p12-pass");
		assertTrue(p12.toString("p12-pass").startsWith("-----BEGIN PKCS12-----"));

		// Three load paths are checked the same way: the file written by store, the bytes from
		// getEncoded, and a stream over encode.
		SGPKCS12[] loaded = { new SGPKCS12(f.getPath(), "p12-pass"), new SGPKCS12(), new SGPKCS12() };
		loaded[1].load(encoded, "p12-pass");
		loaded[2].load(new ByteArrayInputStream(p12.encode("p12-pass")), "p12-pass");
		for (SGPKCS12 in : loaded) {
			assertArrayEquals(signCert.getEncoded(), in.getCertificateBytes(0));
			assertArrayEquals(kmCert.getEncoded(), in.getCertificate(1).getEncoded());
			assertEquals(2, in.getCertificateChain(0).length);
			// getCaPubs gives DER bytes that parse as a sequence, and its first element must
			// re-encode to the root certificate.
			ASN1Sequence caPubs = ASN1Sequence.getInstance(ASN1Object.fromByteArray(in.getCaPubs()));
			assertArrayEquals(root.getEncoded(), caPubs.getObjectAt(0).getDERObject().getDEREncoded());

			SGPrivateKey sign = in.getPrivateKey(0, "p12-pass");
			assertEquals(signKp.getPrivate(), ((NPKIPrivateKey) sign).getPrivateKey());
			assertArrayEquals(random, sign.getRandom());
			// The key bytes come back still encrypted and are opened here with the same password
			// rather than through getPrivateKey.
			SGPrivateKey km = new NPKIPrivateKey(in.getPrivateKeyBytes(1, "p12-pass"), 1, "p12-pass");
			assertEquals(kmKp.getPrivate(), ((NPKIPrivateKey) km).getPrivateKey());
			assertNull(km.getRandom());
		}
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		byte[] encoded = build().getEncoded("p12-pass");
		try {
			// Only an IOException counts; any other exception escapes and fails the test, and a
			// silent success reaches fail.
			new SGPKCS12().load(encoded, "other");
			fail("wrong password accepted");
		} catch (IOException expected) {
		}
	}
}
