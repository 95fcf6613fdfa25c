/*
 * Wraps a time-stamp token together with its TSTInfo and exposes the time-stamp fields. It can be
 * built from DER bytes, which are parsed as CMS signed data, or from an already parsed token.
 * getIssuerCertificate finds the signer's certificate among the certificates in the token.
 * SGTimeStampClient uses it to check the signature, and this class uses it for the TSA certificate
 * and name. verify hashes the content again with the algorithm named by the message imprint OID
 * and compares the result with the imprint; it does not check the token's signature.
 */
package com.sg.welleza.api.tsp;

import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import signgate.core.provider.oid.OID;

public class SGTimeStampToken {
	private TimeStampToken token;
	/**
	 * Cached once by the constructor; every field getter reads from it.
	 */
	private TimeStampTokenInfo tstInfo;

	public SGTimeStampToken(byte[] token) throws TSPException {
		this(parse(token));
	}

	/** BouncyCastle 1.46 makes a TimeStampToken from a CMSSignedData, not from bytes. */
	private static TimeStampToken parse(byte[] token) throws TSPException {
		try {
			return new TimeStampToken(new CMSSignedData(token));
		} catch (Exception e) {
			// Any parsing failure, including bytes that are not CMS signed data, is reported as a
			// single TSPException.
			throw new TSPException("invalid time-stamp token", e);
		}
	}

	/** The signer's certificate among the token's certificates (1.46 has no getIssuerCertificate). */
	static X509Certificate getIssuerCertificate(TimeStampToken token) {
		try {
			// Keeps only the certificates that match the token's signer identifier; if none match,
			// the method returns null.
			Collection certs = token.getCertificatesAndCRLs("Collection", "BC").getCertificates(token.getSID());
			return certs.isEmpty() ? null : (X509Certificate) certs.iterator().next();
		} catch (Exception e) {
			// Checked lookup errors are turned into an unchecked exception, so callers do not
			// declare them.
			throw new IllegalStateException(e.toString());
		}
	}
	
	public SGTimeStampToken(TimeStampToken token) {
		this.token = token;
		this.tstInfo = token.getTimeStampInfo();
	}
	
	public boolean isOrdered() { 
		return this.tstInfo.isOrdered();
	}
	
	public Date getGenTime() {
		return this.tstInfo.getGenTime();
	}
	
	/**
	 * The accuracy is split into three parts: getAccuracySeconds, geAccuracytMillis and
	 * getAccuracyMicros each return one of them.
	 */
	public int getAccuracySeconds() {
		return this.tstInfo.getGenTimeAccuracy().getSeconds();
	}
	
	public int geAccuracytMillis() {
		return this.tstInfo.getGenTimeAccuracy().getMillis();
	}
	
	public int getAccuracyMicros() {
		return this.tstInfo.getGenTimeAccuracy().getMicros();
	}
	
	public String getPolicy() { 
		return this.tstInfo.getPolicy();
	}
	
	public BigInteger getSerialNumber() { 
		return this.tstInfo.getSerialNumber();
	}
	
	public String getTsaSubjectDN() {
		// Renders the TSA GeneralName from TSTInfo as a DN string, with its RDNs in reverse order.
		return X509Name.getInstance(this.tstInfo.getTsa().getName()).toString(true, X509Name.DefaultSymbols);
	}
	
	public X509Certificate getTsaCertificate() {
		return getIssuerCertificate(this.token);
	}
	
	public String getTsaName() {
		String cn = null;
		try {
			// Prefers the "name" entry in the subjectAltName of the signer certificate; an
			// SGCertificateException or IllegalArgumentException leaves cn null so the fallback
			// below is used.
			cn = (String) new NPKICertificate(getIssuerCertificate(this.token)).getExtension().getSubjectAltName().get("name");
		} catch (SGCertificateException e) {
		} catch (IllegalArgumentException e) {
		}
		
		if (cn == null) 
			cn =  (String)X509Name.getInstance(this.tstInfo.getTsa().getName()).getValues(X509Name.CN).get(0);
		
		return cn;
	}
	
	public String getMessageImprintAlgOID() { 
		return this.tstInfo.getMessageImprintAlgOID();
	}
	
	public byte[] getMessageImprintDigest() { 
		return this.tstInfo.getMessageImprintDigest();
	}
	
	public byte[] getEncoded() throws IOException {
		return this.token.getEncoded();
	}
	
	public boolean verify(byte[] content) throws IOException, TSPException {
		return verify(new ByteArrayInputStream(content));
	}
	
	public boolean verify(byte[] content, int offset, int length) throws IOException, TSPException {
		// A negative offset is clamped to 0; the length is passed through unchanged.
		return verify(new ByteArrayInputStream(content, Math.max(offset, 0), length));
	}
	
	public boolean verify(InputStream content) throws IOException, TSPException {
		try {
			// Uses the same algorithm as the imprint, looked up from its OID, so the content is
			// hashed the way it was when the request was made.
			SGMessageDigest md = new SGMessageDigest(OID.getAlgName(this.token.getTimeStampInfo().getMessageImprintAlgOID()));
			byte[] b = new byte[1024];
			int readedLen = 0;
			while( (readedLen = content.read(b)) != -1){
				md.update(b, 0, readedLen);
			}
			byte[] digest = md.digest();
			// Returns true only on a byte-for-byte match between the new digest and the imprint
			// digest stored in the token.
			return ByteUtils.equals(digest, token.getTimeStampInfo().getMessageImprintDigest());
		} catch (SGCryptoException ex) {
			throw new TSPException("CMS Error:", ex);
		}
	}
}
