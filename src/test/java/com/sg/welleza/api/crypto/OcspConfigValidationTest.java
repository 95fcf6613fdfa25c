package com.sg.welleza.api.crypto;

import static org.junit.Assert.fail;

import com.ellazo.crypto.CryptoInit;
import com.sg.welleza.api.TestDirectory;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OcspConfigValidationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestDirectory d;
	static HttpServer responder;

	@BeforeClass
	public static void setUp() throws Exception {
		com.sg.welleza.api.SGAPI.init();
		d = new TestDirectory(tmp.newFolder("ldap"));
		responder = OcspValidationTest.startResponder(d);
		String xml = new String(Files.readAllBytes(new File("src/main/home/conf/crypto-config.xml").toPath()), "UTF-8");
		xml = xml.replace("${home.dir}/certs", new File("src/main/home/certs").getAbsolutePath())
				.replace("<Loggers", d.trustAnchorConfig() + "<OCSPValidation><Connection url=\"http://127.0.0.1:" + responder.getAddress().getPort()
						+ "/ocsp\" timeout=\"5000\"/><Authentication type=\"password\" id=\"user\" password=\"secret\"/></OCSPValidation><Loggers");
		File home = tmp.newFolder("home");
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/crypto-config.xml").toPath(), xml.getBytes("UTF-8"));
		CryptoInit.init(home.getPath());
	}

	@AfterClass
	public static void tearDown() {
		responder.stop(0);
		d.server.shutDown(true);
	}

	static void validate(OCSPValidateParameter param) throws Exception {
		SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
		validator.init(param);
		validator.validate(SGCertificateFactory.getInstance().generateCertificate(d.good.getEncoded()));
	}

	@Test
	public void configuredUrlWithPasswordAndSignedRequests() throws Exception {
		validate(new OCSPValidateParameter());
		OCSPValidateParameter signed = new OCSPValidateParameter();
		signed.setCertificate(SGKeyFactory.getInstance().generatePrivate("server", 0),
				SGCertificateFactory.getInstance().generateCertificate("server", 0));
		validate(signed);
		OCSPValidateParameter wrong = new OCSPValidateParameter();
		wrong.setAccount("user", "guess");
		try {
			validate(wrong);
			fail("wrong password accepted");
		} catch (CertValidatorException expected) {
		}
	}
}
