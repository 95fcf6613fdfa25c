/*
 * Stand-in for a certification authority speaking CMP (RFC 4210 messages over the RFC 2510 TCP
 * framing and over HTTP, RFC 6712), which the library's CMP clients (packages cmp and cmp2)
 * talk to. It uses only BouncyCastle 1.46 and the JDK, no code of the library.
 */
package stubs.ca;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * A root CA and an issuing CA made at start, and a table of reference numbers with their auth
 * codes. It answers ir, krr (password-based MAC with the auth code of the sender KID; the RFC
 * 4210 PBM, or the older generation's DES-MAC keyed from a fixed salt when the algorithm has no
 * parameters), kur and rr (signed with the user's current certificate), genm and pkiconf. It
 * checks proofs of possession, issues sign and KM certificates for the requested public keys
 * (the subject is CN=&lt;reference number&gt;,OU=Stand-in,O=Test,C=KR; the KM certificate is
 * returned DES-OFB encrypted to the KM key, whose key then protects the pkiconf), takes the VID
 * of the request into the sign certificate, keeps archived KM keys, records revocations of the
 * signer's own certificates, and signs every reply with the issuing CA's key (SHA256withRSA, its
 * certificate in extraCerts). Refusals are error messages with their PKIFailureInfo. The TCP
 * listener keeps a connection open for the request and its pkiconf.
 * <p>
 * Start: {@code CaStandIn <tcp port> <http port> <reference number>:<auth code> ...}
 */
public class CaStandIn {
	static final DERObjectIdentifier PBM = new DERObjectIdentifier("1.2.840.113533.7.66.13");
	static final DERObjectIdentifier ID_KISA_IDENTIFY_DATA = new DERObjectIdentifier("1.2.410.200004.10.1.1");
	static final DERObjectIdentifier ID_VID = new DERObjectIdentifier("1.2.410.200004.10.1.1.1");
	static final DERObjectIdentifier ID_ENCRYPTED_VID = new DERObjectIdentifier("1.2.410.200004.10.1.1.2");
	static final DERObjectIdentifier ID_OLD_CERT_ID = new DERObjectIdentifier("1.3.6.1.5.5.7.5.1.5");
	static final DERObjectIdentifier ID_ARCHIVE_OPTIONS = new DERObjectIdentifier("1.3.6.1.5.5.7.5.1.4");
	static final byte[] DES_IV = "01234567".getBytes();

	private final SecureRandom random = new SecureRandom();
	private final AtomicLong serials = new AtomicLong(3000000000L);
	private final KeyPair caKeys;
	private final X509Certificate root, ca;
	private final Map<String, String> accounts;
	private final Map<BigInteger, String> owners = new HashMap<BigInteger, String>();
	private final Map<BigInteger, X509Certificate> issued = new HashMap<BigInteger, X509Certificate>();
	private final Set<BigInteger> revoked = new HashSet<BigInteger>();
	private final Map<BigInteger, byte[]> archived = new HashMap<BigInteger, byte[]>();
	private final Map<String, Object[]> pending = new HashMap<String, Object[]>();
	private ServerSocket tcp;
	private HttpServer http;

	/** Why a request is refused: the failure bit and the text of the error message. */
	static class Refused extends Exception {
		final int failInfo;

		Refused(int failInfo, String text) {
			super(text);
			this.failInfo = failInfo;
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}
		CaStandIn ca = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), accounts);
		System.out.println("CA stand-in: cmp://127.0.0.1:" + ca.getTcpPort() + " http://127.0.0.1:" + ca.getHttpPort() + "/cmp");
	}

	/**
	 * @param tcpPort  0 for any free port
	 * @param httpPort 0 for any free port
	 */
	public static CaStandIn start(int tcpPort, int httpPort, Map<String, String> accounts) throws Exception {
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		CaStandIn ca = new CaStandIn(accounts);
		ca.listen(tcpPort, httpPort);
		return ca;
	}

	CaStandIn(Map<String, String> accounts) throws Exception {
		this.accounts = new HashMap<String, String>(accounts);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair rootKeys = kpg.generateKeyPair();
		caKeys = kpg.generateKeyPair();
		root = certificate("CN=Stand-in Root,O=Test,C=KR", rootKeys.getPublic(), "CN=Stand-in Root,O=Test,C=KR", rootKeys.getPrivate(), null, -1, null);
		ca = certificate("CN=Stand-in CA,O=Test,C=KR", caKeys.getPublic(), "CN=Stand-in Root,O=Test,C=KR", rootKeys.getPrivate(), root, -1, null);
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The issuing CA's certificate: it signs the certificates and the replies. */
	public X509Certificate getCaCertificate() {
		return ca;
	}

	public synchronized boolean isRevoked(BigInteger serial) {
		return revoked.contains(serial);
	}

	/** @return the KM private key (PKCS#8) archived with the KM certificate of the serial, or null */
	public synchronized byte[] getArchivedKey(BigInteger serial) {
		return archived.get(serial);
	}

	public void stop() throws Exception {
		tcp.close();
		http.stop(0);
	}

	private void listen(int tcpPort, int httpPort) throws Exception {
		tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket s = tcp.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", exchange -> {
			byte[] reply = handle(exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/pkixcmp");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
	}

	/** RFC 2510 TCP: a 4-byte length (of the flag and message), a 1-byte flag, the DER, in one write. */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int length = in.readInt();
				// The request's flag byte is read and dropped, so every frame is handled as a
				// PKIMessage and every reply carries flag 5. In RFC 2510's TCP framing, the flag
				// names the kind of message, and a poll request, for one, is answered with a poll
				// reply rather than a PKIMessage.
				in.readByte();
				byte[] der = new byte[length - 1];
				in.readFully(der);
				byte[] reply = handle(der);
				byte[] frame = new byte[reply.length + 5];
				frame[0] = (byte)((reply.length + 1) >>> 24);
				frame[1] = (byte)((reply.length + 1) >>> 16);
				frame[2] = (byte)((reply.length + 1) >>> 8);
				frame[3] = (byte)(reply.length + 1);
				frame[4] = 5;
				System.arraycopy(reply, 0, frame, 5, reply.length);
				out.write(frame);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	synchronized byte[] handle(byte[] der) {
		PKIMessage req;
		try {
			req = PKIMessage.getInstance(ASN1Object.fromByteArray(der));
		} catch (Exception e) {
			return new byte[0];
		}
		try {
			PKIBody reply;
			Object[] confirm = null;
			int type = req.getBody().getType();
			switch (type) {
			case PKIBody.TYPE_INIT_REQ:
			case PKIBody.TYPE_KEY_RECOVERY_REQ: {
				String refnum = new String(req.getHeader().getSenderKID().getOctets(), "UTF-8");
				checkMac(req, secretOf(refnum));
				List<Object> issuedNow = certify(req, refnum, null);
				reply = type == PKIBody.TYPE_INIT_REQ ? certRep(PKIBody.TYPE_INIT_REP, issuedNow) : recoveryRep(issuedNow);
				confirm = new Object[] { issuedNow.get(issuedNow.size() - 1) instanceof byte[]
						? hex((byte[])issuedNow.get(issuedNow.size() - 1)).getBytes("UTF-8") : secretOf(refnum), null };
				break;
			}
			case PKIBody.TYPE_KEY_UPDATE_REQ: {
				CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
				X509Certificate old = oldCertificate(msgs[0].getCertReq());
				checkSignature(req, old.getPublicKey());
				List<Object> issuedNow = certify(req, owners.get(old.getSerialNumber()), old.getSubjectX500Principal().getName());
				reply = certRep(PKIBody.TYPE_KEY_UPDATE_REP, issuedNow);
				confirm = new Object[] { null, new PublicKey[] { old.getPublicKey(), ((X509Certificate)issuedNow.get(0)).getPublicKey() } };
				break;
			}
			case PKIBody.TYPE_REVOCATION_REQ:
				reply = revoke(req);
				break;
			case PKIBody.TYPE_GEN_MSG: {
				String kid = new String(req.getHeader().getSenderKID().getOctets(), "UTF-8");
				checkMac(req, accounts.containsKey(kid) || !kid.matches("[0-9]+") ? secretOf(kid) : secretOf(owners.get(new BigInteger(kid))));
				reply = generalRep(req);
				break;
			}
			case PKIBody.TYPE_CONFIRM: {
				Object[] expected = pending.remove(hex(req.getHeader().getRecipNonce().getOctets()));
				if (expected == null) throw new Refused(PKIFailureInfo.badRequest, "no transaction to confirm");
				if (expected[0] != null) {
					checkMac(req, (byte[])expected[0]);
				} else {
					PublicKey[] keys = (PublicKey[])expected[1];
					try {
						checkSignature(req, keys[0]);
					} catch (Refused e) {
						checkSignature(req, keys[1]);
					}
				}
				// A confirmation is answered here with a signed pkiconf of its own. In the
				// three-way exchanges of RFC 2510, the end entity's PKIConfirm is the final
				// message of the transaction and gets no answer.
				reply = new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
				break;
			}
			default:
				throw new Refused(PKIFailureInfo.badRequest, "unsupported message type " + type);
			}
			byte[] nonce = new byte[16];
			random.nextBytes(nonce);
			if (confirm != null) pending.put(hex(nonce), confirm);
			return signed(req, reply, nonce);
		} catch (Refused e) {
			return error(req, e.failInfo, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return error(req, PKIFailureInfo.badRequest, e.toString());
		}
	}

	private byte[] secretOf(String refnum) throws Exception {
		String authCode = refnum == null ? null : accounts.get(refnum);
		if (authCode == null) throw new Refused(PKIFailureInfo.badRequest, "unknown reference number " + refnum);
		return authCode.getBytes("UTF-8");
	}

	/**
	 * The password-based MAC: RFC 4210 PBM by its parameters, or without parameters (or without
	 * a protection algorithm) the older generation's DES-MAC keyed by SHA-1 twice over the salt
	 * "aaaaabbbbb" and the secret.
	 */
	private void checkMac(PKIMessage req, byte[] secret) throws Exception {
		AlgorithmIdentifier alg = req.getHeader().getProtectionAlg();
		if ((alg != null && !alg.getObjectId().equals(PBM)) || req.getProtection() == null) {
			throw new Refused(PKIFailureInfo.badMessageCheck, "password-based MAC expected");
		}
		byte[] part = protectedPart(req.getHeader(), req.getBody());
		byte[] mac;
		if (alg != null && alg.getParameters() != null) {
			PBMParameter pbm = PBMParameter.getInstance(alg.getParameters());
			// Only the one-way function picks the hash: any identifier other than SHA-1's is taken
			// as SHA-256. The mac field of the PBMParameter is never read; the HMAC comes from the
			// one-way function instead. In RFC 4210 the owf and mac fields each name their own
			// algorithm.
			String owf = pbm.getOwf().getObjectId().getId().equals("1.3.14.3.2.26") ? "SHA-1" : "SHA-256";
			byte[] key = concat(secret, pbm.getSalt().getOctets());
			for (int i = 0; i < pbm.getIterationCount().getValue().intValue(); i++) key = MessageDigest.getInstance(owf).digest(key);
			Mac hmac = Mac.getInstance(owf.equals("SHA-1") ? "HmacSHA1" : "HmacSHA256");
			hmac.init(new SecretKeySpec(key, hmac.getAlgorithm()));
			mac = hmac.doFinal(part);
		} else {
			byte[] key = concat("aaaaabbbbb".getBytes(), secret);
			for (int i = 0; i < 2; i++) key = MessageDigest.getInstance("SHA-1").digest(key);
			CBCBlockCipherMac desMac = new CBCBlockCipherMac(new DESEngine(), 64);
			desMac.init(new KeyParameter(Arrays.copyOf(key, 8)));
			desMac.update(part, 0, part.length);
			mac = new byte[desMac.getMacSize()];
			desMac.doFinal(mac, 0);
		}
		if (!MessageDigest.isEqual(mac, req.getProtection().getBytes())) {
			throw new Refused(PKIFailureInfo.badMessageCheck, "protection check failed: wrong auth code");
		}
	}

	private void checkSignature(PKIMessage req, PublicKey key) throws Exception {
		AlgorithmIdentifier alg = req.getHeader().getProtectionAlg();
		if (alg == null || req.getProtection() == null) throw new Refused(PKIFailureInfo.badMessageCheck, "signature expected");
		Signature sig = Signature.getInstance(alg.getObjectId().getId(), "BC");
		sig.initVerify(key);
		sig.update(protectedPart(req.getHeader(), req.getBody()));
		if (!sig.verify(req.getProtection().getBytes())) throw new Refused(PKIFailureInfo.badMessageCheck, "signature check failed");
	}

	/** The certificate that a kur names in its oldCertID control; it must be ours and not revoked. */
	private X509Certificate oldCertificate(CertRequest req) throws Exception {
		AttributeTypeAndValue[] controls = req.getControls() == null ? new AttributeTypeAndValue[0] : req.getControls().toAttributeTypeAndValueArray();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i].getType().equals(ID_OLD_CERT_ID)) {
				BigInteger serial = DERInteger.getInstance(ASN1Sequence.getInstance(controls[i].getValue()).getObjectAt(1)).getValue();
				X509Certificate cert = issued.get(serial);
				if (cert == null) throw new Refused(PKIFailureInfo.badCertId, "unknown certificate " + serial);
				if (revoked.contains(serial)) throw new Refused(PKIFailureInfo.badCertId, "certificate " + serial + " is revoked");
				return cert;
			}
		}
		throw new Refused(PKIFailureInfo.badRequest, "no oldCertID control");
	}

	/**
	 * Issues a certificate for each request of the message, after its proof of possession: certReqId 0
	 * the sign certificate, 1 the KM certificate.
	 *
	 * @return the certificates, then the DES key the KM certificate is encrypted under, if any
	 */
	private List<Object> certify(PKIMessage req, String refnum, String subject) throws Exception {
		CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
		List<Object> result = new ArrayList<Object>();
		byte[] desKey = null;
		for (int i = 0; i < msgs.length; i++) {
			ASN1Sequence msg = ASN1Sequence.getInstance(ASN1Object.fromByteArray(msgs[i].getDEREncoded()));
			CertRequest certReq = msgs[i].getCertReq();
			CertTemplate template = certReq.getCertTemplate();
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(template.getPublicKey().getDEREncoded()));
			checkPop(msg, pub);
			boolean km = certReq.getCertReqId().getValue().intValue() == 1;
			ASN1Encodable vid = km ? null : vid(msg);
			X509Certificate cert = certificate(subject != null ? subject : "CN=" + refnum + ",OU=Stand-in,O=Test,C=KR", pub,
					ca.getSubjectX500Principal().getName(), caKeys.getPrivate(), ca,
					km ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation, vid);
			issued.put(cert.getSerialNumber(), cert);
			owners.put(cert.getSerialNumber(), refnum);
			if (km) archive(certReq, pub, cert.getSerialNumber());
			result.add(cert);
			if (km) {
				desKey = new byte[8];
				random.nextBytes(desKey);
			}
		}
		if (desKey != null) result.add(desKey);
		return result;
	}

	/** POPOSigningKey: the signature over the DER of POPOSigningKeyInput must verify with the key. */
	private void checkPop(ASN1Sequence msg, PublicKey pub) throws Exception {
		ASN1TaggedObject pop = (ASN1TaggedObject)msg.getObjectAt(1);
		if (pop.getTagNo() != 1) throw new Refused(PKIFailureInfo.badPOP, "signature proof of possession expected");
		ASN1Sequence popo = ASN1Sequence.getInstance(pop, false);
		byte[] input = ASN1Sequence.getInstance((ASN1TaggedObject)popo.getObjectAt(0), false).getDEREncoded();
		Signature sig = Signature.getInstance(AlgorithmIdentifier.getInstance(popo.getObjectAt(1)).getObjectId().getId(), "BC");
		sig.initVerify(pub);
		sig.update(input);
		if (!sig.verify(DERBitString.getInstance(popo.getObjectAt(2)).getBytes())) throw new Refused(PKIFailureInfo.badPOP, "proof of possession failed");
	}

	/** The VID of the regInfo's EncryptedVID, decrypted with the CA key, or null. */
	private ASN1Encodable vid(ASN1Sequence msg) throws Exception {
		if (msg.size() < 3) return null;
		ASN1Sequence regInfo = ASN1Sequence.getInstance(msg.getObjectAt(2));
		for (int i = 0; i < regInfo.size(); i++) {
			AttributeTypeAndValue atv = AttributeTypeAndValue.getInstance(regInfo.getObjectAt(i));
			if (!atv.getType().equals(ID_ENCRYPTED_VID)) continue;
			ASN1Sequence encVid = ASN1Sequence.getInstance(atv.getValue());
			byte[] enc = ASN1OctetString.getInstance(encVid.getObjectAt(encVid.size() - 1)).getOctets();
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, caKeys.getPrivate());
			return (ASN1Encodable)ASN1Sequence.getInstance(ASN1Object.fromByteArray(rsa.doFinal(enc))).getObjectAt(0).getDERObject();
		}
		return null;
	}

	/** Keeps the KM private key of a pkiArchiveOptions control, checked against the public key. */
	private void archive(CertRequest certReq, PublicKey pub, BigInteger serial) throws Exception {
		AttributeTypeAndValue[] controls = certReq.getControls() == null ? new AttributeTypeAndValue[0] : certReq.getControls().toAttributeTypeAndValueArray();
		for (int i = 0; i < controls.length; i++) {
			if (!controls[i].getType().equals(ID_ARCHIVE_OPTIONS)) continue;
			ASN1Encodable encKey = ((ASN1TaggedObject)controls[i].getValue()).getObject();
			EncryptedValue value = EncryptedValue.getInstance(encKey);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, caKeys.getPrivate());
			byte[] key = rsa.doFinal(value.getEncSymmKey().getBytes());
			byte[] pkcs8 = des(false, key, value.getEncValue().getBytes());
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pkcs8));
			BigInteger modulus = DERInteger.getInstance(ASN1Sequence.getInstance(pki.getPrivateKey()).getObjectAt(1)).getValue();
			if (!modulus.equals(((RSAPublicKey)pub).getModulus())) throw new Refused(PKIFailureInfo.badRequest, "archived key does not match");
			archived.put(serial, pkcs8);
		}
	}

	private PKIBody certRep(int type, List<Object> issuedNow) throws Exception {
		CertResponse[] responses = new CertResponse[issuedNow.size() - (issuedNow.get(issuedNow.size() - 1) instanceof byte[] ? 1 : 0)];
		for (int i = 0; i < responses.length; i++) {
			// Each response's certReqId is its position in the list (0 for the sign certificate, 1
			// for the KM one), not the certReqId copied from the request. RFC 4210 matches a
			// response to its request by that id, so the two agree only when the client numbers
			// its requests 0 and 1 in that order.
			responses[i] = new CertResponse(new DERInteger(i), new PKIStatusInfo(0), certifiedKeyPair((X509Certificate)issuedNow.get(i), i == 1 ? (byte[])issuedNow.get(issuedNow.size() - 1) : null), null);
		}
		return new PKIBody(type, new CertRepMessage(caPubs(), responses));
	}

	private PKIBody recoveryRep(List<Object> issuedNow) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new PKIStatusInfo(0));
		v.add(new DERTaggedObject(true, 0, new CMPCertificate(cert((X509Certificate)issuedNow.get(0)))));
		v.add(new DERTaggedObject(true, 1, new DERSequence(caPubs())));
		if (issuedNow.size() > 2) {
			v.add(new DERTaggedObject(true, 2, new DERSequence(certifiedKeyPair((X509Certificate)issuedNow.get(1), (byte[])issuedNow.get(2)))));
		}
		return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, new DERSequence(v));
	}

	/** The certificate in clear, or with a DES key encrypted under DES-OFB to the certificate's own key. */
	private CertifiedKeyPair certifiedKeyPair(X509Certificate cert, byte[] desKey) throws Exception {
		if (desKey == null) return new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(cert(cert))));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		EncryptedValue value = new EncryptedValue(null, null, new DERBitString(rsa.doFinal(desKey)),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), null, new DERBitString(des(true, desKey, cert.getEncoded())));
		return new CertifiedKeyPair(new CertOrEncCert(value));
	}

	private PKIBody revoke(PKIMessage req) throws Exception {
		ASN1Sequence details = ASN1Sequence.getInstance(req.getBody().getContent().getDERObject());
		List<BigInteger> serials = new ArrayList<BigInteger>();
		for (int i = 0; i < details.size(); i++) {
			ASN1Sequence detail = ASN1Sequence.getInstance(details.getObjectAt(i));
			serials.add(CertTemplate.getInstance(detail.getObjectAt(0)).getSerialNumber().getValue());
			if (detail.size() > 2) checkReason(DERBitString.getInstance(detail.getObjectAt(1)), X509Extensions.getInstance(detail.getObjectAt(2)));
		}
		X509Certificate signer = issued.get(serials.get(0));
		if (signer == null) throw new Refused(PKIFailureInfo.badCertId, "unknown certificate " + serials.get(0));
		checkSignature(req, signer.getPublicKey());
		for (BigInteger serial : serials) {
			X509Certificate listed = issued.get(serial);
			if (listed != null && !listed.getSubjectX500Principal().equals(signer.getSubjectX500Principal())) {
				throw new Refused(PKIFailureInfo.badRequest, "certificate " + serial + " does not belong to the signer");
			}
		}
		ASN1EncodableVector status = new ASN1EncodableVector();
		for (BigInteger serial : serials) {
			if (!issued.containsKey(serial) || revoked.contains(serial)) {
				status.add(new PKIStatusInfo(2, new PKIFreeText(new DERUTF8String("certificate " + serial + " is unknown or already revoked"))));
			} else {
				revoked.add(serial);
				status.add(new PKIStatusInfo(0));
			}
		}
		return new PKIBody(PKIBody.TYPE_REVOCATION_REP, new DERSequence(new DERSequence(status)));
	}

	/** The CRL reason code extension must name the reason of the ReasonFlags bit. */
	private void checkReason(DERBitString flags, X509Extensions extensions) throws Exception {
		org.bouncycastle.asn1.x509.X509Extension ext = extensions.getExtension(X509Extensions.ReasonCode);
		if (ext == null) return;
		int code = org.bouncycastle.asn1.DEREnumerated.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets())).getValue().intValue();
		byte[] bits = flags.getBytes();
		int bit = 0;
		while (bit < bits.length * 8 && (bits[bit / 8] & (0x80 >> (bit % 8))) == 0) bit++;
		int[] codes = { 0, 1, 2, 3, 4, 5, 6, 9, 10 };
		if (bit >= codes.length || codes[bit] != code) throw new Refused(PKIFailureInfo.badRequest, "reason code " + code + " does not match the reason flags");
	}

	/** Answers each asked info type: the CA's protocol-encryption certificate and the algorithms. */
	private PKIBody generalRep(PKIMessage req) throws Exception {
		InfoTypeAndValue[] asked = GenMsgContent.getInstance(req.getBody().getContent()).toInfoTypeAndValueArray();
		ASN1EncodableVector rsa2048 = new ASN1EncodableVector();
		rsa2048.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERInteger(2048)));
		List<InfoTypeAndValue> answers = new ArrayList<InfoTypeAndValue>();
		for (int i = 0; i < asked.length; i++) {
			DERObjectIdentifier t = asked[i].getInfoType();
			if (t.equals(CMPObjectIdentifiers.it_caProtEncCert)) answers.add(new InfoTypeAndValue(t, new CMPCertificate(cert(ca))));
			else if (t.equals(CMPObjectIdentifiers.it_signKeyPairTypes) || t.equals(CMPObjectIdentifiers.it_encKeyPairTypes)) {
				answers.add(new InfoTypeAndValue(t, new DERSequence(rsa2048)));
			} else if (t.equals(CMPObjectIdentifiers.it_preferredSymAlg)) {
				answers.add(new InfoTypeAndValue(t, new DERSequence(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC))));
			}
		}
		return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(answers.toArray(new InfoTypeAndValue[0])));
	}

	private byte[] error(PKIMessage req, int failInfo, String text) {
		try {
			byte[] nonce = new byte[16];
			random.nextBytes(nonce);
			return signed(req, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(2, new PKIFreeText(new DERUTF8String(text)), new PKIFailureInfo(failInfo)))), nonce);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/** The reply: nonces swapped, signed with the CA key, the CA certificate in extraCerts. */
	private byte[] signed(PKIMessage req, PKIBody body, byte[] nonce) throws Exception {
		PKIHeader rh = req.getHeader();
		ASN1EncodableVector h = new ASN1EncodableVector();
		h.add(new DERInteger(2));
		h.add(new GeneralName(X509Name.getInstance(ASN1Object.fromByteArray(ca.getSubjectX500Principal().getEncoded()))));
		h.add(rh.getSender());
		h.add(new DERTaggedObject(true, 0, new DERGeneralizedTime(new Date())));
		h.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption)));
		if (rh.getTransactionID() != null) h.add(new DERTaggedObject(true, 4, rh.getTransactionID()));
		h.add(new DERTaggedObject(true, 5, new DEROctetString(nonce)));
		if (rh.getSenderNonce() != null) h.add(new DERTaggedObject(true, 6, rh.getSenderNonce()));
		h.add(new DERTaggedObject(true, 7, new PKIFreeText(new DERUTF8String("Stand-in CA"))));
		PKIHeader header = PKIHeader.getInstance(new DERSequence(h));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(caKeys.getPrivate());
		sig.update(protectedPart(header, body));
		return new PKIMessage(header, body, new DERBitString(sig.sign()), new CMPCertificate[] { new CMPCertificate(cert(ca)) }).getDEREncoded();
	}

	private CMPCertificate[] caPubs() throws Exception {
		return new CMPCertificate[] { new CMPCertificate(cert(root)), new CMPCertificate(cert(ca)) };
	}

	private X509Certificate certificate(String subject, PublicKey pub, String issuer, PrivateKey issuerKey, X509Certificate issuerCert,
			int keyUsage, ASN1Encodable vid) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(issuerCert == null || keyUsage < 0 ? BigInteger.valueOf(random.nextInt(1 << 30)) : BigInteger.valueOf(serials.incrementAndGet()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		gen.setPublicKey(pub);
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
		if (issuerCert != null) gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert));
		if (keyUsage < 0) {
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
		}
		if (vid != null) {
			ASN1EncodableVector userInfo = new ASN1EncodableVector();
			userInfo.add(new DERSequence(new ASN1Encodable[] { ID_VID, vid }));
			DERSequence identify = new DERSequence(new ASN1Encodable[] { new DERUTF8String(subject), new DERSequence(userInfo) });
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
					new DERSequence(new ASN1Encodable[] { ID_KISA_IDENTIFY_DATA, new DERTaggedObject(true, 0, identify) }))));
		}
		return gen.generate(issuerKey);
	}

	private static org.bouncycastle.asn1.x509.X509CertificateStructure cert(X509Certificate c) throws Exception {
		return org.bouncycastle.asn1.x509.X509CertificateStructure.getInstance(ASN1Object.fromByteArray(c.getEncoded()));
	}

	/** DES-OFB with PKCS#5 padding under the IV "01234567", as the CMP clients use it. */
	static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new OFBBlockCipher(new DESEngine(), 64), new PKCS7Padding());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), DES_IV));
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}

	static byte[] protectedPart(ASN1Encodable header, ASN1Encodable body) {
		return new DERSequence(new ASN1Encodable[] { header, body }).getDEREncoded();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
