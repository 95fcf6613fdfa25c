/*
 * Stand-in for an OCSP responder (RFC 6960 over HTTP), which the library asks for certificate
 * status (OCSPCertValidator). It hands on to BouncyCastle 1.46's OCSP classes and the JDK's
 * HTTP server, and uses no code of the library.
 */
package stubs.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * Answers each POSTed OCSP request for certificates of one CA: good, or revoked when the serial
 * is in the revoked list, unknown for another CA's certificates; the CertIDs and the nonce are
 * echoed, thisUpdate is now and nextUpdate an hour later, signed with the responder's key and
 * its certificate in {@code certs}. A signed request must verify with the certificate it
 * carries, and a request with HTTP Basic credentials must name a known account; else the answer
 * is "unauthorized".
 * <p>
 * Start: {@code OcspResponderStandIn <port> <ca.der> <responder.der> <responder-key.p8>
 * [<revoked serial>,...] [<id>:<password> ...]}
 */
public class OcspResponderStandIn {
	public static void main(String[] args) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ca = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(args[1]))));
		X509Certificate responder = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(args[2]))));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[3]))));
		Set<BigInteger> revoked = new HashSet<BigInteger>();
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 4; i < args.length; i++) {
			for (String item : args[i].split(",")) {
				if (item.indexOf(':') > 0) accounts.put(item.substring(0, item.indexOf(':')), item.substring(item.indexOf(':') + 1));
				else if (item.length() > 0) revoked.add(new BigInteger(item));
			}
		}
		HttpServer server = start(Integer.parseInt(args[0]), ca, responder, key, revoked, accounts);
		System.out.println("OCSP responder stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp");
	}

	/**
	 * @param port 0 for any free port
	 */
	public static HttpServer start(int port, final X509Certificate ca, final X509Certificate responder, final PrivateKey key,
			final Set<BigInteger> revoked, final Map<String, String> accounts) throws Exception {
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				byte[] answer = answer(exchange, ca, responder, key, revoked, accounts);
				exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static byte[] answer(HttpExchange exchange, X509Certificate ca, X509Certificate responder, PrivateKey key,
			Set<BigInteger> revoked, Map<String, String> accounts) throws Exception {
		InputStream in = exchange.getRequestBody();
		OCSPReq req;
		try {
			req = new OCSPReq(in.readAllBytes());
		} catch (Exception e) {
			return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			String[] idpw = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), "UTF-8").split(":", 2);
			if (idpw.length < 2 || !idpw[1].equals(accounts.get(idpw[0]))) {
				return new OCSPRespGenerator().generate(OCSPRespGenerator.UNAUTHORIZED, null).getEncoded();
			}
		}
		if (req.isSigned()) {
			X509Certificate[] signers = req.getCerts("BC");
			if (signers == null || signers.length == 0 || !req.verify(signers[0].getPublicKey(), "BC")) {
				return new OCSPRespGenerator().generate(OCSPRespGenerator.UNAUTHORIZED, null).getEncoded();
			}
		}
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(responder.getPublicKey());
		Date now = new Date();
		Date next = new Date(now.getTime() + 3600000L);
		Req[] requests = req.getRequestList();
		for (int i = 0; i < requests.length; i++) {
			CertificateID id = requests[i].getCertID();
			CertificateID ours = new CertificateID(id.getHashAlgOID(), ca, id.getSerialNumber(), "BC");
			CertificateStatus status;
			if (!Arrays.equals(ours.getIssuerNameHash(), id.getIssuerNameHash()) || !Arrays.equals(ours.getIssuerKeyHash(), id.getIssuerKeyHash())) {
				status = new UnknownStatus();
			} else if (revoked.contains(id.getSerialNumber())) {
				status = new RevokedStatus(new Date(now.getTime() - 60000), 1);
			} else {
				status = CertificateStatus.GOOD;
			}
			gen.addResponse(id, status, now, next, null);
		}
		X509Extensions exts = req.getRequestExtensions();
		if (exts != null && exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) != null) {
			gen.setResponseExtensions(new X509Extensions(new java.util.Vector(Arrays.asList(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)),
					new java.util.Vector(Arrays.asList(exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)))));
		}
		OCSPResp resp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				gen.generate("SHA256WithRSA", key, new X509Certificate[] { responder }, now, "BC"));
		return resp.getEncoded();
	}
}
