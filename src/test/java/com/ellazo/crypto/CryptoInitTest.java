/*
 * Checks CryptoInit.init end to end: a missing home fails with IOException, and a real home
 * registers two security providers, sets up console logging and loads key-manager certificates.
 */
package com.ellazo.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ellazo.km.KMKeyFactory;
import com.ellazo.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.security.Security;

import org.junit.Test;

public class CryptoInitTest {

	@Test
	public void initLoadsConfigLoggingAndKeyManagerOnce() throws Exception {
		try {
			CryptoInit.init(new File("target/no-such-home").getAbsolutePath());
			fail("missing config accepted");
		} catch (IOException expected) {
		}

		String home = new File("src/main/home").getAbsolutePath();
		CryptoInit.init(home);
		assertNotNull(Security.getProvider("SignGATE_advance"));
		assertNotNull(Security.getProvider("KICA"));
		assertNotNull(LoggerFactory.getInstance().getConsoleWriter());
		assertEquals("CN=Sample Server,O=Sample,C=KR", KMKeyFactory.getInstance().getCertificate("server", 0).getSubjectDN());

		// The test requires that this later call with a missing home does not throw, and that the
		// key manager loaded before keeps serving certificates.
		CryptoInit.init(new File("target/no-such-home").getAbsolutePath());
		assertNotNull(KMKeyFactory.getInstance().getCertificate("server-p12", 1));
	}
}
