/*
 * Stamps content through SGTimeStampClient against a local HTTP server from TsaStandIn that
 * accepts user "user" with password "pw". setUp builds the URL from the port the server actually
 * bound, and tearDown stops it. The stamp helper picks no account, an ID/password account or a
 * certificate/key account from the argument types. Tests cover anonymous tokens with SHA256 and
 * SHA1, password checks, certificate-signed requests, re-parsing a token, and embedding one in
 * signed data.
 */
package com.sg.welleza.api.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignatureInfo;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;
import com.sun.net.httpserver.HttpServer;

import java.security.KeyPair;
import java.util.Collections;

import org.bouncycastle.tsp.TSPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.TsaStandIn;

public class TimeStampTest {
	static HttpServer tsa;
	static String url;
	static byte[] content = "content to stamp".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		tsa = TsaStandIn.start(0, Collections.singletonMap("user", "pw"));
		url = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa";
	}

	@AfterClass
	public static void tearDown() {
		// A delay of 0 stops the server without waiting for exchanges in progress.
		tsa.stop(0);
	}

	static SGTimeStampToken stamp(String hashAlg, int authType, Object account, Object password) throws Exception {
		SGTimeStampClient client = new SGTimeStampClient(hashAlg);
		client.setAuthType(authType);
		// String arguments select the ID/password overload and any other non-null account selects
		// the certificate/key one. A null account sets nothing, as the anonymous case needs.
		if (account instanceof String) client.setAccount((String) account, (String) password);
		else if (account != null) client.setAccount((SGCertificate) account, (SGPrivateKey) password);
		client.setContent(content);
		return client.getTimeStampToken(url);
	}

	@Test
	public void anonymousTokenAndItsFields() throws Exception {
		// The time is taken once before both requests, and each generation time must fall within
		// 60000 ms of it.
		long before = System.currentTimeMillis();
		for (String alg : new String[] { "SHA256", "SHA1" }) {
			SGTimeStampToken token = stamp(alg, SGTimeStampClient.ANONYMOUS, null, null);
			assertTrue(Math.abs(token.getGenTime().getTime() - before) < 60000);
			assertEquals(TsaStandIn.POLICY, token.getPolicy());
			assertEquals("Stand-in TSA", token.getTsaName());
			assertEquals(TsaStandIn.NAME, token.getTsaSubjectDN());
			assertEquals(1, token.getAccuracySeconds());
			assertEquals(TsaStandIn.NAME, token.getTsaCertificate().getSubjectX500Principal().getName());
			assertTrue(alg, token.verify(content));
			// The token holds a digest of the stamped content, so other content must fail
			// verification.
			assertFalse(token.verify("other content".getBytes()));
		}
	}

	@Test
	public void accountAndPassword() throws Exception {
		assertTrue(stamp("SHA256", SGTimeStampClient.IDPW, "user", "pw").verify(content));
		try {
			// A rejected password must surface as a TSPException; any other exception fails the
			// test.
			stamp("SHA256", SGTimeStampClient.IDPW, "user", "wrong");
			fail("wrong password accepted");
		} catch (TSPException expected) {
		}
	}

	@Test
	public void signedRequestAndTokenInASignature() throws Exception {
		KeyPair kp = TestPki.keyPair(0);
		SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(
				new TestPki.Cert("CN=Requester,O=Test,C=KR", kp.getPublic(), "CN=CA,O=Test,C=KR", TestPki.keyPair(1).getPrivate()).build().getEncoded());
		SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(new NPKIPrivateKey(kp.getPrivate(), "pw", null).getEncoded(), "pw");
		SGTimeStampToken token = stamp("SHA256", SGTimeStampClient.CERT, cert, key);
		assertTrue(token.verify(content));

		// A token rebuilt from its encoding must keep the serial, generation time and imprint
		// digest.
		SGTimeStampToken again = new SGTimeStampToken(token.getEncoded());
		assertEquals(token.getSerialNumber(), again.getSerialNumber());
		assertEquals(token.getGenTime(), again.getGenTime());
		assertArrayEquals(token.getMessageImprintDigest(), again.getMessageImprintDigest());

		SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA256");
		gen.init(0);
		gen.addSignerCertificate(cert, key);
		gen.setTimeStampToken(token.getEncoded());
		gen.update(content);
		byte[] p7 = gen.getEncoded();
		// The token bytes come back from the signer info and must parse to the same serial number.
		byte[] tst = ((SGSignatureInfo) SGSignedData.getSignatureInfos(p7).get(0)).getTimeStampToken();
		assertEquals(token.getSerialNumber(), new SGTimeStampToken(tst).getSerialNumber());
	}
}
