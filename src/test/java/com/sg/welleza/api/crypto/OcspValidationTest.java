package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestDirectory;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator2;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ocsp.OcspResponderStandIn;

public class OcspValidationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestDirectory d;
	static HttpServer responder;
	static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		d = new TestDirectory(tmp.getRoot());
		responder = startResponder(d);
		String xml = new String(Files.readAllBytes(new File("src/main/home/conf/crypto-config.xml").toPath()), "UTF-8");
		File conf = tmp.newFile("crypto-config.xml");
		Files.write(conf.toPath(), xml.replaceAll("(?s)<Certificates>.*</Certificates>", d.trustAnchorConfig()).getBytes("UTF-8"));
		CryptoConfig.getInstance(conf.getPath());
		url = "http://127.0.0.1:" + responder.getAddress().getPort() + "/ocsp";
	}

	/** The responder stand-in for the users of the test directory's intermediate CA. */
	static HttpServer startResponder(TestDirectory d) throws Exception {
		KeyPair kp = TestPki.keyPair(5);
		TestPki.Cert c = new TestPki.Cert("CN=OCSP,O=Test,C=KR", kp.getPublic(), TestDirectory.SUB, d.subKeys.getPrivate());
		c.issuerCert = d.sub;
		c.ocspSigning = true;
		c.crlUrl = d.url(TestDirectory.SUB) + "?certificateRevocationList;binary";
		HashMap<String, String> accounts = new HashMap<String, String>();
		accounts.put("user", "secret");
		return OcspResponderStandIn.start(0, d.sub, c.build(), kp.getPrivate(), Collections.singleton(d.revoked.getSerialNumber()), accounts);
	}

	@AfterClass
	public static void tearDown() {
		responder.stop(0);
		d.server.shutDown(true);
	}

	static SGCertificate sg(X509Certificate c) throws Exception {
		return SGCertificateFactory.getInstance().generateCertificate(c.getEncoded());
	}

	static void validate(OCSPValidateParameter param, X509Certificate cert) throws Exception {
		SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
		validator.init(param);
		validator.validate(sg(cert));
	}

	@Test
	public void goodAndRevokedCertificates() throws Exception {
		validate(new OCSPValidateParameter(url), d.good);
		try {
			validate(new OCSPValidateParameter(url), d.revoked);
			fail("revoked certificate accepted");
		} catch (CertValidatorException expected) {
			assertTrue(expected.getMessage().contains("is revoked"));
		}
	}

	@Test
	public void signedRequestAndResponderFromTheCertificate() throws Exception {
		OCSPValidateParameter param = new OCSPValidateParameter(url);
		KeyPair kp = TestPki.keyPair(0);
		param.setCertificate(SGKeyFactory.getInstance().generatePrivate(new NPKIPrivateKey(kp.getPrivate(), "pw", null).getEncoded(), "pw"), sg(d.good));
		validate(param, d.good);

		TestPki.Cert c = new TestPki.Cert("CN=WithAia,O=Test,C=KR", kp.getPublic(), TestDirectory.SUB, d.subKeys.getPrivate());
		c.issuerCert = d.sub;
		c.serial = BigInteger.valueOf(77);
		c.caIssuersUrl = "http://127.0.0.1:1/ca.der";
		c.ocspUrl = url;
		validate(new OCSPValidateParameter(), c.build());
	}

	@Test
	public void replayedResponseWithAnotherNonceIsRefused() throws Exception {
		OCSPReqGenerator gen = new OCSPReqGenerator();
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, d.sub, d.good.getSerialNumber(), "BC"));
		Vector<Object> oids = new Vector<Object>(), values = new Vector<Object>();
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		values.add(new X509Extension(false, new DEROctetString(new DEROctetString(new byte[16]))));
		gen.setRequestExtensions(new X509Extensions(oids, values));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/ocsp-request");
		OutputStream out = conn.getOutputStream();
		out.write(gen.generate().getEncoded());
		out.close();
		InputStream in = conn.getInputStream();
		final byte[] old = in.readAllBytes();
		in.close();

		HttpServer replay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		replay.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, old.length);
			exchange.getResponseBody().write(old);
			exchange.close();
		});
		replay.start();
		try {
			validate(new OCSPValidateParameter("http://127.0.0.1:" + replay.getAddress().getPort() + "/"), d.good);
			fail("replayed response accepted");
		} catch (CertValidatorException expected) {
			assertTrue(expected.getMessage().contains("Random number"));
		} finally {
			replay.stop(0);
		}
	}

	/**
	 * Passes each request on to the responder and its reply back chunked, with no Content-Length,
	 * the responder's certificate followed by its CA chain (outside the signed data).
	 */
	static HttpServer chunkedProxy() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/ocsp-request");
				conn.getOutputStream().write(exchange.getRequestBody().readAllBytes());
				OCSPResponse resp = OCSPResponse.getInstance(ASN1Object.fromByteArray(conn.getInputStream().readAllBytes()));
				BasicOCSPResponse basic = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(resp.getResponseBytes().getResponse().getOctets()));
				DERSequence certs = new DERSequence(new ASN1Object[] { (ASN1Object) basic.getCerts().getObjectAt(0),
						ASN1Object.fromByteArray(d.sub.getEncoded()), ASN1Object.fromByteArray(d.root.getEncoded()) });
				basic = new BasicOCSPResponse(basic.getTbsResponseData(), basic.getSignatureAlgorithm(), basic.getSignature(), certs);
				byte[] reply = new OCSPResponse(resp.getResponseStatus(), new ResponseBytes(resp.getResponseBytes().getResponseType(),
						new DEROctetString(basic.getEncoded()))).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(reply);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		proxy.start();
		return proxy;
	}

	@Test
	public void chunkedRepliesAndTheOlderValidator() throws Exception {
		HttpServer proxy = chunkedProxy();
		String proxyUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
		try {
			validate(new OCSPValidateParameter(proxyUrl), d.good);
			OCSPCertValidator2 older = new OCSPCertValidator2();
			older.init(new OCSPValidateParameter("http://127.0.0.1:1/"));
			older.setKicaGatewayOcspServer(true);
			older.setTestOcsp(true, proxyUrl);
			try {
				older.validate(sg(d.revoked));
				fail("revoked certificate accepted");
			} catch (CertValidatorException expected) {
				assertTrue(expected.getMessage().contains("is revoked"));
			}
			older.validate(sg(d.good));
		} finally {
			proxy.stop(0);
		}
	}
}
