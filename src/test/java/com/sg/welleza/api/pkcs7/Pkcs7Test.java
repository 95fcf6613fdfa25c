/*
 * Exercises the PKCS#7 signed, enveloped, signed-and-enveloped and encrypted message types, plus
 * streamed file encoding and message-type detection. setUp builds two users under one CA key:
 * their serials are 4000000000 and 4000000001, and the second user's issuer DN starts with an
 * e-mail attribute. Their keys are reloaded through SGKeyFactory from an encrypted encoding. The
 * sign and verify helpers drive both signed-data generators with the same type numbers, and they
 * treat types 1 and 3 as detached. concat joins streamed pieces and lets null stand for an empty
 * piece.
 */
package com.sg.welleza.api.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cms.CMSSignedDataGenerator;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pkcs7Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SGCertificate[] certs = new SGCertificate[2];
	static SGPrivateKey[] keys = new SGPrivateKey[2];
	static byte[] content = "PKCS#7 content to protect".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		SGAPI.init();
		KeyPair ca = TestPki.keyPair(1);
		for (int i = 0; i < 2; i++) {
			KeyPair kp = TestPki.keyPair(i == 0 ? 0 : 2);
			// the second user's issuer DN holds an e-mail address
			TestPki.Cert c = new TestPki.Cert("CN=User" + i + ",O=Test,C=KR", kp.getPublic(),
					(i == 0 ? "" : "EMAILADDRESS=ca@test.kr,") + "CN=CA,O=Test,C=KR", ca.getPrivate());
			// 4000000000 is above Integer.MAX_VALUE (2147483647), so neither serial fits in an
			// int.
			c.serial = new BigInteger("4000000000").add(BigInteger.valueOf(i));
			certs[i] = SGCertificateFactory.getInstance().generateCertificate(c.build().getEncoded());
			// The key is encrypted with "pw" through NPKIPrivateKey and read back with the same
			// password, so the tests sign with the factory-loaded form.
			keys[i] = SGKeyFactory.getInstance().generatePrivate(new NPKIPrivateKey(kp.getPrivate(), "pw", null).getEncoded(), "pw");
		}
	}

	static byte[] sign(int type, DataGenerator gen, byte[] tst) throws Exception {
		// With SGSignedDataGenerator, init runs first and the signer and optional time-stamp token
		// follow. A null tst adds no token.
		if (gen instanceof SGSignedDataGenerator) {
			SGSignedDataGenerator g = (SGSignedDataGenerator) gen;
			g.init(type);
			g.addSignerCertificate(certs[0], keys[0]);
			if (tst != null) g.setTimeStampToken(tst);
		} else {
			// the signer comes before init here
			CMSSignedDataGenerator g = (CMSSignedDataGenerator) gen;
			g.addSignerCertificate(certs[0], keys[0]);
			g.init(type);
		}
		gen.update(content);
		gen.doFinal();
		return gen.getEncoded();
	}

	/**
	 * Types 1 and 3 are verified as detached, with the content fed separately. Every other type is
	 * parsed whole through init(0), and verify returns the embedded content.
	 */
	static byte[] verify(byte[] p7, int type) throws Exception {
		SGSignedData sd = new SGSignedData();
		if (type == 1 || type == 3) {
			sd.initDetached(p7);
			sd.update(content);
		} else {
			sd.init(0);
			sd.update(p7);
		}
		return sd.verify();
	}

	@Test
	public void signedDataOfEachTypeVerifies() throws Exception {
		// Four type numbers times two generators gives eight signatures. Each must verify, and
		// each must be reported as message type 1 whatever its type number.
		for (int type = 0; type < 4; type++) {
			for (DataGenerator gen : new DataGenerator[] { new SGSignedDataGenerator("SHA256"), new CMSSignedDataGenerator("SHA256") }) {
				byte[] p7 = sign(type, gen, null);
				byte[] out = verify(p7, type);
				// Detached types return no checked content, so only types 0 and 2 compare the
				// verified output with the input.
				if (type == 0 || type == 2) assertArrayEquals(gen.getClass() + " " + type, content, out);
				assertEquals(1, P7Utillities.getP7MessageType(p7));
			}
		}
		SGSignedDataGenerator pem = new SGSignedDataGenerator("SHA256");
		sign(0, pem, "tst-bytes".getBytes());
		// The bytes given to setTimeStampToken must come back unchanged from the first signer
		// info.
		assertArrayEquals("tst-bytes".getBytes(), ((SGSignatureInfo) SGSignedData.getSignatureInfos(pem.getEncoded()).get(0)).getTimeStampToken());
		String text = pem.getEncodedString();
		assertEquals(1, P7Utillities.getP7MessageType(text));
		// getEncodedString's text is turned back into DER through getContentInfo, and that DER
		// must verify as an attached message.
		assertArrayEquals(content, verify(new SGPKCS7Data().getContentInfo(text.getBytes()).getDEREncoded(), 0));
	}

	@Test
	public void tamperedSignedDataFails() throws Exception {
		byte[] p7 = sign(1, new SGSignedDataGenerator("SHA256"), null);
		SGSignedData sd = new SGSignedData();
		sd.initDetached(p7);
		// Content that differs from what was signed must make verify throw SGException.
		sd.update("other content".getBytes());
		try {
			sd.verify();
			fail("tampered content verified");
		} catch (SGException expected) {
		}
		SGSignedData last = new SGSignedData();
		last.initDetached(p7);
		try {
			// The same check runs through doFinal, which takes the content as the last block on a
			// fresh parser.
			last.doFinal("other content".getBytes());
			fail("tampered last block verified");
		} catch (SGException expected) {
		}
		// Static getSignatureInfos reads signer data without verifying, and the first signer must
		// carry the certificate of certs[0].
		List infos = SGSignedData.getSignatureInfos(sign(0, new SGSignedDataGenerator("SHA256"), null));
		assertEquals(certs[0].getSubjectDN(), ((SGSignatureInfo) infos.get(0)).getSignCertificate().getSubjectDN());
	}

	@Test
	public void secondSignerIsAdded() throws Exception {
		byte[] p7 = sign(0, new SGSignedDataGenerator("SHA256"), null);
		SGSignedData sd = new SGSignedData();
		sd.init(0);
		sd.update(p7);
		sd.verify();
		sd.addSigner(certs[1], keys[1], "SHA256");
		// The re-encoded message must hold both signer infos and still give back the attached
		// content.
		byte[] twice = sd.getEncoded();
		assertEquals(2, SGSignedData.getSignatureInfos(twice).size());
		assertArrayEquals(content, verify(twice, 0));

		byte[] detached = sign(1, new SGSignedDataGenerator("SHA256"), null);
		SGSignedData sdd = new SGSignedData();
		sdd.initDetached(detached);
		sdd.update(content);
		sdd.verify();
		sdd.addSigner(certs[1], keys[1], "SHA256");
		SGSignedData both = new SGSignedData();
		// A detached message carries no content, so the content is fed again when the two-signer
		// encoding is checked.
		both.initDetached(sdd.getEncoded());
		both.update(content);
		both.verify();
		assertEquals(2, both.getSignatureInfos().size());

		// a signer known by its public key alone: key-hash SID, no signed attributes
		SGSignedDataGenerator byKey = new SGSignedDataGenerator("SHA256");
		byKey.init(2);
		// The signature is checked against keyPair(0)'s public key while the signing key came from
		// an earlier call in setUp. The test therefore relies on keyPair(0) returning the same
		// pair each time.
		byKey.addSignerCertificate(TestPki.keyPair(0).getPublic(), keys[0]);
		byKey.update(content);
		SGSignedData raw = new SGSignedData();
		// The verifier gets the bare public key wrapped as a RAW certificate, which is what the
		// key-hash signer identifier points to.
		raw.init(0, new SGCertificate[] { SGCertificateFactory.getInstance("RAW").generateCertificate(TestPki.keyPair(0).getPublic().getEncoded()) });
		raw.update(byKey.getEncoded());
		assertArrayEquals(content, raw.verify());
	}

	@Test
	public void signerWithEmailInIssuerAndGeneratorsReusedAfterReset() throws Exception {
		SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA256");
		gen.init(0);
		// certs[1] is the user whose issuer DN begins with EMAILADDRESS.
		gen.addSignerCertificate(certs[1], keys[1]);
		gen.update(content);
		gen.doFinal();
		assertArrayEquals(content, verify(gen.getEncoded(), 0));
		byte[] second = "second message".getBytes();
		// No signer is added after reset, yet the second message is expected to verify, so reset
		// must keep the earlier signer.
		gen.reset();
		gen.init(0);
		gen.update(second);
		gen.doFinal();
		assertArrayEquals(second, verify(gen.getEncoded(), 0));

		SGSignedAndEnvelopedDataGenerator sae = new SGSignedAndEnvelopedDataGenerator();
		// The signer is added once, outside the loop. The recipient is added again after each
		// reset.
		sae.addSignerCertificate(certs[0], keys[0]);
		for (byte[] message : new byte[][] { content, second }) {
			sae.reset();
			sae.addRecipient(certs[1]);
			// The identity check works because content is the very array in the loop. Type 2 is
			// also read back with initAttached here.
			sae.init(message == content ? 0 : 2);
			sae.update(message);
			sae.doFinal();
			SGSignedAndEnvelopedData sed = new SGSignedAndEnvelopedData();
			sed.initAttached(certs[1], keys[1]);
			sed.update(sae.getEncoded());
			assertArrayEquals(message, sed.doFinal());
		}
	}

	@Test
	public void envelopedDataForTwoRecipients() throws Exception {
		for (String alg : new String[] { null, "AES/CBC/PKCS5" }) {
			for (int type = 0; type < 2; type++) {
				SGEnvelopedDataGenerator gen = alg == null ? new SGEnvelopedDataGenerator() : new SGEnvelopedDataGenerator(alg);
				gen.addRecipient(certs[0]);
				gen.addRecipient(certs[1]);
				gen.init(type);
				// update and doFinal may each return ciphertext. For type 1 these pieces are kept
				// in enc and fed to the recipient, while p7 carries the rest.
				byte[] enc = gen.update(content);
				enc = concat(enc, gen.doFinal());
				byte[] p7 = gen.getEncoded();
				assertEquals(2, P7Utillities.getP7MessageType(p7));
				// Each of the two recipients must decrypt the same message with its own
				// certificate and key.
				for (int r = 0; r < 2; r++) {
					SGEnvelopedData ed = new SGEnvelopedData();
					byte[] plain;
					if (type == 0) {
						ed.initAttached(certs[r], keys[r]);
						ed.update(p7);
						plain = ed.doFinal();
					} else {
						ed.initDetached(certs[r], keys[r], p7);
						plain = concat(ed.update(enc), ed.doFinal());
					}
					assertArrayEquals(alg + " " + type + " " + r, content, plain);
				}
				SGEnvelopedData wrong = new SGEnvelopedData();
				try {
					// The certificate and key don't belong together here. Either an SGException or
					// a wrong plaintext is accepted, but the original content is not.
					wrong.initDetached(certs[0], keys[1], p7);
					assertTrue(!new String(concat(wrong.update(enc), wrong.doFinal())).equals(new String(content)));
				} catch (SGException expected) {
				}
			}
		}
	}

	@Test
	public void signedAndEnvelopedData() throws Exception {
		for (int type = 0; type < 2; type++) {
			SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator();
			gen.addSignerCertificate(certs[0], keys[0]);
			gen.addRecipient(certs[1]);
			gen.init(type);
			byte[] enc = concat(gen.update(content), gen.doFinal());
			byte[] p7 = gen.getEncoded();
			assertEquals(3, P7Utillities.getP7MessageType(p7));
			SGSignedAndEnvelopedData sed = new SGSignedAndEnvelopedData();
			byte[] plain;
			if (type == 0) {
				sed.initAttached(certs[1], keys[1]);
				sed.update(p7);
				plain = sed.doFinal();
			} else {
				// Unlike SGEnvelopedData.initDetached, this call takes the message before the
				// certificate and key.
				sed.initDetached(p7, certs[1], keys[1]);
				plain = concat(sed.update(enc), sed.doFinal());
			}
			assertArrayEquals(content, plain);
			// Signer info is read from the parser after decryption and must name the first user.
			assertEquals(certs[0].getSubjectDN(), ((SGSignatureInfo) sed.getSignatureInfos().get(0)).getSignCertificate().getSubjectDN());
		}
	}

	@Test
	public void encryptedDataWithAttributes() throws Exception {
		SGSecretKey key = SGSecretKeyFactory.getInstance().generate(16, 16);
		SGEncryptedDataGenerator gen = new SGEncryptedDataGenerator();
		gen.init(0, key);
		gen.addAttribute("1.2.3.4", "attribute value".getBytes());
		gen.update(content);
		gen.doFinal();
		byte[] p7 = gen.getEncoded();
		SGEncryptedData ed = new SGEncryptedData();
		ed.initAttached(key);
		ed.update(p7);
		assertArrayEquals(content, ed.doFinal());
		assertArrayEquals("attribute value".getBytes(), ed.getAttrubuteValue("1.2.3.4"));
	}

	@Test
	public void p7FileEncodeAndDecode() throws Exception {
		File in = tmp.newFile("in.txt"), p7 = new File(tmp.getRoot(), "out.p7"), out = new File(tmp.getRoot(), "back.txt");
		byte[] big = new byte[25000];
		// The cast wraps every 256 bytes, so the 25000-byte input cycles 0..255 (-128..-1 as Java
		// bytes).
		for (int i = 0; i < big.length; i++) big[i] = (byte) i;
		Files.write(in.toPath(), big);
		SGEnvelopedDataGenerator gen = new SGEnvelopedDataGenerator();
		gen.addRecipient(certs[1]);
		gen.init(1);
		// both written over longer files that exist
		Files.write(p7.toPath(), new byte[40000]);
		Files.write(out.toPath(), new byte[30000]);
		long written = new SGP7FileEncoder(gen).encode(in.getPath(), p7.getPath());
		// The returned count must equal the final file length. If the output is shorter than the
		// 40000 bytes written earlier, a leftover tail would make this fail.
		assertEquals(p7.length(), written);
		SGEnvelopedData parser = new SGEnvelopedData();
		// Type 1 matches the generator's init(1).
		parser.init(1, certs[1], keys[1]);
		assertEquals(big.length, new SGP7FileDecoder(parser).decode(p7.getPath(), out.getPath()));
		// The old file was 30000 bytes, so this only passes if decoding cut it down to the 25000
		// written.
		assertArrayEquals(big, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void messageTypesDerAndPem() throws Exception {
		SGEnvelopedDataGenerator env = new SGEnvelopedDataGenerator();
		env.addRecipient(certs[0]);
		env.init(0);
		env.update(content);
		env.doFinal();
		SGSignedAndEnvelopedDataGenerator sae = new SGSignedAndEnvelopedDataGenerator();
		sae.addSignerCertificate(certs[0], keys[0]);
		sae.addRecipient(certs[1]);
		sae.init(0);
		sae.update(content);
		sae.doFinal();
		byte[][] msgs = { sign(0, new SGSignedDataGenerator("SHA256"), null), env.getEncoded(), sae.getEncoded() };
		// These are the PKCS#7 OIDs for signedData, envelopedData and signedAndEnvelopedData.
		// getP7MessageType maps them to 1, 2 and 3.
		String[] types = { "1.2.840.113549.1.7.2", "1.2.840.113549.1.7.3", "1.2.840.113549.1.7.4" };
		for (int i = 0; i < msgs.length; i++) {
			int type = P7Utillities.getP7MessageType(msgs[i]);
			String pem = P7Utillities.toPEM(msgs[i]);
			assertEquals(i + 1, type);
			// Type detection and getContentType must give the same answer for the DER bytes and
			// for their toPEM text.
			assertEquals(type, P7Utillities.getP7MessageType(pem));
			assertEquals(types[i], new SGPKCS7Data().getContentType(msgs[i]));
			assertEquals(types[i], new SGPKCS7Data().getContentType(pem.getBytes()));
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		// A null side counts as empty; for example, null plus 5 bytes gives a 5-byte copy of the
		// second array.
		if (a == null) a = new byte[0];
		if (b == null) b = new byte[0];
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static {
		assertNotNull(content);
	}
}
