/*
 * Drives the newer cmp2 commands against a CA server with accounts REF001 to REF004, over cmp URLs
 * and once over an HTTP URL. initialize runs an initialization with an identity number and key
 * backup, then stores the issued certificates and private keys on the UserInfo. The key-update
 * test reuses that UserInfo for update, revocation and recovery, in that order. Other tests cover
 * a rejected auth code, the general message's CA data, and framing with a split header. They also
 * cover rejection of replies lacking the CA's protection and fresh MAC salts per built message.
 */
package com.sg.welleza.api.cmp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp2.cmd.General;
import com.sg.welleza.api.cmp2.cmd.Initialization;
import com.sg.welleza.api.cmp2.cmd.KeyRecovery;
import com.sg.welleza.api.cmp2.cmd.KeyUpdate;
import com.sg.welleza.api.cmp2.cmd.Revocation;
import com.sg.welleza.api.cmp2.impl.GeneralMessageData;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ca.CaStandIn;

public class Cmp2Test {
	static CaStandIn ca;
	static SGCertificate caCert;

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		ca = TestPki.startCa("00", 4);
		// Replies are checked against the certificate read from the running server.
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
		ui.setSignKeyPair(TestPki.npkiKeyPair());
		ui.setKmKeyPair(TestPki.npkiKeyPair());
		return ui;
	}

	static CMPConnection connect(String url) throws Exception {
		CMPConnection conn = CMPConnection.getInstance(url);
		conn.connect();
		return conn;
	}

	static String cmpUrl() {
		return "cmp://127.0.0.1:" + ca.getTcpPort();
	}

	/** Initialization with a VID and key backup; the user keeps its new certificates and keys. */
	static UserInfo initialize(String ref, String url) throws Exception {
		// REF001 gives AUTH001, matching the accounts made by startCa.
		UserInfo ui = user(ref, "AUTH" + ref.substring(3));
		// validateUser later checks the sign certificate against this number and the random left
		// on the UserInfo.
		ui.setIdn("8001011234567");
		CMPConnection conn = connect(url);
		Initialization init = new Initialization(ui);
		init.setConnection(conn);
		init.setIssuerCert(caCert);
		// Key backup makes the server archive the KM private key, which the first test reads back
		// with getArchivedKey.
		init.setKeyBackup(true);
		init.execute();
		conn.close();
		ui.setSignCert(init.getSignCert());
		ui.setKmCert(init.getKmCert());
		// Both private keys are kept so later commands on this UserInfo can sign and decrypt.
		ui.setSignPriKey(ui.getSignKeyPair().getPrivate());
		ui.setKmPriKey(ui.getKmKeyPair().getPrivate());
		assertNotNull(init.getCaPubs());
		return ui;
	}

	@Test
	public void initializationIssuesSignAndKmCertificates() throws Exception {
		UserInfo ui = initialize("REF001", cmpUrl());
		assertEquals("CN=REF001,OU=Stand-in,O=Test,C=KR", ui.getSignCert().getSubjectDN());
		// The serial must exceed Integer.MAX_VALUE, so serial handling cannot fit it in an int.
		assertTrue(new BigInteger(ui.getSignCert().getSerialNumber()).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0);
		assertArrayEquals(ui.getSignKeyPair().getPublic().getEncoded(), ui.getSignCert().getX509Certificate().getPublicKey().getEncoded());
		assertTrue(ui.getKmCert().getKeyUsage()[2]);
		// Must complete for the identity number and the random that the initialization left on the
		// UserInfo.
		ui.getSignCert().validateUser("8001011234567", ui.getRandom(), null);
		assertArrayEquals(ui.getKmKeyPair().getPrivate().getEncoded(),
				ca.getArchivedKey(new BigInteger(ui.getKmCert().getSerialNumber())));

		// REF002 with a wrong code must be refused with badMessageCheck; the connection is closed
		// in finally either way.
		UserInfo wrong = user("REF002", "WRONG");
		CMPConnection conn = connect(cmpUrl());
		Initialization init = new Initialization(wrong);
		init.setConnection(conn);
		init.setIssuerCert(caCert);
		try {
			init.execute();
			fail("wrong auth code accepted");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("badMessageCheck, ")
					&& expected.getMessage().contains("wrong auth code"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void generalMessage() throws Exception {
		CMPConnection conn = connect(cmpUrl());
		General general = new General(user("REF004", "AUTH004"));
		general.setConnection(conn);
		general.execute();
		conn.close();
		GeneralMessageData data = general.getMessageData();
		assertArrayEquals(caCert.getEncoded(), data.getCaProtEncCert().getEncoded());
		// The general reply must supply the CA's protection-encryption certificate, an asymmetric
		// key algorithm with length 2048 and a symmetric algorithm identifier.
		assertEquals("1.2.840.113549.1.1.1", data.getKeyAlgorithmOid());
		assertEquals(2048, data.getKeyLength());
		assertEquals("1.2.410.200004.1.4", data.getSymmAlgorithmOid());
	}

	@Test
	public void keyUpdateRevocationAndRecovery() throws Exception {
		// Initialization goes over HTTP while the later commands use TCP, so both must reach the
		// same CA state.
		UserInfo ui = initialize("REF003", "http://127.0.0.1:" + ca.getHttpPort() + "/cmp");
		SGCertificate oldSign = ui.getSignCert();

		ui.setSignKeyPair(TestPki.npkiKeyPair());
		ui.setKmKeyPair(TestPki.npkiKeyPair());
		ui.setIdn(null);
		CMPConnection conn = connect(cmpUrl());
		KeyUpdate update = new KeyUpdate(ui);
		update.setConnection(conn);
		update.setIssuerCert(caCert);
		update.execute();
		conn.close();
		// A key update must keep the subject DN but issue a new serial.
		assertEquals(oldSign.getSubjectDN(), update.getSignCert().getSubjectDN());
		assertFalse(oldSign.getSerialNumber().equals(update.getSignCert().getSerialNumber()));
		assertArrayEquals(ui.getSignKeyPair().getPublic().getEncoded(), update.getSignCert().getX509Certificate().getPublicKey().getEncoded());
		assertArrayEquals(ui.getKmKeyPair().getPublic().getEncoded(), update.getKmCert().getX509Certificate().getPublicKey().getEncoded());

		ui.setSignCert(update.getSignCert());
		ui.setKmCert(update.getKmCert());
		ui.setSignPriKey(ui.getSignKeyPair().getPrivate());
		// The same revocation is sent twice on fresh connections. The first must succeed and the
		// second must throw IllegalStateException. A second success fails the assertEquals, whose
		// AssertionError the catch does not take.
		for (int attempt = 0; attempt < 2; attempt++) {
			conn = connect(cmpUrl());
			Revocation revocation = new Revocation(ui);
			revocation.setConnection(conn);
			revocation.setReason(128);
			revocation.setIssuerCert(caCert);
			try {
				revocation.execute();
				assertEquals(0, attempt);
			} catch (IllegalStateException expected) {
				assertEquals("a second revocation is refused", 1, attempt);
			} finally {
				conn.close();
			}
		}
		// One revocation must cover both the sign and the KM certificates.
		assertTrue(ca.isRevoked(new BigInteger(update.getSignCert().getSerialNumber())));
		assertTrue(ca.isRevoked(new BigInteger(update.getKmCert().getSerialNumber())));

		// Recovery must return certificates for the key pairs set by user, together with the CA
		// certificates.
		UserInfo recovering = user("REF002", "AUTH002");
		conn = connect(cmpUrl());
		KeyRecovery recovery = new KeyRecovery(recovering);
		recovery.setConnection(conn);
		recovery.setIssuerCert(caCert);
		recovery.execute();
		conn.close();
		assertArrayEquals(recovering.getSignKeyPair().getPublic().getEncoded(), recovery.getSignCert().getX509Certificate().getPublicKey().getEncoded());
		assertArrayEquals(recovering.getKmKeyPair().getPublic().getEncoded(), recovery.getKmCert().getX509Certificate().getPublicKey().getEncoded());
		assertNotNull(recovery.getCaPubs());
	}

	@Test
	public void framesWithASplitHeaderAndRepliesWithoutTheCaProtection() throws Exception {
		ServerSocket peer = TestPki.splitHeaderEcho();
		CMPConnection conn = connect("cmp://127.0.0.1:" + peer.getLocalPort());
		assertArrayEquals("one frame".getBytes(), conn.sendAndReceive("one frame".getBytes()));
		conn.close();
		peer.close();

		// an unprotected reply, and one signed by a key of its own with its certificate in extraCerts
		ASN1EncodableVector h = new ASN1EncodableVector();
		// A minimal header: protocol version 2, sender and recipient names, and no protection
		// algorithm.
		h.add(new DERInteger(2));
		h.add(new GeneralName(new X509Name("CN=Someone")));
		h.add(new GeneralName(new X509Name("CN=REF005")));
		PKIBody body = new PKIBody(PKIBody.TYPE_CONFIRM, new DERNull());
		PKIMessage unprotected = new PKIMessage(PKIHeader.getInstance(new DERSequence(h)), body);
		KeyPair own = TestPki.keyPair(3);
		// The signed variant adds a [1] protectionAlg of sha256WithRSAEncryption to the same
		// header fields.
		h.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption)));
		PKIHeader header = PKIHeader.getInstance(new DERSequence(h));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(own.getPrivate());
		// The signature covers the DER sequence of header and body, the input CMP protection is
		// computed over.
		sig.update(new DERSequence(new ASN1Encodable[] { header, body }).getDEREncoded());
		// The self-signed certificate in extraCerts does not chain to the CA, so a correct
		// signature alone must not make the reply acceptable.
		X509Certificate ownCert = new TestPki.Cert("CN=Someone", own.getPublic(), "CN=Someone", own.getPrivate()).build();
		PKIMessage foreign = new PKIMessage(header, body, new DERBitString(sig.sign()),
				new CMPCertificate[] { new CMPCertificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(ownCert.getEncoded()))) });
		// verify must throw IllegalStateException for both replies, although the parser holds the
		// CA certificate.
		for (PKIMessage reply : new PKIMessage[] { unprotected, foreign }) {
			PKIMessageParser parser = new PKIMessageParser("REF005", "AUTH005");
			parser.setIssuerCert(caCert);
			parser.parse(reply.getDEREncoded());
			try {
				parser.verify();
				fail("reply accepted without the CA's protection");
			} catch (IllegalStateException expected) {
			}
		}
		// The older parser, given no issuer certificate, must still reject the unprotected reply.
		com.sg.welleza.api.cmp.PKIMessageParser older = new com.sg.welleza.api.cmp.PKIMessageParser("REF005", "AUTH005");
		older.parse(unprotected.getDEREncoded());
		try {
			older.verify();
			fail("unprotected reply accepted");
		} catch (IllegalStateException expected) {
		}

		PKIMessageBuilder builder = new PKIMessageBuilder("REF005", "AUTH005");
		builder.setBody(body);
		// Two messages from one builder with password-based MAC protection must carry different
		// salts.
		assertFalse(Arrays.equals(salt(builder.generate(PKCSObjectIdentifiers.id_PasswordBasedMAC)), salt(builder.generate(PKCSObjectIdentifiers.id_PasswordBasedMAC))));
	}

	/**
	 * Reads the salt from the header's protection-algorithm parameters, which must parse as
	 * PBMParameter.
	 */
	static byte[] salt(PKIMessage message) {
		return PBMParameter.getInstance(message.getHeader().getProtectionAlg().getParameters()).getSalt().getOctets();
	}
}
