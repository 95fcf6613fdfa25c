/*
 * Tests certificate validation set up through crypto-config.xml, with a temporary directory server
 * supplying the CRLs and fetched CRLs cached on disk. Class setup rewrites and loads the
 * configuration once. The test first checks accepts and rejects. It then revokes a certificate on
 * the server and expects the cached validator to accept it while an uncached one rejects it.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestDirectory;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrlConfigValidationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestDirectory d;

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		d = new TestDirectory(tmp.getRoot());
		String xml = new String(Files.readAllBytes(new File("src/main/home/conf/crypto-config.xml").toPath()), "UTF-8");
		// (?s) lets the pattern span lines, and the escaped dollar keeps ${home.dir} literal in
		// the replacement.
		xml = xml.replaceAll("(?s)<Certificates>.*</Certificates>", "<CertValidation>"
				+ "<LDAP address=\"127.0.0.1\" port=\"" + d.port + "\"/>"
				+ "<TrustAnchor><X509Certificate filename=\"\\${home.dir}/root.der\"/></TrustAnchor>"
				+ "<Cache enable=\"true\"><Path>\\${home.dir}/crl-cache</Path></Cache></CertValidation>");
		File conf = new File(tmp.getRoot(), "crypto-config.xml");
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
		// This is set before the configuration loads, so the placeholders in the rewritten file
		// can resolve to the temporary folder.
		GlobalProperties.getInstance().setVariable("home.dir", tmp.getRoot().getPath());
		CryptoConfig.getInstance(conf.getPath());
	}

	@AfterClass
	public static void tearDown() {
		d.server.shutDown(true);
	}

	static void validate(X509Certificate cert) throws Exception {
		new SGCertValidator().validate(SGCertificateFactory.getInstance().generateCertificate(cert.getEncoded()));
	}

	/**
	 * Only CertValidatorException counts as a rejection, and any other exception fails the test.
	 */
	static void rejects(X509Certificate cert) throws Exception {
		try {
			validate(cert);
			fail(cert.getSubjectX500Principal() + " accepted");
		} catch (CertValidatorException expected) {
		}
	}

	@Test
	public void configuredDirectoryAnchorsAndCrlCache() throws Exception {
		validate(d.good);
		rejects(d.revoked);
		rejects(d.stranger);
		// The first validations must have written the CRL cache.
		assertTrue(new File(tmp.getRoot(), "crl-cache").list().length > 0);

		byte[] crl = TestDirectory.crl(TestDirectory.SUB, d.subKeys.getPrivate(), d.sub, d.good.getSerialNumber()).getEncoded();
		d.server.modify(TestDirectory.SUB, new Modification(ModificationType.REPLACE, "certificateRevocationList;binary", crl));
		// The certificate is still accepted because the configured validator uses the cached CRL,
		// not the one just published.
		validate(d.good);
		// This parameter has no cache, so the validator fetches the new CRL, which revokes the
		// good certificate.
		CRLValidateParameter uncached = new CRLValidateParameter(d.path("unused"), "127.0.0.1", d.port);
		SGCertValidator direct = new SGCertValidator();
		direct.init(uncached);
		try {
			direct.validate(SGCertificateFactory.getInstance().generateCertificate(d.good.getEncoded()));
			fail("the directory's new CRL was not read");
		} catch (CertValidatorException expected) {
		}
	}
}
