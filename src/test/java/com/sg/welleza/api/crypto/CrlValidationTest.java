package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestDirectory;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrlValidationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestDirectory d;

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		d = new TestDirectory(tmp.getRoot());
	}

	@AfterClass
	public static void tearDown() {
		d.server.shutDown(true);
	}

	static SGCertificate sg(X509Certificate c) throws Exception {
		return SGCertificateFactory.getInstance().generateCertificate(c.getEncoded());
	}

	static void validate(X509Certificate cert, SGCertificate anchor) throws Exception {
		CRLValidateParameter param = new CRLValidateParameter(d.path("cache"), "127.0.0.1", d.port);
		if (anchor != null) param.addTrustAnchor(anchor);
		SGCertValidator validator = new SGCertValidator();
		validator.init(param);
		validator.validate(sg(cert));
	}

	static String causes(CertValidatorException e) {
		StringBuilder sb = new StringBuilder(e.getMessage());
		for (Throwable t = e.getOriginalException(); t != null; t = t.getCause()) sb.append(" / ").append(t.getMessage());
		return sb.toString();
	}

	@Test
	public void validRevokedAndUntrustedCertificates() throws Exception {
		validate(d.good, sg(d.root));
		try {
			validate(d.good, null);
			fail("certificate accepted with no trust anchor");
		} catch (CertValidatorException expected) {
		}
		try {
			validate(d.revoked, sg(d.root));
			fail("revoked certificate accepted");
		} catch (CertValidatorException expected) {
			assertTrue(causes(expected).contains("revocation"));
		}
		try {
			validate(d.stranger, sg(d.root));
			fail("certificate under an untrusted root accepted");
		} catch (CertValidatorException expected) {
			assertTrue(causes(expected).contains("Unable to find certificate chain"));
		}
		TestPki.Cert gpki = new TestPki.Cert("CN=Officer,OU=GPKI,O=Government of Korea,C=KR", d.userKeys.getPublic(),
				"CN=CA131,OU=GPKI,O=Government of Korea,C=KR", d.subKeys.getPrivate());
		try {
			validate(gpki.build(), sg(d.root));
			fail("GPKI certificate accepted with no GPKI validator");
		} catch (CertValidatorException expected) {
		}
	}

	@Test
	public void certPathFromTheDirectory() throws Exception {
		SGCertPath path = new SGCertPath("127.0.0.1", d.port);
		assertEquals(TestDirectory.SUB, path.getIssuerCert(sg(d.good)).getSubjectDN());
		List chain = path.getCertficateChain(sg(d.good));
		assertEquals(3, chain.size());
		assertArrayEquals(d.root.getEncoded(), ((SGCertificate) chain.get(2)).getEncoded());
	}

	@Test
	public void extensionAndPkcs12CollectTheIssuer() throws Exception {
		SGCertificate good = sg(d.good);
		assertEquals(TestDirectory.SUB, good.getExtension().getIssuerCert().getSubjectDN());
		assertEquals(d.url(TestDirectory.SUB) + "?certificateRevocationList;binary", good.getExtension().getCrlDP());
		SGPKCS12 p12 = new SGPKCS12();
		p12.setCertificate(0, good, new NPKIPrivateKey(d.userKeys.getPrivate(), "pw", null));
		assertEquals(3, p12.getCertificateChain(0).length);
	}
}
