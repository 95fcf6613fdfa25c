/*
 * Reads the extensions of one X509Certificate as typed values: policies and their qualifiers, key
 * identifiers, authority information access, extended key usage and subject alternative names,
 * plus the issuer certificate and CRL location through helper classes. Each extension reader goes
 * through getExtensionObject, which parses the bytes that getExtensionBytes unwraps from the
 * extension's OCTET STRING; an absent or undecodable extension throws IllegalArgumentException.
 * The only state is the certificate reference set by the constructor, so every call parses the
 * extension again.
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

/**
 * <p>
 * 이 클래스는 NPKI 인증서에 포함된 확장 필드를 위한 객체이다.
 */

public class NPKICertificateExtension implements SGCertificateExtension
{
    /* X509 Certificate */
    protected X509Certificate x509Cert = null;

    /**
     * X509Certificate를 주면 NPKI Extension을 만들어주는 생성자
     * 
     * @param x509Cert
     *            X509Certificate
     */
    public NPKICertificateExtension(X509Certificate x509Cert)
    {
        // Only the reference is kept; every method reads extensions from this certificate.
        this.x509Cert = x509Cert;
    }

    /**
     * 발급자 인증서를 반환한다.
     * 
     * 
     * @return 발급자 인증서
     */
    public SGCertificate getIssuerCert() throws SGCertificateException
    {
        SGCertificate issuerCert = null;
        try
        {
            CertPathCollector collector = new CertPathCollector();
            // The issuer certificate is fetched by CertPathCollector and then rebuilt as an
            // NPKI-type SGCertificate from its DER bytes.
            X509Certificate x509IssuerCert = collector.downloadIssuerCert(x509Cert);
            issuerCert = SGCertificateFactory.getInstance("NPKI").generateCertificate(x509IssuerCert.getEncoded());
        }
        catch (Exception e)
        {
            Object[] exArgs = new Object[]
            { "IssuerCert" };
            throw new SGCertificateException("sg.certificate.attrGetting", exArgs, e);
        }
        return issuerCert;
    }

    /**
     * CRL DP(CRL Distribution Points)를 반홚나다.
     * 
     * 
     * @return CRL DP
     */

    public String getCrlDP()
    {
        try
        {
            // Returns the LDAP location of the CRL distribution point; the checked builder
            // exception is turned into an unchecked one.
            return new CRLDistPointUtillities(x509Cert).getLdapLocation();
        }
        catch (CertPathBuilderException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * 인증서 정책 OID를 반환한다.
     * 
     * 
     * @return String 형식의 인증서 정책 OID
     */
    public String getPolicyOid()
    {
        // First policy in certificate order; an empty sequence throws
        // ArrayIndexOutOfBoundsException.
        return getPolicyIdentifier()[0];
    }

    public String[] getPolicyIdentifier()
    {
        ASN1Sequence seq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
        String[] ids = new String[seq.size()];

        for (int i = 0; i < seq.size(); i++)
        {
            ids[i] = PolicyInformation.getInstance(seq.getObjectAt(i)).getPolicyIdentifier().getId();
        }

        return ids;
    }

    /**
     * 발급자인증서의 subjectKeyIndentifier를 반환한다.
     * 
     * 
     * @return 발급자인증서의 subjectKeyIndentifier
     */
    public byte[] getAuthorityKeyIdentifier()
    {
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier));
        // Only the key identifier field is returned; the issuer name and serial fields are not
        // exposed here.
        return aki.getKeyIdentifier();
    }

    /**
     * 인증기관 정보를 반환한다.
     * 
     * 
     * @return 인증기관 정보
     */
    public String getAuthorityInfoAccess()
    {
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(getExtensionObject(X509Extensions.AuthorityInfoAccess));

        AccessDescription[] ad = aia.getAccessDescriptions();
        // Only the first access description is used; an empty list returns null.
        if (ad.length > 0)
        {
            return ad[0].getAccessLocation().getName().toString();
        }
        return null;
    }

    /**
     * 인증서 사용용도(enhanced key usage) 항목에 있는 첫 항목을 반환한다.
     * 
     * 
     * @return 인증서 사용용도
     * @throws SGCertificateException
     */
    public String getExtKeyUsage() throws SGCertificateException
    {
        // A certificate without ExtendedKeyUsage throws IllegalArgumentException here rather than
        // returning null.
        ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(getExtensionObject(X509Extensions.ExtendedKeyUsage));

        // The usages are read in the certificate's own encoding order (getUsages() does not keep
        // it). Only the first usage OID is returned. With none, the method returns null.
        ASN1Sequence usages = (ASN1Sequence) eku.getDERObject();
        if (usages.size() > 0)
        {
            return ((DERObjectIdentifier) usages.getObjectAt(0)).getId();
        }

        return null;
    }

