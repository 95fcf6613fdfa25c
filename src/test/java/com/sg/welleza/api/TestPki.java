/*
 * Test helpers that make RSA keys, X.509 certificates with optional extensions, a VID alternative
 * name, a CA server preloaded with accounts, and a TCP peer that echoes one CMP frame. keyPair
 * caches generated pairs, so repeated calls with one index return the same pair. Cert collects
 * public fields that build turns into one signed certificate, and rootCa builds on it.
 */
package com.sg.welleza.api;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeyPairGenerator;

import stubs.ca.CaStandIn;

/**
 * Keys and certificates made for the tests with BouncyCastle 1.46.
 */
public class TestPki {
	public static final String POLICY = "1.2.410.200004.5.2.1.2";

	/**
	 * Indexed by the callers' small integers; an index of 6 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final KeyPair[] pool = new KeyPair[6];

	/** A 1024-bit RSA key pair from a small pool, so that the tests stay fast. */
	public static synchronized KeyPair keyPair(int i) throws Exception {
		// The method is synchronized, so concurrent callers with one index cannot generate two
		// different pairs.
		if (pool[i] == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			pool[i] = gen.generateKeyPair();
		}
		return pool[i];
	}

	/** A certificate builder with the usual NPKI extensions preset. */
	public static class Cert {
		public String subject, issuer;
		public PublicKey publicKey;
		public PrivateKey issuerKey;
		public X509Certificate issuerCert;
		/**
		 * The nanosecond clock masked to 47 bits gives a non-negative default that usually differs
		 * between certificates built in one run.
		 */
		public BigInteger serial = BigInteger.valueOf(System.nanoTime() & 0x7fffffffffffL);
		public boolean ca = false;
		/**
		 * Applies only to end entities; build uses keyCertSign and cRLSign instead when ca is set.
		 */
		public int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		public String crlUrl, ocspUrl, caIssuersUrl, vidIdn, realName = "Hong Gildong";
		public boolean ocspSigning;
		public KeyPurposeId[] extKeyUsages;
		public byte[] vidRandom;
		/**
		 * One year ahead by default.
		 */
		public Date notAfter = new Date(System.currentTimeMillis() + 86400000L * 365);

		public Cert(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey) {
			this.subject = subject;
			this.publicKey = publicKey;
			this.issuer = issuer;
			this.issuerKey = issuerKey;
		}

		public X509Certificate build() throws Exception {
			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			gen.setSerialNumber(serial);
			gen.setIssuerDN(new X500Principal(issuer));
			gen.setSubjectDN(new X500Principal(subject));
			// Backdated by an hour so a certificate is already valid when checked right after
			// issue.
			gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
			gen.setNotAfter(notAfter);
			gen.setPublicKey(publicKey);
			gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
			gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(publicKey));
			// Roots built by rootCa leave issuerCert null and so get no authority key identifier.
			if (issuerCert != null) {
				gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert));
			}
			// Key usage is critical. A CA also gets critical basic constraints with cA true and no
			// policy, while an end entity gets the POLICY certificate policy instead.
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
			if (ca) gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			if (!ca) gen.addExtension(X509Extensions.CertificatePolicies, false,
					new DERSequence(new PolicyInformation(new DERObjectIdentifier(POLICY))));
			// The URL becomes one full-name distribution point with no reasons or CRL issuer.
			if (crlUrl != null) {
				GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
				gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME, names), null, null) }));
			}
			if (ocspUrl != null) {
				AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl));
				// With a caIssuers URL that entry is placed before the OCSP entry. Without an
				// ocspUrl, caIssuersUrl adds nothing.
				gen.addExtension(X509Extensions.AuthorityInfoAccess, false, caIssuersUrl == null ? new DERSequence(ocsp)
						: new DERSequence(new ASN1Encodable[] { new AccessDescription(AccessDescription.id_ad_caIssuers,
								new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)), ocsp }));
			}
			// ocspSigning adds only the OCSP-signing purpose; extKeyUsages lists its purposes in
			// the given order.
			if (ocspSigning) gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
			if (extKeyUsages != null) gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new DERSequence(extKeyUsages));
			// realName and vidRandom are used only when vidIdn is set.
			if (vidIdn != null) {
				gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(vidName(realName, vidIdn, vidRandom)));
			}
			// The signature algorithm is SHA256WithRSAEncryption, so issuerKey must be an RSA key.
			return gen.generate(issuerKey);
		}
	}

	/** A self-signed CA certificate. */
	public static X509Certificate rootCa(String dn, KeyPair kp) throws Exception {
		// Subject and issuer are the same DN and the certificate is signed by its own private key.
		Cert c = new Cert(dn, kp.getPublic(), dn, kp.getPrivate());
		c.ca = true;
		return c.build();
	}

	/** The KISA identity-data otherName whose VID is SHA-256(SHA-256(idn, random)). */
	public static GeneralName vidName(String realName, String idn, byte[] random) throws Exception {
		// The idn as PrintableString and the random as BIT STRING are DER-encoded together and
		// hashed twice. digest resets md, so the second call hashes only the first digest. The VID
		// then sits beside the SHA-256 identifier, with the real name as UTF8String, inside an
		// explicit [0] of the otherName.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hashContent = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getDEREncoded();
		byte[] vid = md.digest(md.digest(hashContent));
		DERSequence vidSeq = new DERSequence(new ASN1Encodable[] {
			new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) });
		DERSequence userInfo = new DERSequence(new DERSequence(new ASN1Encodable[] {
			new DERObjectIdentifier("1.2.410.200004.10.1.1.1"), vidSeq }));
		DERSequence identifyData = new DERSequence(new ASN1Encodable[] { new DERUTF8String(realName), userInfo });
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
			new DERObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identifyData) }));
	}


	/** A fresh 1024-bit key pair from the library's NPKI generator. */
	public static SGKeyPair npkiKeyPair() {
		// A new pair on every call.
		return SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(0, 1024, new SecureRandom()).generateKeyPair();
	}

	/** The CA stand-in on free loopback ports, with the accounts REF&lt;prefix&gt;1..count and their codes AUTH&lt;prefix&gt;i. */
	public static CaStandIn startCa(String prefix, int count) throws Exception {
		// For prefix 10 and count 3 this registers REF101/AUTH101 through REF103/AUTH103.
		HashMap<String, String> accounts = new HashMap<String, String>();
		for (int i = 1; i <= count; i++) accounts.put("REF" + prefix + i, "AUTH" + prefix + i);
		return CaStandIn.start(0, 0, accounts);
	}

	/** A CMP-over-TCP peer that answers one frame with the same payload, its 5-byte header sent in two pieces. */
	public static ServerSocket splitHeaderEcho() throws Exception {
		// Backlog 1 on the loopback address; the single thread serves one connection and then
		// ends.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] header = new byte[5];
				in.readFully(header);
				// The first four header bytes are a big-endian unsigned length that also counts
				// the fifth header byte, so the payload is that length minus one. For the nine
				// bytes of "one frame" the field must read 10.
				byte[] payload = new byte[new BigInteger(1, Arrays.copyOf(header, 4)).intValue() - 1];
				in.readFully(payload);
				OutputStream out = s.getOutputStream();
				// Two header bytes, a flush and a 200 ms pause make the client receive a partial
				// header, which it must complete before reading the length.
				out.write(header, 0, 2);
				out.flush();
				Thread.sleep(200);
				out.write(header, 2, 3);
				out.write(payload);
				out.flush();
			} catch (Exception e) {
			}
		}).start();
		return server;
	}
}
