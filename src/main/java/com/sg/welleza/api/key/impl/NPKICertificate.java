/*
 * Wraps one X.509 certificate with its DER bytes and answers questions about it: plain fields read
 * from the X509Certificate, validity and signature checks, policy OID matching, and checking a
 * user against identity data stored in the subject alternative name. Both constructors set
 * x509Cert and encodedBytes, and every other method reads only these two fields; the extension
 * view is built on the first getExtension call and then reused. Extension values go through
 * getExtensionBytes, which unwraps the OCTET STRING around the raw value, and getExtensionObject,
 * which parses those bytes as ASN.1. A missing or unparsable extension surfaces as
 * IllegalArgumentException rather than the checked SGCertificateException used elsewhere.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertParser;
import com.ellazo.security.util.OID;
import org.bouncycastle.x509.util.StreamParsingException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.stream.PEMOutputStream;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.ByteUtils;
import com.sg.welleza.common.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import signgate.core.javax.crypto.MessageDigest;

/**
 * <p>
 * 이 클래스는 NPKI 인증서를 위한 객체이다.
 */
public class NPKICertificate implements SGCertificate
{

    /* NPKI 인증서 */
    protected X509Certificate x509Cert = null;

    /**
     * Returns the same stored reference as getX509Certificate.
     */
    public X509Certificate getX509Cert()
    {
        return x509Cert;
    }

    /**
     * DER form taken from the parsed certificate at construction; getEncoded and getDer hand out
     * this same array and toString turns it into PEM.
     */
    private byte[] encodedBytes = null;

    /* extension */
    private NPKICertificateExtension sgCertExtension = null;

    /* 의사인증서 */
    protected boolean mpki = false;

    /**
     * 바이트 배열을 주면 NPKI 인증서를 만들어 주는 생성자
     * 
     * @param encoded
     *            바이트 배열
     * @throws SGCertificateException
     */
    public NPKICertificate(byte[] encoded) throws SGCertificateException
    {
        // engineInit binds the stream and engineRead then returns the first certificate it parses,
        // so engineInit must run first.
        X509CertParser parser = new X509CertParser();
        try
        {
            parser.engineInit(new ByteArrayInputStream(encoded));
            x509Cert = (X509Certificate) parser.engineRead();
            // Re-encoded from the parsed object, so this holds the certificate's DER form rather
            // than the input bytes as given.
            encodedBytes = x509Cert.getEncoded();
        }
        catch (StreamParsingException e)
        {
            throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
        }
        catch (CertificateEncodingException e)
        {
            // Both parse and encode failures map to the same message key, so callers cannot tell
            // them apart by key.
            throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
        }
    }

    /**
     * X509Certificate를 주면 NPKI 인증서를 만들어 주는 생성자
     * 
     * @param x509Cert
     *            X509Certificate객체
     * @throws SGCertificateException
     */
    public NPKICertificate(X509Certificate x509Cert) throws SGCertificateException
    {
        this.x509Cert = x509Cert;

        try
        {
            // A certificate that cannot be re-encoded is rejected here, so a built instance always
            // has encodedBytes set.
            encodedBytes = x509Cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
        }
    }

    /**
     * 인증서의 종류를 반환한다. <br>
     * NPKI 인증서 타입은 NPKI로 정의되어 있다.
     * 
     * @return 인증서의 종류
     */
    public String getType()
    {
        return "NPKI";
    }

    /**
     * 인증서의 버전을 반환한다.
     * 
     * 
     * @return 인증서의 버전
     */
    public int getVersion()
    {
        return x509Cert.getVersion();
    }

    /**
     * 주체DN을 반홚나다.
     * 
     * 
     * @return 주체DN
     */
    public String getSubjectDN()
    {
        // X500Principal.getName() with no argument gives the RFC 2253 string form; getIssuerDN
        // uses the same form.
        return x509Cert.getSubjectX500Principal().getName();
    }

    /**
     * 발급자DN을 반환한다.
     * 
     * 
     * @return 발급자DN
     */
    public String getIssuerDN()
    {
        return x509Cert.getIssuerX500Principal().getName();
    }

