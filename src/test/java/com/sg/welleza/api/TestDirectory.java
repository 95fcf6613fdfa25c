/*
 * Builds a small PKI on disk and serves it over LDAP for revocation tests. The constructor
 * reserves a free port first, because the certificates embed ldap URLs carrying that port. It then
 * makes two roots, an intermediate under the first root, and three end-entity certificates that
 * share one user key pair. It writes the DER certificates and CRLs into dir and starts the LDAP
 * server with one entry per CA. url, path and trustAnchorConfig expose the same locations to
 * tests.
 */
package com.sg.welleza.api;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

import stubs.ldap.LdapDirectoryStandIn;

/**
 * A root CA, an intermediate CA and two users (one revoked), their CRLs, and a second root with a
 * user of its own, served by the LDAP directory stand-in on a free loopback port. The users' and
 * the intermediate's CRL distribution points are ldap URLs on the stand-in.
 */
public class TestDirectory {
	public static final String ROOT = "CN=Root,O=Test,C=KR", SUB = "CN=SubCA,O=Test,C=KR", OTHER = "CN=OtherRoot,O=Else,C=KR";

	public final int port;
	public final File dir;
	public final InMemoryDirectoryServer server;
	public X509Certificate root, sub, good, revoked, otherRoot, stranger;
	public KeyPair userKeys, subKeys;

	public TestDirectory(File dir) throws Exception {
		this.dir = dir;
		// Port 0 picks a free port; the socket is closed so the LDAP server can bind that port
		// later.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		// Pool indexes 1, 3 and 4 keep the CA keys distinct from each other and from the user key
		// at index 0.
		KeyPair rootKp = TestPki.keyPair(1), subKp = TestPki.keyPair(3), otherKp = TestPki.keyPair(4);
		userKeys = TestPki.keyPair(0);
		subKeys = subKp;
		root = TestPki.rootCa(ROOT, rootKp);
		otherRoot = TestPki.rootCa(OTHER, otherKp);
		TestPki.Cert s = new TestPki.Cert(SUB, subKp.getPublic(), ROOT, rootKp.getPrivate());
		s.ca = true;
		s.issuerCert = root;
		// The intermediate's distribution point asks the root's entry for its
		// authorityRevocationList attribute, which is why root.arl is served.
		s.crlUrl = url(ROOT) + "?authorityRevocationList;binary";
		sub = s.build();
		// Both serials lie beyond the 32-bit int range; the revoked one is the serial listed in
		// sub.crl.
		good = user("CN=Good,O=Test,C=KR", SUB, subKp.getPrivate(), sub, new BigInteger("5000000001"));
		revoked = user("CN=Revoked,O=Test,C=KR", SUB, subKp.getPrivate(), sub, new BigInteger("5000000002"));
		// stranger chains to the second root, which trustAnchorConfig does not trust.
		stranger = user("CN=Stranger,O=Else,C=KR", OTHER, otherKp.getPrivate(), otherRoot, BigInteger.TEN);

		write("root.der", root.getEncoded());
		write("sub.der", sub.getEncoded());
		write("other.der", otherRoot.getEncoded());
		write("root.arl", crl(ROOT, rootKp.getPrivate(), root).getEncoded());
		write("sub.crl", crl(SUB, subKp.getPrivate(), sub, revoked.getSerialNumber()).getEncoded());
		write("other.arl", crl(OTHER, otherKp.getPrivate(), otherRoot).getEncoded());
		// Each string lists a certificate file followed by its revocation list files for one
		// directory entry.
		server = LdapDirectoryStandIn.start(port, Arrays.asList(
				path("root.der") + "," + path("root.arl") + "," + path("root.arl"),
				path("sub.der") + "," + path("sub.crl"),
				path("other.der") + "," + path("other.arl") + "," + path("other.arl")));
	}

	public String url(String dn) {
		return "ldap://127.0.0.1:" + port + "/" + dn;
	}

	/**
	 * Every user certificate carries the public half of userKeys and a distribution point naming
	 * the issuer's certificateRevocationList attribute.
	 */
	private X509Certificate user(String dn, String issuer, PrivateKey issuerKey, X509Certificate issuerCert, BigInteger serial) throws Exception {
		TestPki.Cert c = new TestPki.Cert(dn, userKeys.getPublic(), issuer, issuerKey);
		c.issuerCert = issuerCert;
		c.serial = serial;
		c.crlUrl = url(issuer) + "?certificateRevocationList;binary";
		return c.build();
	}

	/**
	 * thisUpdate one minute back and nextUpdate one day ahead keep the CRL current across small
	 * clock differences. Each listed serial is revoked 30 seconds back with reason code 1. The CRL
	 * number is the current time in milliseconds, so a later CRL numbers higher.
	 */
	public static X509CRL crl(String issuer, PrivateKey key, X509Certificate issuerCert, BigInteger... revokedSerials) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for (BigInteger serial : revokedSerials) gen.addCRLEntry(serial, new Date(System.currentTimeMillis() - 30000), 1);
		gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert));
		gen.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(System.currentTimeMillis())));
		return gen.generate(key);
	}

	public String path(String name) {
		return new File(dir, name).getPath();
	}

	/** A configuration section that trusts this directory's root. */
	public String trustAnchorConfig() {
		return "<CertValidation><TrustAnchor><X509Certificate filename=\"" + path("root.der") + "\"/></TrustAnchor></CertValidation>";
	}

	private void write(String name, byte[] data) throws Exception {
		Files.write(new File(dir, name).toPath(), data);
	}
}
