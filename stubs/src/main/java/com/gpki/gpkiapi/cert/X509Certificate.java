/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.cert;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * An X.509 certificate read through the JDK.
 */
public class X509Certificate
{
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
		"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private final java.security.cert.X509Certificate cert;

	public X509Certificate(byte[] der) throws GpkiApiException
	{
		try {
			cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		}
		catch (Exception e) {
			throw new GpkiApiException("invalid certificate: " + e);
		}
	}

	public String getSubjectDN() throws GpkiApiException
	{
		return cert.getSubjectX500Principal().getName();
	}

	public String getIssuerDN() throws GpkiApiException
	{
		return cert.getIssuerX500Principal().getName();
	}

	public BigInteger getSerialNumber() throws GpkiApiException
	{
		return cert.getSerialNumber();
	}

	public Date getNotBefore() throws GpkiApiException
	{
		return cert.getNotBefore();
	}

	public Date getNotAfter() throws GpkiApiException
	{
		return cert.getNotAfter();
	}

	/**
	 * @return the key usage names, comma-separated ("" without the extension)
	 */
	public String getKeyUsage() throws GpkiApiException
	{
		boolean[] bits = cert.getKeyUsage();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; bits != null && i < bits.length && i < KEY_USAGES.length; i++) {
			if (bits[i]) sb.append(sb.length() > 0 ? "," : "").append(KEY_USAGES[i]);
		}
		return sb.toString();
	}

	public PublicKey getSubjectPublicKeyInfo() throws GpkiApiException
	{
		return new PublicKey(cert.getPublicKey().getEncoded());
	}

	/**
	 * @return the first certificate policy OID
	 */
	public String getCertPolicy() throws GpkiApiException
	{
		try {
			byte[] ext = cert.getExtensionValue("2.5.29.32");
			if (ext == null) throw new GpkiApiException("no certificate policies");
			ASN1Sequence seq = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(ext));
			return PolicyInformation.getInstance(seq.getObjectAt(0)).getPolicyIdentifier().getId();
		}
		catch (GpkiApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new GpkiApiException("invalid certificate policies: " + e);
		}
	}

	/**
	 * Checks the KISA VID in the subject alternative name: the hash, applied twice, of
	 * SEQUENCE { idn PrintableString, random BIT STRING } must equal the stored virtual ID.
	 */
	public void verifyVID(String idn, byte[] random) throws GpkiApiException
	{
		try {
			// the extension's own DER: the JDK hands otherName back re-wrapped
			byte[] ext = cert.getExtensionValue("2.5.29.17");
			GeneralName[] names = ext == null ? new GeneralName[0] : GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getNames();
			for (int i = 0; i < names.length; i++) {
				if (names[i].getTagNo() != GeneralName.otherName) continue;
				ASN1Sequence other = ASN1Sequence.getInstance(names[i].getName());
				if (!DERObjectIdentifier.getInstance(other.getObjectAt(0)).getId().equals("1.2.410.200004.10.1.1")) continue;
				ASN1Sequence identify = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(other.getObjectAt(1)).getObject());
				ASN1Sequence userInfo = ASN1Sequence.getInstance(ASN1Sequence.getInstance(identify.getObjectAt(1)).getObjectAt(0));
				ASN1Sequence vid = ASN1Sequence.getInstance(userInfo.getObjectAt(1));
				String hashOid = AlgorithmIdentifier.getInstance(vid.getObjectAt(0)).getObjectId().getId();
				MessageDigest md = MessageDigest.getInstance(hashOid.equals("1.3.14.3.2.26") ? "SHA-1" : "SHA-256");
				byte[] source = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
					new DERPrintableString(idn), new DERBitString(random) }).getDEREncoded();
				byte[] hashed = md.digest(md.digest(source));
				if (Arrays.equals(hashed, DEROctetString.getInstance(vid.getObjectAt(1)).getOctets())) return;
				throw new GpkiApiException("VID does not match");
			}
		}
		catch (GpkiApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new GpkiApiException("invalid VID: " + e);
		}
		throw new GpkiApiException("no VID in the certificate");
	}
}