    /**
     * 시리얼번호를 반환한다.
     * 
     * 
     * @return 시리얼번호
     */
    public String getSerialNumber()
    {
        // BigInteger.toString gives the serial in decimal, not hex.
        return (x509Cert.getSerialNumber()).toString();
    }

    /**
     * 유효기간의 시작일시를 반환한다.
     * 
     * 
     * @return 유효기간의 시작일시
     */
    public String getStartDate()
    {
        return TimeUtil.getTime(x509Cert.getNotBefore());
    }

    /**
     * 유효기간의 종료일시를 반환한다.
     * 
     * 
     * @return 유효기간의 종료일시
     */
    public String getEndDate()
    {
        return TimeUtil.getTime(x509Cert.getNotAfter());
    }

    /**
     * 키사용 용도를 boolean배열로 반환한다.<br>
     * digitalSignature (0)<br>
     * nonRepudiation (1)<br>
     * keyEncipherment (2)<br>
     * dataEncipherment (3)<br>
     * keyAgreement (4)<br>
     * keyCertSign (5)<br>
     * cRLSign (6)<br>
     * encipherOnly (7)<br>
     * decipherOnly (8)<br>
     * 
     * 
     * @return 키사용 용도
     */
    public boolean[] getKeyUsage()
    {
        // X509Certificate returns null when the certificate has no KeyUsage extension; otherwise
        // the indexes follow the list above.
        return x509Cert.getKeyUsage();
    }

    /**
     * 인증서 encoded 값을 반환한다.
     * 
     * 
     * @return 인증서 encoded 값
     */
    public byte[] getEncoded()
    {
        return encodedBytes;
    }

    /**
     * 서명 알고리즘을 반환한다.
     * 
     * 
     * @return 서명 알고리즘
     */
    public String getSigAlgName()

    {
        return x509Cert.getSigAlgName();
    }

    /**
     * X509Certificate 객체를 반환한다.
     * 
     * 
     * @return X509Certificate 객체
     */
    public X509Certificate getX509Certificate()
    {
        return x509Cert;
    }

    /**
     * 공개키의 종류를 반환한다.
     * 
     * 
     * @return 공개키의 종류
     */
    public String getKeyAlgorithm()
    {
        return this.getPublicKey().getAlgorithm();
    }

    /**
     * SGCertExtension 객체를 반환한다.
     * 
     * 
     * @return SGCertExtension 객체
     */
    public SGCertificateExtension getExtension()
    {
        // Built on the first call and cached, so later calls return the same extension object.
        if (sgCertExtension == null)
        {
            sgCertExtension = new NPKICertificateExtension(this.x509Cert);
        }
        return sgCertExtension;
    }

    /**
     * 인증서를 String 형식으로 반환한다.
     * 
     * 
     * @return String 형식의 인증서
     */

    public String toString()
    {
        return generatePEM(this.encodedBytes);
    }

    /**
     * 공개키를 반환한다.
     * 
     * 
     * @return 공개키
     */
    public PublicKey getPublicKey()
    {
        return x509Cert.getPublicKey();
    }

    /**
     * 인증서 유효성을 확인한다.
     * 
     * 
     * @return 유호기간 내면 true, 아니면 false(기간이 만료되었거나 기간 전이면)
     */
    public boolean checkValidity()
    {
        try
        {
            // Checks against the current time; both expiry and not-yet-valid become false, while
            // any other outcome returns true.
            x509Cert.checkValidity();
        }
        catch (CertificateExpiredException cee)
        {
            return false;
        }
        catch (CertificateNotYetValidException cnyve)
        {
            return false;
        }
        return true;
    }

