/*
 * Loads the sample crypto configuration and checks its values, then initialises logging from it
 * and captures System.out to confirm that info messages print and debug ones do not.
 */
package com.ellazo.crypto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.ellazo.logging.LoggerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class CryptoConfigTest {

	@Test
	public void sampleConfigLoadsAndLogsAtConfiguredLevel() throws Exception {
		String home = new File("src/main/home").getAbsolutePath();
		// Set before any load, because the assertions below expect paths that begin with this home
		// directory.
		GlobalProperties.getInstance().setVariable("home.dir", home);
		try {
			CryptoConfig.getInstance(home + "/conf/no-such-config.xml");
			fail("missing config file accepted");
		} catch (ConfigException expected) {
			// A failed load must leave no instance behind, so getInstance() returns null until a
			// load succeeds.
			assertNull(CryptoConfig.getInstance());
		}
		CryptoConfig config = CryptoConfig.getInstance(home + "/conf/crypto-config.xml");

		assertEquals("SEED/CBC/PKCS5", config.getCryptoInfo().getEncryptionAlg().getName());
		assertEquals(home + "/crl", config.getCryptoInfo().getCrlSavePath());
		assertEquals(home + "/certs", config.getProperty("crypto.base.dir"));
		// A console logger appended by hand must be found again under its name.
		LoggerParameters params = new LoggerParameters();
		params.appendLogger(new LoggerParameters.Logger("console", "console", null, null));
		assertEquals("console", params.getLoggerMap("console").getType());

		// The logger is obtained before init, so the test also checks that an existing logger
		// follows the level that is configured afterwards.
		Logger log = LoggerFactory.getInstance().getLogger(CryptoConfigTest.class);
		LoggerFactory.getInstance().init(config.getLoggerInfo().getLoggerConfig());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An autoflushing PrintStream puts the console output in buf before the asserts, and
		// finally restores System.out even if logging throws.
		System.setOut(new PrintStream(buf, true));
		try {
			log.info("info line");
			log.debug("debug line");
		} finally {
			System.setOut(out);
		}
		assertTrue(log.isInfoEnabled());
		// The sample configuration's level lets info through and filters out debug.
		assertFalse(log.isDebugEnabled());
		assertTrue(buf.toString().contains("info line"));
		assertFalse(buf.toString().contains("debug line"));
	}
}
