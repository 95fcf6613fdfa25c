/*
 * Obtains a time-stamp token for the digest of caller-supplied content. The expected order of
 * calls is: construct with a hash algorithm name, choose a mode with setAuthType and the matching
 * setAccount, feed the content through setContent, then call getTimeStampToken. setContent stores
 * the digest in digestData, which every request uses. getTimeStampToken wraps the request
 * according to the mode, posts it through HttpTspConnection, checks the response against the
 * request, and verifies the token's signature with the certificate it carries before returning the
 * wrapper. With ANONYMOUS the request goes inside a CMS data ContentInfo. With IDPW it goes in a
 * sequence with the account and an HMAC. With CERT it is signed as CMS signed data.
 */
package com.sg.welleza.api.tsp;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SGTimeStampClient {
	/**
	 * Values for setAuthType; each one selects a case of the switch in getTimeStampToken.
	 */
	public static final int ANONYMOUS = 0;
	public static final int IDPW = 1;
	public static final int CERT = 2;
	
	private String hashAlgorithm;
	/**
	 * Stays null until setContent runs, and is sent as the message imprint of every request.
	 */
	private byte[] digestData = null;
	
	private SGMessageDigest digester;
	private String account;
	private String password;
	/**
	 * Defaults to 0, which is ANONYMOUS, when setAuthType is never called.
	 */
	private int authType;
	
	// 인증서 인증용 서명 인증서와 개인키
	private SGCertificate signCert = null;
	private SGPrivateKey signKey = null;
	
	public SGTimeStampClient(String hashAlgorithm) throws SGCryptoException{
		this.hashAlgorithm = hashAlgorithm;
		this.digester = new SGMessageDigest(this.hashAlgorithm);
	}
	
	public void setAuthType(int authType) {
		this.authType = authType;
	}
	
	/**
	 * Used only in IDPW mode, where the id is sent as is and the password serves only as the HMAC
	 * key.
	 */
	public void setAccount(String id, String password) {
		this.account = id;
		this.password = password;
	}
	
	/**
	 * Used only in CERT mode to sign the request.
	 */
	public void setAccount(SGCertificate signCert, SGPrivateKey signKey) {
		this.signCert = signCert;
		this.signKey = signKey;
	}
	
	public void setContent(byte[] data) throws IOException {
		this.setContent(data, 0, data.length);
	}
	
	public void setContent(byte[] data, int off, int len) throws IOException {
		this.setContent(new ByteArrayInputStream(data, off, len));
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and digests it; the stream is left open. An
	 * empty stream gives the digest of empty input.
	 */
	public void setContent(InputStream is) throws IOException {
		byte[] b = new byte[1024];
		int readedLen = 0;
		while( (readedLen = is.read(b)) != -1){
			this.digester.update(b, 0, readedLen);
		}
		this.digestData = this.digester.digest();
	}
	
	public SGTimeStampToken getTimeStampToken(String url) throws IOException, TSPException, SGPkcs7Exception, SGCryptoException, CertificateExpiredException, CertificateNotYetValidException, NoSuchProviderException{
		// The 10000 ms (10 second) timeout is passed to connect, where it bounds the TCP probe.
		return getTimeStampToken(url, 10000);
	}
	
	public SGTimeStampToken getTimeStampToken(String url, int timeoutMillis) throws IOException, TSPException, CertificateExpiredException, CertificateNotYetValidException, NoSuchProviderException{
		TimeStampRequestGenerator tspRequestGenerator = new TimeStampRequestGenerator();
		// Asks the server to include its certificate in the token; getIssuerCertificate needs it
		// to be there for the signature check below.
		tspRequestGenerator.setCertReq(true);
		
		
		TimeStampRequest tspRequest = null;
		byte[] finalData = null;
		ContentInfo contentInfo = null;
		
		// Each case builds a new request with a new nonce. The same tspRequest object must be
		// kept, because validate compares the response with it.
		switch(this.authType){
		case IDPW:
			// tspRequest 생성
			tspRequest = tspRequestGenerator.generate(OID.getAlgOid(this.hashAlgorithm)
					, this.digestData
					, BigInteger.valueOf(getNonce()));
			
			byte[] hmac = null;

			try {
				// The password bytes are the key and the account bytes are the message; with
				// HMAC-SHA256 the tag is 32 bytes.
				SecretKeySpec signingKey = new SecretKeySpec(password.getBytes(), "HMACSHA256");
				Mac mac = Mac.getInstance("HMACSHA256");
				mac.init(signingKey);
				mac.update(account.getBytes());
				hmac = mac.doFinal();
			} catch (NoSuchAlgorithmException e) {
				throw new TSPException("NoSuchAlgorithmException for HMACSHA256", e);
			} catch (InvalidKeyException e) {
				throw new TSPException("InvalidKeyException for HMACSHA256", e);
			}

			// Encoded as a SEQUENCE of three OCTET STRINGs in this order: account, HMAC, DER
			// request.
			ArrayList<byte[]> asn1List = new ArrayList<byte[]>();
			asn1List.add(account.getBytes());
			asn1List.add(hmac);
			asn1List.add(tspRequest.getEncoded());

			byte[] value = null;
			try {
				value = encodeKeys(asn1List);
			} catch (IOException e) {
				throw new IOException("Failed to encode data.(account, hmac, tspRequest)" , e);
			}
			
			// The content is tagged with the authenticatedData OID but carries only the plain
			// octet string of that sequence.
			contentInfo = new ContentInfo(CMSObjectIdentifiers.authenticatedData, new DEROctetString(value));
			finalData = contentInfo.getEncoded();
			break;
		case ANONYMOUS:
			// tspRequest 생성
			tspRequest = tspRequestGenerator.generate(OID.getAlgOid(this.hashAlgorithm)
					, this.digestData
					, BigInteger.valueOf(getNonce()));
			
			contentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(tspRequest.getEncoded()));
			finalData = contentInfo.getEncoded();
			break;
		case CERT:
			tspRequest = tspRequestGenerator.generate(OID.getAlgOid(this.hashAlgorithm)
					, this.digestData
					, BigInteger.valueOf(getNonce()));
			
			// Signs the DER request bytes; signCert and signKey must already be set through
			// setAccount(SGCertificate, SGPrivateKey).
			SGSignedDataGenerator encoder = new SGSignedDataGenerator();
			
			try {
				encoder.init();
				encoder.addSignerCertificate(signCert, signKey);
				encoder.update(tspRequest.getEncoded());
				finalData = encoder.getEncoded();
			} catch (SGPkcs7Exception e) {
				throw new TSPException("Failed to generate signed data.", e);
			} catch (SGCryptoException e) {
				throw new TSPException("Failed to add signer certificate.", e);
			}
			break;
		}
		
		// Uses a new connection for each call; the finally block disconnects it even when
		// connecting or sending fails.
		HttpTspConnection con = new HttpTspConnection(url);
		// send and receive data
		byte[] responseData = null;
		try {
			con.connect(timeoutMillis);
			responseData = con.sendAndReceive(finalData);
		} finally {
			con.disconnect();
		}
		
		TimeStampResponse tspResponse = new TimeStampResponse(responseData);
		// Throws TSPException if the response does not match the request, for example a different
		// nonce or message imprint.
		tspResponse.validate(tspRequest);
		TimeStampToken tspToken = tspResponse.getTimeStampToken();
		// Status 0 is granted and 1 is grantedWithMods in the time-stamp protocol; any other
		// status becomes an exception with the server's status text.
		if (tspResponse.getStatus() != 0 && tspResponse.getStatus() != 1){
			throw new TSPException(tspResponse.getStatusString());
		} else if (tspToken == null){
			throw new TSPException("Failed to get timeStampToken from TimeStampResponse");
		}
		
		// validate tsaCert
		X509Certificate issureCert = SGTimeStampToken.getIssuerCertificate(tspToken);
		// Checks the token signature with the signer certificate taken from the token itself,
		// using the "BC" provider.
		tspToken.validate(issureCert, "BC");
		
		return new SGTimeStampToken(tspToken);
	}

	/**
	 * Fills four bytes from a new Random and converts them to an int, then applies Math.abs; the
	 * result becomes the request nonce.
	 */
	int getNonce(){
		byte[] randbyte = new byte[4];
		new Random().nextBytes(randbyte);
		return Math.abs(ByteUtils.bytesToInt(randbyte));
	}
	
	/**
	 * Each element must be a byte[] and is wrapped as an OCTET STRING; the order of the list is
	 * kept in the DER SEQUENCE.
	 */
	private byte[] encodeKeys(List keys) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i=0;i<keys.size();i++) {
			v.add(new DEROctetString( (byte[]) keys.get(i)) );
		}
		return new DERSequence(v).getEncoded();
	}

	/**
	 * Reverses encodeKeys: it reads one SEQUENCE and returns the contents of its OCTET STRINGs in
	 * order.
	 */
	private List decodeKeys(byte[] encoded) throws IOException {
		ASN1InputStream is = new ASN1InputStream(encoded);
		ASN1Sequence seq = (ASN1Sequence) DERSequence.getInstance(is.readObject());
		Enumeration en = seq.getObjects();
		ArrayList keys = new ArrayList();
		while (en.hasMoreElements()) {
			keys.add( DEROctetString.getInstance( en.nextElement() ).getOctets() );
		}
		
		return keys;
	}
}