    /**
     * 서명을 검증한다.
     * 
     * @param pubkey
     *            발급자의 공개키
     * @return 발급자의 서명을 가진 인증서는 true
     * @throws SGCertificateException
     *             검증에 실패한 경우
     */
    public boolean verify(PublicKey pubkey) throws SGCertificateException
    {
      // Each checked failure below uses this one key, with the exception's simple name as the
      // message argument; the method therefore either returns true or throws, never false.
      String EX_MSG_KEY = "sg.certificate.verifyFail";
        try
        {
            x509Cert.verify(pubkey);
            return true;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Object[] exArgs = new Object[]
            { "NoSuchAlgorithmException" };
            throw new SGCertificateException(EX_MSG_KEY, exArgs, nsae);
        }
        catch (InvalidKeyException ivke)
        {
            Object[] exArgs = new Object[]
            { "InvalidKeyException" };
            throw new SGCertificateException(EX_MSG_KEY, exArgs, ivke);
        }
        catch (NoSuchProviderException nspe)
        {
            Object[] exArgs = new Object[]
            { "NoSuchProviderException" };
            throw new SGCertificateException(EX_MSG_KEY, exArgs, nspe);
        }
        catch (SignatureException se)
        {
            Object[] exArgs = new Object[]
            { "SignatureException" };
            throw new SGCertificateException(EX_MSG_KEY, exArgs, se);
        }
        catch (CertificateException ce)
        {
            Object[] exArgs = new Object[]
            { "CertificateException" };
            throw new SGCertificateException(EX_MSG_KEY, exArgs, ce);
        }
    }

    /**
     * VID로 Base64 encoded random 값에 대해 서버 사용자를 인증한다.
     * 
     * @param idn
     *            사용자 주민등록번호
     * @param random
     *            Base64 encoded 난수값
     * @throws SGCertificateException
     * @see com.sg.welleza.api.key.SGCertificate#validateUser(java.lang.String,
     *      java.lang.String)
     */
    public void validateUser(String idn, String random) throws SGCertificateException
    {
        byte[] randomBytes = null;
        try {
            // Any decoding failure, whatever its type, is reported as invalidBase64 with the
            // exception class name as argument.
            randomBytes = Base64.decode(random);
        } catch (Exception e) {
            Object[] exArgs = new Object[]{e.getClass().getSimpleName()};
            throw new SGCertificateException("sg.common.invalidBase64", exArgs, e);
        }
        // Passing null for rname skips the real-name comparison in the three-argument overload.
        validateUser(idn, randomBytes, null);
    }

    /**
     * VID에 대해 인증서 사용자를 검증한다.
     * 
     * @param idn
     *            사용자 주민등록번호
     * @param rand
     *            난수값
     * @param rname
     *            실명
     * @throws SGCertificateException
     * @see com.sg.welleza.api.key.SGCertificate#validateUser(java.lang.String,
     *      byte[], java.lang.String)
     */
    public void validateUser(String idn, byte[] rand, String rname) throws SGCertificateException 
    {
        // A null random is rejected before the certificate is read.
        if (rand == null)
        {
            throw new SGCertificateException("sg.certificate.invalidRandom");
        }
        IdentityData idenData = null;
        List names = null;
        try
        {
            // Copied into an ArrayList for indexed access; each entry is a list of [Integer tag,
            // value].
            names = new ArrayList(X509ExtensionUtil
                    .getSubjectAlternativeNames(x509Cert));
        }
        catch (CertificateParsingException e)
        {
            throw new SGCertificateException(e);
        }

        for (int i = 0; i < names.size(); i++)
        {
            List entry = (List) names.get(i);

            // Tag 0 is otherName, whose value here is a sequence of a type OID followed by a
            // tagged value.
            if (((Integer) entry.get(0)).intValue() == 0)
            {
                ASN1Sequence seq = (ASN1Sequence) entry.get(1);

                // Only otherName entries whose type OID is id_kisa_identifyData are examined;
                // others are skipped.
                if (!DERObjectIdentifier.getInstance(seq.getObjectAt(0)).equals(
                        KISAObjectIdentifiers.id_kisa_identifyData))
                {
                    continue;
                }

                ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq
                        .getObjectAt(1));
                // Only context tag 0 is decoded; if several matching entries exist, the last one
                // wins.
                if (tagged.getTagNo() == 0)
                {
                    idenData = IdentityData.getInstance(tagged.getObject());
                }
            }
        }

        if (idenData == null)
        {
            throw new SGCertificateException("sg.certificate.noVid");
        }