    /**
     * 주체대체이름의 항목을 Hashtable 형태로 반환한다.<br>
     * key 값으로는 name, email, rname, VID, hashAlgo 가 존재한다.
     * 
     * 
     * @return 주체대체이름
     */
    public Hashtable getSubjectAltName()
    {
        // Values are Strings except "VID", which holds the virtual ID as a byte array.
        Hashtable altNames = new Hashtable();

        GeneralNames SubjectAlternativeName = GeneralNames.getInstance(getExtensionObject(X509Extensions.SubjectAlternativeName));
        GeneralName[] names = SubjectAlternativeName.getNames();

        for (int i = 0; i < names.length; i++)
        {
            // Only tags 0, 1 and 4 are read; other name types are ignored, and a repeated type
            // overwrites the earlier key.
            switch (names[i].getTagNo())
            {
            case 0: // otherName
                // The otherName value is read as a type OID paired with a value.
                AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(names[i].getName());

                if (!attr.getType().equals(KISAObjectIdentifiers.id_kisa_identifyData))
                {
                    // This continue moves to the next name in the for loop, not just out of the
                    // switch.
                    continue;
                }

                ASN1TaggedObject tagged = DERTaggedObject.getInstance(attr.getValue());
                if (tagged.getTagNo() == 0)
                {
                    IdentityData id = IdentityData.getInstance(tagged.getObject());
                    // "name" is the real name from the identity data, separate from "rname", which
                    // comes from a directoryName entry.
                    altNames.put("name", id.getRealName().getString());

                    if (id.getUserInfo() != null)
                    {
                        AttributeTypeAndValue[] avs = id.getUserInfo();
                        for (int j = 0; j < avs.length; j++)
                        {
                            if (avs[j].getType().equals(KISAObjectIdentifiers.id_VID))
                            {
                                VID vid = VID.getInstance(avs[j].getValue());
                                // With several id_VID attributes, the last one's algorithm and ID
                                // remain in the table.
                                altNames.put("hashAlgo", vid.getHashAlg().getObjectId().getId());
                                altNames.put("VID", vid.getVirtualID().getOctets());
                            }
                        }
                    }
                }
                break;
            case 1: // rfc822Name
                altNames.put("email", names[i].getName().toString());
                break;
            case 4: // directoryName
                altNames.put("rname", names[i].getName().toString());
                break;
            }
        }

        return altNames;
    }

    /**
     * 인증서 정책의 DisplayText(Notice) 항목들을 String 배열로 반환한다.
     * 
     * 
     * @return 인증서 정책 Notice
     */
    public String[] getNotice()
    {
        return getQualifier(PolicyQualifierId.id_qt_unotice);
    }

    /**
     * 인증서 정책의 CPS 항목들을 String 배열로 반환한다.
     * 
     * 
     * @return 인증서 정책 CPS
     */
    public String[] getCPS()
    {
        return getQualifier(PolicyQualifierId.id_qt_cps);
    }

    /**
     * Collects the qualifiers whose ID equals oid across all policies, in certificate order.
     */
    String[] getQualifier(DERObjectIdentifier oid)
    {
        ASN1Sequence seq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));

        ArrayList array = new ArrayList();
        for (int i = 0; i < seq.size(); i++)
        {
            PolicyInformation policyInfo = PolicyInformation.getInstance(seq.getObjectAt(i));

            ASN1Sequence qualifiers = policyInfo.getPolicyQualifiers();
            // Policy qualifiers are optional, so a policy without them adds nothing.
            if (qualifiers != null)
            {
                for (int idx = 0; idx < qualifiers.size(); idx++)
                {
                    PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(ASN1Sequence.getInstance(qualifiers.getObjectAt(idx)));

                    if (pqi.getPolicyQualifierId().equals(oid))
                    {
                        // A qualifier that is not a sequence is read as an IA5String and gives one
                        // entry.
                        if (!(pqi.getQualifier() instanceof ASN1Sequence))
                        {
                            array.add(DERIA5String.getInstance(pqi.getQualifier()).getString());
                            continue;
                        }

                        ASN1Sequence qualifier = ASN1Sequence.getInstance(pqi.getQualifier());
                        // For a sequence qualifier, each element is read as a BMPString, so a
                        // sequence of two strings adds two entries.
                        for (Enumeration elements = qualifier.getObjects(); elements.hasMoreElements();)
                        {
                            array.add(DERBMPString.getInstance(elements.nextElement()).getString());
                        }
                    }
                }
            }
        }

        // No matching qualifier gives an empty array; a missing CertificatePolicies extension
        // throws instead.
        String[] notices = new String[array.size()];
        array.toArray(notices);

        return notices;
    }

    /**
     * 지정한 OID를 가진 인증서의 확장필드의 value
     * 
     * @param oid
     *            확장필드의 OID
     * @return 확장필드의 value
     */
    public byte[] getExtensionValue(String oid)
    {
        // Unlike X509Certificate.getExtensionValue, this returns the inner bytes without the OCTET
        // STRING wrapper and throws instead of returning null when the extension is absent.
        return getExtensionBytes(oid);
    }

    /**
     * subjectKeyIdentifier를 반환한다.
     * 
     * @return subjectKeyIdentifier
     */
    public byte[] getSubjectKeyIdentifier() 
    {
        SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(getExtensionObject(X509Extensions.SubjectKeyIdentifier));
        return ski.getKeyIdentifier();
    }

    private ASN1Encodable getExtensionObject(DERObjectIdentifier oid)
    {
        return getExtensionObject(oid.getId());
    }
    
    private ASN1Encodable getExtensionObject(String oid)
    {
        try
        {
            // Parses the unwrapped extension bytes as one ASN.1 object; a parse failure names the
            // OID in the exception message.
            return ASN1Object.fromByteArray(getExtensionBytes(oid));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unknown extension data(" + oid + ") in certificate: " + e.getMessage());
        }
    }

    private byte[] getExtensionBytes(DERObjectIdentifier oid)
    {
        return getExtensionBytes(oid.getId());
    }

    private byte[] getExtensionBytes(String oid)
    {
        // Null means the certificate has no extension with this OID.
        byte[] encoded = x509Cert.getExtensionValue(oid);
        if (encoded == null)
        {
            throw new IllegalArgumentException("the extension value is not existed in certificate: " + oid);
        }

        try
        {
            // Removes the DER OCTET STRING that X509Certificate keeps around the extension value.
            return DEROctetString.getInstance(ASN1Object.fromByteArray(encoded)).getOctets();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
        }
    }
}
