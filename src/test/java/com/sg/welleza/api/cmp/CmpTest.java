/*
 * Drives the older CMP client against a CA server with accounts REF101 to REF103. initialize shows
 * the order an initialization needs. It builds the ir, exchanges and verifies it, and parses the
 * ip with both private keys. It then stores the certificates on the UserInfo and confirms on the
 * same connection with swapped nonces and the session key. The tests reuse it for a general
 * message, a rejected auth code, key update, revocation and recovery. They end with framing
 * against a peer that splits its header.
 */
package com.sg.welleza.api.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cmp.cmd.Confirm;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.HashMap;

import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ca.CaStandIn;

public class CmpTest {
	static CaStandIn ca;
	static SGCertificate caCert;

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		ca = TestPki.startCa("10", 3);
		// The CA certificate is read from the running server, so replies are checked against the
		// certificate it signs with.
		caCert = SGCertificateFactory.getInstance().generateCertificate(ca.getCaCertificate().getEncoded());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ca.stop();
	}

	static UserInfo user(String ref, String auth) {
		UserInfo ui = new UserInfo();
		ui.setReferNumber(ref);
		ui.setAuthCode(auth);
		// Fresh sign and KM pairs per user, so each request proposes new public keys.
		ui.setSignKeyPair(TestPki.npkiKeyPair());
		ui.setKmKeyPair(TestPki.npkiKeyPair());
		ui.setIssuerCert(caCert);
		return ui;
	}

	static CMPConnection connect() throws Exception {
		CMPConnection conn = new CMPConnection("127.0.0.1", ca.getTcpPort());
		conn.connect();
		return conn;
	}

	/**
	 * The parser needs the request to match the reply against and the CA certificate to check its
	 * protection. verify throws IllegalStateException when a check fails, as the wrong-code case
	 * shows.
	 */
	static PKIMessageParser exchange(CMPConnection conn, UserInfo ui, PKIMessage request) throws Exception {
		PKIMessageParser parser = new PKIMessageParser(ui);
		parser.setIssuerCert(caCert);
		parser.setRequestMessage(request);
		parser.parse(conn.sendAndReceive(request.getDEREncoded()));
		parser.verify();
		return parser;
	}

	/** An ir built with RequestBuilder, confirmed with the session key of the encrypted KM certificate. */
	static UserInfo initialize(String ref) throws Exception {
		// The code follows from the reference: REF101 gives AUTH101, matching the accounts made by
		// startCa.
		UserInfo ui = user(ref, "AUTH" + ref.substring(3));
		CMPConnection conn = connect();
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("issuerCert", caCert);
		PKIMessage ir = RequestBuilder.getInstance(RequestBuilder.IR, ui).getRequest(param);
		PKIMessageParser reply = exchange(conn, ui, ir);
		assertEquals(RequestBuilder.IP, reply.getBody().getType());
		// Both private keys are given because the KM certificate comes back encrypted, and its
		// session key is needed later for the confirm.
		CertRepMessageParser certs = new CertRepMessageParser(ui.getSignKeyPair().getPrivate(), ui.getKmKeyPair().getPrivate());
		certs.parse(reply.getBody().getContent());
		ui.setSignCert((byte[]) certs.getCertificates().get(0));
		// Index 0 holds the sign certificate and index 1 the KM certificate.
		ui.setKmCert((byte[]) certs.getCertificates().get(1));
		ui.setSignPriKey(ui.getSignKeyPair().getPrivate());
		ui.setCaPubs(certs.getCaPubs());
		Confirm confirm = new Confirm(ui);
		confirm.setConnection(conn);
		// The confirm's sender nonce is the reply's recipient nonce and the other way round, tying
		// the confirm to this exchange.
		confirm.setSenderNonce(reply.getHeader().getRecipNonce().getOctets());
		confirm.setRecipNonce(reply.getHeader().getSenderNonce().getOctets());
		confirm.setSessionKey(certs.getSessionKey());
		// Sent on the connection that carried the ir, which is closed only afterwards.
		confirm.execute();
		conn.close();
		return ui;
	}

	@Test
	public void initializationAndGeneralMessageWithRequestBuilder() throws Exception {
		UserInfo ui = initialize("REF101");
		assertEquals("CN=REF101,OU=Stand-in,O=Test,C=KR", ui.getSignCert().getSubjectDN());
		assertArrayEquals(ui.getKmKeyPair().getPublic().getEncoded(), ui.getKmCert().getX509Certificate().getPublicKey().getEncoded());
		assertEquals(caCert.getSubjectDN(), ui.getIssuerCert().getSubjectDN());

		CMPConnection conn = connect();
		PKIMessageParser genp = exchange(conn, ui, RequestBuilder.getInstance(RequestBuilder.GENM, ui).getRequest());
		assertEquals(RequestBuilder.GENP, genp.getBody().getType());
		// The first InfoTypeAndValue of the genp must carry the CA certificate's DER encoding.
		assertArrayEquals(caCert.getEncoded(),
				GenRepContent.getInstance(genp.getBody().getContent()).toInfoTypeAndValueArray()[0].getInfoValue().getDEREncoded());

		// REF102 exists but WRONG is not its code; the connection left open after the genp is
		// reused.
		UserInfo wrong = user("REF102", "WRONG");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("issuerCert", caCert);
		try {
			exchange(conn, wrong, RequestBuilder.getInstance(RequestBuilder.IR, wrong).getRequest(param));
			fail("wrong auth code accepted");
		} catch (IllegalStateException expected) {
			// The failure reply must surface as an IllegalStateException naming badMessageCheck
			// and the server's text.
			assertTrue(expected.getMessage(), expected.getMessage().contains("badMessageCheck, ")
					&& expected.getMessage().contains("wrong auth code"));
		}
		conn.close();
	}

	@Test
	public void keyUpdateRevocationAndRecovery() throws Exception {
		UserInfo ui = initialize("REF103");
		SGCertificate oldSign = ui.getSignCert();
		ui.setSignKeyPair(TestPki.npkiKeyPair());
		ui.setKmKeyPair(TestPki.npkiKeyPair());
		// the CA certificate is given to the commands only: the confirm is verified with it too
		ui.setIssuerCert(null);
		CMPConnection conn = connect();
		KeyUpdate update = new KeyUpdate(ui);
		update.setConnection(conn);
		update.setIssuerCert(caCert);
		update.execute();
		conn.close();
		// A key update must issue a new serial bound to the new sign and KM public keys.
		assertFalse(oldSign.getSerialNumber().equals(update.getSignCert().getSerialNumber()));
		assertArrayEquals(ui.getSignKeyPair().getPublic().getEncoded(), update.getSignCert().getX509Certificate().getPublicKey().getEncoded());
		assertArrayEquals(ui.getKmKeyPair().getPublic().getEncoded(), update.getKmCert().getX509Certificate().getPublicKey().getEncoded());

		ui.setSignCert(update.getSignCert());
		ui.setKmCert(update.getKmCert());
		ui.setSignPriKey(ui.getSignKeyPair().getPrivate());
		conn = connect();
		Revocation revocation = new Revocation(ui);
		revocation.setConnection(conn);
		revocation.setIssuerCert(caCert);
		revocation.execute();
		conn.close();
		// Revocation is signed with the updated certificate and key, and the server must then list
		// that serial as revoked.
		assertTrue(ca.isRevoked(new BigInteger(update.getSignCert().getSerialNumber())));

		// Recovery with REF102's correct code must return certificates for the key pairs set by
		// user.
		UserInfo recovering = user("REF102", "AUTH102");
		conn = connect();
		KeyRecovery recovery = new KeyRecovery(recovering);
		recovery.setConnection(conn);
		recovery.setIssuerCert(caCert);
		recovery.execute();
		conn.close();
		assertArrayEquals(recovering.getSignKeyPair().getPublic().getEncoded(), recovery.getSignCert().getX509Certificate().getPublicKey().getEncoded());
		assertArrayEquals(recovering.getKmKeyPair().getPublic().getEncoded(), recovery.getKmCert().getX509Certificate().getPublicKey().getEncoded());
	}

	@Test
	public void framesWithASplitHeaderAndRequestsWithDefaults() throws Exception {
		ServerSocket peer = TestPki.splitHeaderEcho();
		CMPConnection conn = new CMPConnection("127.0.0.1", peer.getLocalPort());
		conn.connect();
		// The echo peer splits its five-byte header, so sendAndReceive must wait for the whole
		// header before reading the payload.
		assertArrayEquals("one frame".getBytes(), conn.sendAndReceive("one frame".getBytes()));
		conn.close();
		peer.close();

		// Without the issuerCert parameter the builder must still produce an ir.
		assertEquals(RequestBuilder.IR, RequestBuilder.getInstance(RequestBuilder.IR, user("REF109", "AUTH109")).getRequest().getBody().getType());
	}
}