        // The name check runs only for a non-empty rname and is an exact, case-sensitive
        // comparison with the certificate's real name.
        if (rname != null && !rname.isEmpty())
            if (!rname.equals(idenData.getRealName().getString()))
                throw new SGCertificateException("sg.certificate.invalidName");

        AttributeTypeAndValue[] attributes = idenData.getUserInfo();
        if (attributes == null)
        {
            throw new SGCertificateException("sg.certificate.noVid");
        }
        VID vid = null;
        // If userInfo holds more than one id_VID attribute, the last one is used.
        for (int i = 0; i < attributes.length; i++)
        {
            if (attributes[i].getType().equals(KISAObjectIdentifiers.id_VID))
            {
                vid = VID.getInstance(attributes[i].getValue());
            }
        }
        if (vid == null)
        {
            throw new SGCertificateException("sg.certificate.noVid");
        }

        // The hash input is the DER of a HashContent built from idn as a PrintableString and the
        // random bytes as a BIT STRING.
        HashContent content = new HashContent(new DERPrintableString(idn),
                new DERBitString(rand));

        byte[] source = content.getDEREncoded();

        byte[] hashedVid = null;

        try {
            // The digest algorithm comes from the VID's own hashAlg OID, resolved to a name by
            // OID.getAlgName, and is requested from a fixed named provider.
            MessageDigest md = MessageDigest.getInstance(OID.getAlgName(vid.getHashAlg().getObjectId().getId()), "SignGATE_advance");
            md.update(source);
            byte[] hashed = md.digest();
            md.reset();

            // Hashing twice gives hashedVid = H(H(DER(HashContent))); reset clears the state
            // between the two passes.
            md.update(hashed);
            hashedVid = md.digest();
            } catch (NoSuchAlgorithmException e) {
                // The error reports the algorithm name that could not be found.
                Object[] exArgs = new Object[]{OID.getAlgName(vid.getHashAlg().getObjectId().getId())};
                throw new SGCertificateException("sg.certificate.invalidHashAlg", exArgs, e);
            } catch (NoSuchProviderException e) {
                throw new SGCertificateException("sg.common.noSuchProvider", e);
            }

