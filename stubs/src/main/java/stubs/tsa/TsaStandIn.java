/*
 * Stand-in for an RFC 3161 time-stamp authority over HTTP, which the library asks for time-stamp
 * tokens (SGTimeStampClient). It hands on to BouncyCastle 1.46's time-stamp generators and the
 * JDK's HTTP server, and uses no code of the library.
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes its own key and TSA certificate at start (critical extended key usage timeStamping only,
 * a subject alternative name with its name), and answers the POSTed requests the way the library
 * sends them: a ContentInfo of type data holding a TimeStampReq (anonymous), one of type
 * authData holding SEQUENCE { account, HMAC-SHA256 of the account keyed with its password,
 * TimeStampReq } (a wrong password is rejected), or a SignedData carrying the TimeStampReq
 * (its signature must verify). Tokens carry the imprint and nonce of the request, genTime now,
 * an accuracy of one second, the policy {@link #POLICY}, the TSA name and certificate.
 * <p>
 * Start: {@code TsaStandIn <port> [<id>:<password> ...]}
 */
public class TsaStandIn {
	/** The stand-in's own policy identifier. */
	public static final String POLICY = "1.2.3.4.1";
	public static final String NAME = "CN=Stand-in TSA,O=Test,C=KR";

	public static void main(String[] args) throws Exception {
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}
		HttpServer server = start(Integer.parseInt(args[0]), accounts);
		System.out.println("TSA stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
	}

	/**
	 * @param port 0 for any free port
	 */
	public static HttpServer start(int port, final Map<String, String> accounts) throws Exception {
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		cg.setIssuerDN(new X500Principal(NAME));
		cg.setSubjectDN(new X500Principal(NAME));
		cg.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		cg.setPublicKey(kp.getPublic());
		cg.setSignatureAlgorithm("SHA256WithRSAEncryption");
		cg.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		DERSequence identity = new DERSequence(new DERUTF8String("Stand-in TSA"));
		cg.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
				new DERSequence(new ASN1Encodable[] { new DERObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identity) }))));
		X509Certificate cert = cg.generate(kp.getPrivate());

		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(kp.getPrivate(), cert, TSPAlgorithms.SHA256, POLICY);
		tokens.setAccuracySeconds(1);
		tokens.setTSA(new GeneralName(X509Name.getInstance(ASN1Object.fromByteArray(cert.getSubjectX500Principal().getEncoded()))));
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(cert)), "BC"));
		final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				byte[] request;
				try {
					request = timeStampRequest(body, accounts);
				} catch (SecurityException e) {
					request = null;
				}
				answer = request == null
						? responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest, "authentication failed").getEncoded()
						: responses.generate(new TimeStampRequest(request), BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC").getEncoded();
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	/**
	 * @return the DER of the TimeStampReq the body carries
	 * @throws SecurityException when the account or the signature does not check out
	 */
	static byte[] timeStampRequest(byte[] body, Map<String, String> accounts) throws Exception {
		ContentInfo ci = ContentInfo.getInstance(ASN1Object.fromByteArray(body));
		if (ci.getContentType().equals(CMSObjectIdentifiers.data)) {
			return ASN1OctetString.getInstance(ci.getContent()).getOctets();
		}
		if (ci.getContentType().equals(CMSObjectIdentifiers.authenticatedData)) {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(ASN1OctetString.getInstance(ci.getContent()).getOctets()));
			byte[] account = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
			String password = accounts.get(new String(account, "UTF-8"));
			if (password == null) throw new SecurityException("unknown account");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA256"));
			if (!MessageDigest.isEqual(mac.doFinal(account), ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets())) {
				throw new SecurityException("wrong password");
			}
			return ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
		}
		if (ci.getContentType().equals(CMSObjectIdentifiers.signedData)) {
			CMSSignedData signed = new CMSSignedData(ci);
			CertStore certs = signed.getCertificatesAndCRLs("Collection", "BC");
			for (Iterator it = signed.getSignerInfos().getSigners().iterator(); it.hasNext();) {
				SignerInformation signer = (SignerInformation)it.next();
				Iterator found = certs.getCertificates(signer.getSID()).iterator();
				if (!found.hasNext() || !signer.verify((X509Certificate)found.next(), "BC")) throw new SecurityException("bad signature");
			}
			return (byte[])signed.getSignedContent().getContent();
		}
		throw new SecurityException("unsupported content " + ci.getContentType().getId());
	}
}
