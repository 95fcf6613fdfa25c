/*
 * Reads X.509 extensions from the wrapped certificate and turns them into plain Java values:
 * policy OIDs and qualifier strings, key identifiers, the first access location and key purpose,
 * and subject alternative names including KISA identity data. Each extension reader goes through
 * getExtensionObject, which calls getExtensionBytes to fetch the raw value, strip its OCTET STRING
 * wrapper and parse the inner bytes as ASN.1. A missing or unparsable extension surfaces as
 * IllegalArgumentException, so callers must expect it for optional extensions. getIssuerCert works
 * apart from this path: it downloads the issuer certificate and rebuilds it through the
 * certificate factory.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.ellazo.security.certpath.CRLDistPointUtillities;
import com.ellazo.security.certpath.CertPathCollector;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class GPKICertificateExtension implements SGCertificateExtension {

	/**
	 * Set by the constructor and read by every extension reader through getExtensionBytes, which
	 * dereferences it directly.
	 */
	protected X509Certificate x509Cert = null;
	
	public GPKICertificateExtension(X509Certificate x509Cert) {
		this.x509Cert = x509Cert;
	}
	
	public SGCertificate getIssuerCert() throws SGCertificateException 
	{
		SGCertificate issuerCert = null;
		
		try {
			CertPathCollector collector = new CertPathCollector();
			// The downloaded issuer certificate is re-encoded and parsed by the factory registered
			// as "NPKI"; any failure, including a download error, is wrapped in
			// SGCertificateException tagged with the attribute name "IssuerCert".
			issuerCert = SGCertificateFactory.getInstance("NPKI").generateCertificate(collector.downloadIssuerCert(x509Cert).getEncoded());
		} catch(Exception e) {
			Object[] exArgs = new Object[] {"IssuerCert"};
			throw new SGCertificateException("sg.certificate.attrGetting", exArgs, e);
		}
		
		return issuerCert;
	}

	public String getCrlDP() {
		try {
			CRLDistPointUtillities crlDpUtil = new CRLDistPointUtillities(x509Cert); 
			return crlDpUtil.getLdapLocation();
		}
		catch (CertPathBuilderException e) {
			// Only the message of the path-builder failure is kept; the original exception is not
			// attached as cause.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public String getPolicyOid() 
	{
	    // Takes the first policy in encoding order; an empty policies sequence makes the index
	    // throw ArrayIndexOutOfBoundsException.
	    return getPolicyIdentifier()[0];
	}
	
	public String[] getPolicyIdentifier() 
	{
		ASN1Sequence seq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
		// One slot per PolicyInformation in certificate order, e.g. two policies give a
		// two-element array of dotted OIDs; qualifiers are ignored here and read by getQualifier.
		String[] ids = new String[seq.size()];
		
		for(int i=0; i<seq.size(); i++) {
		    PolicyInformation pi = PolicyInformation.getInstance(seq.getObjectAt(i));
		    ids[i] = pi.getPolicyIdentifier().getId();
		}

		return ids;
	}

	public byte[] getAuthorityKeyIdentifier() 
	{
		return AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier)).getKeyIdentifier();
	}
	
	public String getAuthorityInfoAccess() {
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(getExtensionObject(X509Extensions.AuthorityInfoAccess));
		AccessDescription[] ad = aia.getAccessDescriptions();
		if(ad.length > 0) {
			// Only the first access description is used, whatever its access method, and its
			// GeneralName value is rendered with toString.
			return ad[0].getAccessLocation().getName().toString();
		}
		return null;
	}
	
	public String getExtKeyUsage() throws SGCertificateException {
		ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(getExtensionObject(X509Extensions.ExtendedKeyUsage));
		// Only the first key purpose, in the certificate's own encoding order, is used; the result
		// is null when none are listed.
		ASN1Sequence usages = (ASN1Sequence) eku.getDERObject();
		if(usages.size() > 0) {
			return ((DERObjectIdentifier)usages.getObjectAt(0)).getId();
		}
		return null;
	}

	public Hashtable getSubjectAltName() 
	{
		GeneralName[] names;
		// Keys depend on which GeneralName tags appear: "name", "hashAlgo" and "VID" from
		// otherName, "email" from rfc822Name, "rname" from directoryName; since Hashtable.put
		// replaces, a later name with the same tag overwrites an earlier one, e.g. two rfc822Names
		// leave only the second address.
		Hashtable altNames = new Hashtable();

		names = GeneralNames.getInstance(getExtensionObject(X509Extensions.SubjectAlternativeName)).getNames();
		for (int i=0; i<names.length; i++)
		{
			switch (names[i].getTagNo())
			{
				case 0:
				    AttributeTypeAndValue attribute = AttributeTypeAndValue.getInstance(names[i].getName());
				    
				    if(attribute.getType().equals(KISAObjectIdentifiers.id_kisa_identifyData)) {
				        ASN1TaggedObject tagged = DERTaggedObject.getInstance(attribute.getValue());
				        // Identity data is read only when the value is tagged [0]; any other tag
				        // number is skipped without error.
				        if(tagged.getTagNo() == 0) {
				            IdentityData id = IdentityData.getInstance(tagged.getObject());
				            altNames.put("name", id.getRealName().getString());
				            
				            if(id.getUserInfo() != null) {
				                AttributeTypeAndValue[] avs = id.getUserInfo();
				                for (int j = 0; j < avs.length; j++) {
				                    if(avs[j].getType().equals(KISAObjectIdentifiers.id_VID)) {
				                        VID vid = VID.getInstance(avs[j].getValue());
				                        // "hashAlgo" holds the VID hash algorithm OID as a String,
				                        // while "VID" holds the virtual ID as raw bytes, so
				                        // callers must cast that entry to byte[].
				                        altNames.put("hashAlgo", vid.getHashAlg().getObjectId().getId());
				                        altNames.put("VID", vid.getVirtualID().getOctets());
				                    }
				                }
				            }
				        }
				    }
					
					break;
				case 1:
					altNames.put("email", names[i].getName().toString());
					break;
				case 4:
					altNames.put("rname", names[i].getName().toString());
					break;
				default: 
					break;
			}//end - switch (names[i].getTagNo ())
		}
		
		return altNames;
	}

	public String[] getNotice() 
	{
		return getQualifier(PolicyQualifierId.id_qt_unotice);
	}

	public String[] getCPS() 
	{
	    return getQualifier(PolicyQualifierId.id_qt_cps);
	}

	String[] getQualifier(DERObjectIdentifier oid) 
	{
		// Matching qualifiers are gathered across all policies in certificate order; when nothing
		// matches, a zero-length array is returned rather than null.
		ASN1Sequence seq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
		
		ArrayList array = new ArrayList();
		for(int i=0; i<seq.size(); i++) {
			PolicyInformation pi = PolicyInformation.getInstance(seq.getObjectAt(i));
			ASN1Sequence qualifiers = pi.getPolicyQualifiers();
			if(qualifiers != null) {
				for(int idx=0; idx<qualifiers.size(); idx++) {
					PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(ASN1Sequence.getInstance(qualifiers.getObjectAt(idx)));
					
					if(pqi.getPolicyQualifierId().equals(oid)) {
						// A sequence-shaped qualifier has each element read as a BMPString; any
						// other qualifier, such as a CPS URI, is read as an IA5String.
						if(pqi.getQualifier() instanceof ASN1Sequence) {
							ASN1Sequence q = ASN1Sequence.getInstance(pqi.getQualifier()); 
							Enumeration en = q.getObjects();  
							while(en.hasMoreElements()) {
							    array.add(DERBMPString.getInstance(en.nextElement()).getString());
							}
						} else {
						    array.add(DERIA5String.getInstance(pqi.getQualifier()).getString());
						}
					}
				}
			}
		}
		
		String[] notices = new String[array.size()];
		array.toArray(notices);
		return notices;
	}

	public byte[] getExtensionValue(String oid)
	{
		// Unlike X509Certificate.getExtensionValue, the bytes returned here have the outer OCTET
		// STRING removed, and a missing extension throws instead of returning null.
		return getExtensionBytes(oid);
	}

	public byte[] getSubjectKeyIdentifier()
	{
		SubjectKeyIdentifier ski;
		
		ski = SubjectKeyIdentifier.getInstance(getExtensionObject(X509Extensions.SubjectKeyIdentifier));
		
		return ski.getKeyIdentifier();
	}

	ASN1Encodable getExtensionObject(DERObjectIdentifier oid)
	{
		return getExtensionObject(oid.getId());
	}
	
	ASN1Encodable getExtensionObject(String oid)
	{
		ASN1Encodable result = null;
		
		try {
			result = ASN1Object.fromByteArray(getExtensionBytes(oid));
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data(" + oid + ") in certificate: " + e.getMessage());
		}
		
		return result;
	}
	
	byte[] getExtensionBytes(DERObjectIdentifier oid)
	{
		return getExtensionBytes(oid.getId());
	}
	
	byte[] getExtensionBytes(String oid)
	{
		byte[] result = null;
		
		// The JDK returns the extension value still wrapped in a DER OCTET STRING, or null when
		// the certificate lacks it; the step below unwraps it.
		byte[] encoded = x509Cert.getExtensionValue(oid);
		
		// check null pointer return error
		if(encoded == null)
		    throw new IllegalArgumentException(
		            "the extension value is not existed in certificate: " + oid);
		
		try {
		    result = DEROctetString.getInstance(ASN1Object.fromByteArray(encoded)).getOctets();
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
		}
		
		return result;
	}

}