        // A match returns normally; every failure in this method is reported by an exception,
        // never by a return value.
        if (!ByteUtils.equals(hashedVid, vid.getVirtualID().getOctets())) {
            throw new SGCertificateException("sg.certificate.failVerifyHash");
        }
    }

    /**
     * 인증서 정책 OID를 반환한다.
     * 
     * 
     * @return 인증서 정책 OID
     */
    public String getPolicyOid()
    {
        // Returns the first policy in certificate order; an empty policy sequence throws
        // ArrayIndexOutOfBoundsException and a missing extension throws IllegalArgumentException.
        return getPolicyIdentifier()[0];
    }

    public String[] getPolicyIdentifier()
    {
        // Policy IDs are collected in the order they appear in the CertificatePolicies extension.
        ASN1Sequence seq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
        String[] ids = new String[seq.size()];

        for (int i = 0; i < seq.size(); i++)
        {
            ids[i] = PolicyInformation.getInstance(seq.getObjectAt(i)).getPolicyIdentifier().getId();
        }

        return ids;
    }

    /**
     * 사용자가 지정한 인증서 정책 OID에 대해 인증서가 가진 것과 비교하여 검증한다.
     * 
     * @param oid
     *            인증서 정책 OID
     * @return 일치하면 true, 아니면 false
     */
    public boolean validatePolicy(String oid) throws SGCertificateException
    {
        // True when any of the certificate's policies equals oid exactly; a null oid gives false.
        String[] ids = getPolicyIdentifier();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(oid)) {
                return true;
            }
        }

        return false;
    }

    public boolean validatePolicy(String[] oid) throws SGCertificateException
    {
        // Unlike the single-string overload, only the certificate's first policy is compared,
        // against each given OID in turn; an empty array gives false.
        String thisCertPolicyOid = getPolicyOid();
        for (int i = 0; i < oid.length; i++)
        {
            if (thisCertPolicyOid.equals(oid[i]))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isRFC3280Cert()
    {
        // A missing AuthorityKeyIdentifier extension throws IllegalArgumentException from
        // getExtensionBytes.
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier));
        // Returns true only when both authorityCertIssuer and authorityCertSerialNumber are
        // present; an identifier with only a key ID gives false.
        if (aki.getAuthorityCertIssuer() == null || aki.getAuthorityCertSerialNumber() == null)
        {
            return false;
        }

        return true;
    }

    /**
     * 주어진 byte array 를 PEM 형식으로 변환한다.
     */
    private String generatePEM(byte[] certBytes)
    {
        final String BEGIN = "-----BEGIN CERTIFICATE-----";
        final String END   = "-----END CERTIFICATE-----";

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // PEMOutputStream writes the BEGIN and END lines around the encoded certificate.
        PEMOutputStream out = new PEMOutputStream(bout, BEGIN, END);
        try
        {
            out.write(certBytes);
            // Flushing before reading bout makes sure all buffered output has reached the byte
            // array.
            out.flush();
        }
        catch (IOException e)
        {
            // The target is an in-memory stream, so the checked IOException is turned into an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }

        return bout.toString();
    }

    /**
     * Returns the same array as getEncoded.
     */
    public byte[] getDer()
    {
        return this.encodedBytes;
    }

    /**
     * Locates identity data by the same subject-alternative-name search as validateUser, but
     * failures carry literal messages instead of message keys.
     */
    public byte[] getCertVID() throws SGCertificateException, IOException
    {
        IdentityData idenData = null;
        List names = null;
        try
        {
            names = new ArrayList(X509ExtensionUtil
                    .getSubjectAlternativeNames(x509Cert));
        }
        catch (CertificateParsingException e)
        {
            throw new SGCertificateException(e);
        }

        for (int i = 0; i < names.size(); i++)
        {
            List entry = (List) names.get(i);

            if (((Integer) entry.get(0)).intValue() == 0)
            {
                ASN1Sequence seq = (ASN1Sequence) entry.get(1);

                if (!DERObjectIdentifier.getInstance(seq.getObjectAt(0)).equals(
                        KISAObjectIdentifiers.id_kisa_identifyData))
                {
                    continue;
                }

                ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq
                        .getObjectAt(1));
                if (tagged.getTagNo() == 0)
                {
                    idenData = IdentityData.getInstance(tagged.getObject());
                }
            }
        }

        if (idenData == null)
        {
            throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
        }

        AttributeTypeAndValue[] attributes = idenData.getUserInfo();
        if (attributes == null)
        {
            throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
        }
        VID vid = null;
        for (int i = 0; i < attributes.length; i++)
        {
            if (attributes[i].getType().equals(KISAObjectIdentifiers.id_VID))
            {
                vid =  VID.getInstance(attributes[i].getValue());
            }
        }
        if (vid != null) {
            // Returns the DER encoding of the whole VID structure, including its hash algorithm,
            // not only the virtual ID octets; getEncoded is what can throw IOException.
            return vid.getEncoded();
        }

        // Identity data without an id_VID attribute gives null here rather than an exception.
        return null;
    }

    private ASN1Encodable getExtensionObject(DERObjectIdentifier oid)
    {
        try
        {
            // Parses the inner extension bytes as a single ASN.1 object.
            return ASN1Object.fromByteArray(getExtensionBytes(oid.getId()));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unknown extension data(" + oid.getId() + ") in certificate: " + e.getMessage());
        }
    }

    private byte[] getExtensionBytes(DERObjectIdentifier oid)
    {
        // Delegates using the OID's dotted-string form.
        return getExtensionBytes(oid.getId());
    }

    private byte[] getExtensionBytes(String oid)
    {
        // X509Certificate returns the extnValue still wrapped in its DER OCTET STRING, or null
        // when the extension is absent.
        byte[] encoded = x509Cert.getExtensionValue(oid);
        if (encoded == null)
        {
            throw new IllegalArgumentException("the extension value is not existed in certificate: " + oid);
        }

        try
        {
            // Strips the OCTET STRING wrapper so callers get the extension's own encoding.
            return DEROctetString.getInstance(ASN1Object.fromByteArray(encoded)).getOctets();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
        }
    }

}
