package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class SignedDataCommon  extends SGPKCS7Data {

    private static Logger log = LoggerFactory.getInstance().getLogger(SignedDataCommon.class);


    /**
     * These signer certificates are used when the message's certificate set has no match. They are
     * null unless set.
     */
    protected SGCertificate[] customSignerCerts = null;
    /**
     * Byte 배열중 일부를 복사한다.
     * @param input 복사할 원본 byte 배열
     * @param iStartIdx 복사를 시작할 인덱스
     * @param iSize 복사할 바이트 수 
     * @return 복사된 배열
     */
    public byte[] copyBytes(byte[] input, int iStartIdx, int iSize) {

        // The range must lie inside input, or arraycopy throws. For example, input of length 10
        // with start 2 and size 3 returns bytes 2, 3 and 4.
        byte[] encodedTSTByte = new byte[iSize];
        System.arraycopy(input, iStartIdx, encodedTSTByte, 0, iSize);
        return encodedTSTByte;
    }    

    /**
     * 해쉬값을 계산한다.
     * @param digestMap Digest 알고리즘(리턴 값의 key)과 그에 해당하는 SGMessageDigest를 Map으로 전달한다.
     * @return Digest 알고리즘(Map의 key)과 그에 해당하는 해쉬값을 Map으로 리턴한다.
     */
    protected Map getDigestValues(Map digestMap) {
        // The result has the same keys as digestMap, each mapped to the final hash of its
        // digester. An empty map gives an empty result.
        Map map = new HashMap();
        Iterator i = digestMap.keySet().iterator();
        String alg;
        while (i.hasNext()) {
            alg = (String)i.next();
            SGMessageDigest digester = (SGMessageDigest)digestMap.get(alg);
            map.put(alg, digester.digest());
        }
        return map;
    }
    
    /**
     * DER인코딩된 바이트 배열에서 주어진 IssuerAndSerialNumber에 매칭되는 인증서를 가져온다.
     * @param certs 인증서 목록
     * @param ian IssuerAndSerialNumber
     * @return 
     * @throws SGPkcs7Exception 관련 에러가 발생할 경우
     */
    protected SGCertificate getCertificate(ASN1Set certs, IssuerAndSerialNumber ian) throws SGPkcs7Exception {

        Enumeration en = certs.getObjects();
        SGCertificate cert = null;
        try {
            while (en.hasMoreElements()) {

                cert = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)en.nextElement()).getDEREncoded());
                // Matching here uses IssuerAndSerialNumber equality, not the upper-cased DN
                // comparison of findCertificate. The first match is returned, and null when none
                // matches.
                if(ian.equals(new IssuerAndSerialNumber((X509Name)cert.getX509Certificate().getIssuerDN(),
                        cert.getX509Certificate().getSerialNumber()))) {
                    return cert;
                }
            }
            return null;

        }catch (SGCryptoException e) {
            throw new SGPkcs7Exception(e);
        }
    }
    
    /**
     * 전자서명된 데이터를 만들기 위한 SignedInfo 객체를 리턴한다.
     * @return SignerInfo
     * @throws SGPkcs7Exception 생성 시 문제가 생길 경우
     */
    protected SignerInfo getSignerInfo(SGBlockCipher cipher, SGCertificate signCert, SGPrivateKey privKey, String digestAlgorithm, byte[] digest, byte[] signature, byte[] tstBytes) throws SGPkcs7Exception {

        SignerIdentifier signerId = null;
    
        // For a RAW signer the SID is the SHA1 hash of the public key bits, not issuer and serial.
        // The SubjectKeyIdentifier lookup in findCertificate computes the same value, so the two
        // must stay in step.
        if (signCert.getType().equalsIgnoreCase("RAW")) {
            try 
            {                
                SubjectPublicKeyInfo spki =  SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(signCert.getEncoded()));
                byte[] rawBit = spki.getPublicKeyData().getBytes();  
                SGMessageDigest md = new SGMessageDigest("SHA1");                
                byte[] keyId = md.digest( rawBit);
                signerId = new SignerIdentifier(new DEROctetString(keyId));
                
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
            } catch (IOException e) {
                throw new SGPkcs7Exception("ASN1Object Memory Error",e);
            }               
      
        }
        else
            signerId = new SignerIdentifier(P7Utillities.getIssuerAndSerialNumber(signCert));
        
        String signAlgorithm = signCert.getKeyAlgorithm();

        // The digest AlgorithmIdentifier always carries NULL parameters.
        AlgorithmIdentifier algoID = new AlgorithmIdentifier(
                new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm)),
                new DERNull());


        // A null signature means the signature is made here over the signed attributes. A given
        // signature is assumed to cover the content directly, so no attributes are added.
        if(signature==null)
        {
         // now write the signed attrs.
            ASN1EncodableVector signedAttr = new ASN1EncodableVector();
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(CMSObjectIdentifiers.data)));
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(digest))));
            // The signing time is taken at call time, so two calls over the same digest give
            // different attribute sets and signatures.
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(new Date()))));
            DERSet signedAttrSet = new DERSet(signedAttr);
            try {
                // The signer name is the digest name, "with", then the certificate's key
                // algorithm.
                SGSigner signer = new SGSigner(digestAlgorithm+"with"+signAlgorithm);
                signer.init(privKey, signCert);
                signer.update(signedAttrSet.getDEREncoded());
                signature = signer.sign();
            } catch (Exception e) {
                Object[] exArgs = {"SGSignedData"};
                throw new SGPkcs7Exception("sg.pkcs7.signatureFail", exArgs, e);
            }

            // Signature-Time-Stamp Token (unsigned attribute)
            DERSet unAuthAttrSet = null;
            ASN1EncodableVector unAuthAttr ;
          
            // The time-stamp token goes into the unsigned attributes only when tstBytes is not
            // null. Otherwise the SignerInfo has none.
            if(tstBytes != null)
            {
                unAuthAttr = new ASN1EncodableVector();        
                unAuthAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(new DEROctetString(tstBytes))));
                unAuthAttrSet = new DERSet(unAuthAttr);
            }
            
             try {
                 return new SignerInfo(signerId, algoID, signedAttrSet,
                    new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signAlgorithm)), new DERNull()),
                    new DEROctetString(cipher==null ? signature : cipher.doFinal(signature)), unAuthAttrSet);
             } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
             }
        }
        else
        {
             try {
                return new SignerInfo(signerId, algoID, null,
                    new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signAlgorithm)), new DERNull()),
                    new DEROctetString(cipher==null ? signature : cipher.doFinal(signature)), null);
             } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
             }
        }
        
    }

    
     /**
     * 전자서명된 데이터를 만들기 위한 SignedInfo 객체를 리턴한다.
     * @return SignerInfo
     * @throws SGPkcs7Exception 생성 시 문제가 생길 경우
     */
    protected SignerInfo getSignerInfo(SGBlockCipher cipher, SGCertificate signCert, SGPrivateKey privKey, String digestAlgorithm, byte[] digest, byte[] signature) throws SGPkcs7Exception {

        SignerIdentifier signerId = null;
        
        if (signCert.getType().equalsIgnoreCase("RAW")) {
            try 
            {                
                SubjectPublicKeyInfo spki =  SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(signCert.getEncoded()));
                byte[] rawBit = spki.getPublicKeyData().getBytes();  
                SGMessageDigest md = new SGMessageDigest("SHA1");                
                byte[] keyId = md.digest( rawBit);
                signerId = new SignerIdentifier(new DEROctetString(keyId));
                
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
            } catch (IOException e) {
                throw new SGPkcs7Exception("ASN1Object Memory Error",e);
            }               
      
        }
        else
            signerId = new SignerIdentifier(P7Utillities.getIssuerAndSerialNumber(signCert));
        
        String signAlgorithm = signCert.getKeyAlgorithm();
        
         AlgorithmIdentifier algoID = new AlgorithmIdentifier(
                new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm)),
                new DERNull());
        if(signature==null)
        {
         // now write the signed attrs.
            ASN1EncodableVector signedAttr = new ASN1EncodableVector();
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(CMSObjectIdentifiers.data)));
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(digest))));
            signedAttr.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(new Date()))));
            
            // This overload also signs a signingCertificateV2 attribute and never adds a
            // time-stamp token.
            SignCertV2 scv2 = new SignCertV2( signCert);
            signedAttr.add(new AttributeTypeAndValue( PKCSObjectIdentifiers.id_aa_signingCertificateV2,  new DERSet( scv2.doEncode() ) ));
  
            DERSet signedAttrSet = new DERSet(signedAttr);
        
            try {
                SGSigner signer = new SGSigner(digestAlgorithm+"with"+signAlgorithm);
                signer.init(privKey, signCert);
                signer.update(signedAttrSet.getDEREncoded());
                signature = signer.sign();
            } catch (Exception e) {
                Object[] exArgs = {"SGSignedData"};
                throw new SGPkcs7Exception("sg.pkcs7.signatureFail", exArgs, e);
            }
            try {
                return new SignerInfo(signerId, algoID, signedAttrSet,
                    new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signAlgorithm)), new DERNull()),
                    new DEROctetString(cipher==null ? signature : cipher.doFinal(signature)), null);
             } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
             }
        }
        else
        {
             try {
                return new SignerInfo(signerId, algoID, null,
                    new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signAlgorithm)), new DERNull()),
                    new DEROctetString(cipher==null ? signature : cipher.doFinal(signature)), null);
             } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(e);
             }
        }
      
    }
    
    /**
     * 전자서명을 검증한다.
     * @param cipher 전자서명 값을 복호화할 SGBlockCipher 객체 (전자서명한 곳에서 암호화를 하지 않았을 경우 null)
     * @param digestMap 전자서명에 사용된 메시지의 해쉬 값을 구할 SGMessageDigest 객체
     * @param verifierMap 전자서명의 검증을 수행할 SGSignVerifier 객체 중 로컬에서 전자서명을 만들었을 경우 사용한다.
     * @param certificates DER인코딩된 인증서 목록
     * @throws SGPkcs7Exception 검증 과정에서 에러가 발생하거나 검증에 실패한 경우
     */
    protected void verifySign(SGBlockCipher cipher, Map digestMap, Map verifierMap, ASN1Set certificates, ASN1Set signers) throws SGPkcs7Exception {

        Map digests = getDigestValues(digestMap);
        Enumeration en = signers.getObjects();

        SignerInfo si;
        boolean verified;

        // Every SignerInfo must verify. The first failure ends the loop with an exception, and an
        // empty signer set passes.
        while (en.hasMoreElements()) {

            si = SignerInfo.getInstance(en.nextElement());

            try {

                if (si.getAuthenticatedAttributes() != null) {

                    byte[] digestData = null;
                    Enumeration attrs = si.getAuthenticatedAttributes().getObjects();
                    while (attrs.hasMoreElements()) {
                        AttributeTypeAndValue atv = AttributeTypeAndValue.getInstance(attrs.nextElement());
                        if (atv.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
                            digestData = DEROctetString.getInstance(DERSet.getInstance(atv.getValue()).getObjectAt(0)).getOctets();
                        }
                    }

                    // The messageDigest attribute must equal the hash computed locally with the
                    // digest algorithm this SignerInfo names. digestMap therefore needs an entry
                    // under that algorithm name.
                    if (!Arrays.equals((byte[])digests.get(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId())), digestData)) {
                        throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
                    }

                    String originalAlg = OID.getAlgName(si.getDigestEncryptionAlgorithm().getObjectId().getId());
                    String signAlgorithm = null;
                    // A signature algorithm name without "WITH" is taken as a bare key algorithm
                    // and joined to the digest name. For example, digest D and key algorithm K
                    // give "DwithK", the same form the signer builds in getSignerInfo.
                    if (originalAlg.toUpperCase().indexOf("WITH") < 0) {
                        signAlgorithm = OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()) + "with" + originalAlg;
                    } else {
                        signAlgorithm = originalAlg;
                    }
                    SGSignVerifier verifier = new SGSignVerifier(signAlgorithm);
                    verifier.init(findCertificate(certificates, si));
                    // The signature covers the DER encoding of the whole authenticated attribute
                    // set, not the content. This matches what getSignerInfo feeds to the signer.
                    verifier.update(si.getAuthenticatedAttributes().getDEREncoded());

                    verified = false;
                    boolean doOldVerify = false;
                    // An exception here is swallowed. With a cipher, the undecrypted octets are
                    // verified instead. Without one, verified stays false and the signer is
                    // rejected below.
                    try {
                        verified = verifier.verify(cipher==null ? si.getEncryptedDigest().getOctets() : cipher.doFinal(si.getEncryptedDigest().getOctets()));
                    } catch (Exception e) {
                        if (cipher != null) {
                            verified = verifier.verify(si.getEncryptedDigest().getOctets());
                            doOldVerify = true;
                        }
                    }

                    // When a cipher is given and the decrypted value fails to verify, verification
                    // is tried again on the stored octets as they are, so signatures made without
                    // encryption are still accepted. doOldVerify stops this second try when the
                    // catch block has already made it.
                    if (cipher != null && !verified && !doOldVerify) {
                        // 기존 전자서명도 받아주기 위해 복호화 검증 실패시 복호화하지 않은 값으로 검증 시도한다.
                        verified = verifier.verify(si.getEncryptedDigest().getOctets());
                    }
                    if (!verified) {
                        throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
                    }
                }
                else {

                    // Without signed attributes the signature covers the content itself. The
                    // verifier is looked up by the signer's identifier (issuer and serial, or key
                    // hash) and must already hold the content. A missing verifier counts as a
                    // failed verification.
                    SGSignVerifier verifier = (SGSignVerifier)verifierMap.get(si.getSID());
                    if (verifier == null
                            || !verifier.verify(cipher==null ? si.getEncryptedDigest().getOctets() : cipher.doFinal(si.getEncryptedDigest().getOctets()))) {
                        throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
                    }
                }

            }
            catch (SGPkcs7Exception e) {
                throw e;
            }
            catch (Exception e) {
                throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
            }
        }

        if(log.isDebugEnabled()) {
            log.debug("signature verification successful!");
        }
    }

    /**
     * 서명 생성 및 검증에 쓰일 인증서를 찾는다.
     * @param certs 현재 P7SignedData에 포함되어 있는 인증서들
     * @param si SignerInfo
     * @return 검색된 인증서
     * @throws SGCryptoException 발생된 암호 관련 에러
     */
    protected SGCertificate findCertificate(ASN1Set certs, SignerInfo si) throws SGCryptoException {

        // A tagged SID holds a SubjectKeyIdentifier, and an untagged one holds an
        // IssuerAndSerialNumber.
        if(si.getSID().isTagged()) {
            return findCertificate(certs, SubjectKeyIdentifier.getInstance(si.getSID().getId()));
        }
        else {
            return findCertificate(certs, IssuerAndSerialNumber.getInstance(si.getSID().getId()));
        }
    }

    /**
     * 서명 생성 및 검증에 쓰일 인증서를 찾는다.
     * @param certs 현재 P7SignedData에 포함되어 있는 인증서들
     * @param isn IssuerAndSerialNumber
     * @return 검색된 인증서
     * @throws SGCryptoException 발생된 암호 관련 에러
     */
    private SGCertificate findCertificate(ASN1Set certs, IssuerAndSerialNumber isn) throws SGCryptoException {

        // 발급자 DN과 시리얼번호를 형식에 맞게 변환한다. The DN takes the RFC 2253 form that
        // SGCertificate.getIssuerDN() gives.
        String issuerDN = new X500Principal(isn.getName().getDEREncoded()).getName().toUpperCase();
        BigInteger serial = isn.getSerialNumber().getValue();

        // 먼저 P7SignedData에서 인증서를 찾는다.
        SGCertificate sgc;
        if(certs != null && certs.getObjects() != null) {

            Enumeration en = certs.getObjects();
            while(en.hasMoreElements()) {

                sgc = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)en.nextElement()).getDEREncoded());
                // DNs are compared after upper-casing both sides, so case differences do not
                // prevent a match. Serials are compared as numbers.
                if(sgc.getIssuerDN().toUpperCase().equals(issuerDN)
                  && serial.compareTo(new BigInteger(sgc.getSerialNumber())) == 0) {
                    return sgc;
                }
            }
        }

        // 찾지 못하면 별도로 지정된 서명자 인증서에서 찾는다.
        if( customSignerCerts != null)
        {
            for(int i=0; i< customSignerCerts.length;i++) {

                sgc = customSignerCerts[i];

                // Custom certificates may lack a DN or serial. Such entries are skipped instead of
                // throwing.
                if(( sgc.getIssuerDN() != null && sgc.getIssuerDN().toUpperCase().equals(issuerDN) )
                  && ( sgc.getSerialNumber() != null && serial.compareTo(new BigInteger(sgc.getSerialNumber())) == 0)) {
                    return sgc;
                }
            }
            // Null means no certificate matched in either place.
            return null;
        }
        else  return null;
    }

    /**
     * 서명 생성 및 검증에 쓰일 인증서를 찾는다.
     * @param certs 현재 P7SignedData에 포함되어 있는 인증서들
     * @param ski SubjectKeyIdentifier
     * @return 검색된 인증서
     * @throws SGCryptoException 발생된 암호 관련 에러
     */
    private SGCertificate findCertificate(ASN1Set certs, SubjectKeyIdentifier ski) throws SGCryptoException {

        // SubjectKeyIdentifier를 구해온다.
        byte[] skiValue = ski.getKeyIdentifier();

        // 먼저 P7SignedData에서 인증서를 찾는다.
        SGCertificate sgc;
        if(certs != null && certs.getObjects() != null) {

            Enumeration en = certs.getObjects();
            while(en.hasMoreElements()) {

                sgc = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)en.nextElement()).getDEREncoded());
                if(Arrays.equals(skiValue, sgc.getExtension().getSubjectKeyIdentifier())) {
                    return sgc;
                }
            }
        }

        // 찾지 못하면 별도로 지정된 서명자 인증서에서 찾는다. (RAW 형식은 공개키의 SHA1 해쉬값으로 비교)
        if( customSignerCerts != null )
        {
            for(int i=0; i< customSignerCerts.length;i++) {

                sgc = customSignerCerts[i];

                try {
                    // RAW custom certificates have no extensions, so their identifier is derived
                    // from the public key as in getSignerInfo.
                    byte[] skBytes = sgc.getType().equals("RAW") ? new SGMessageDigest("SHA1").digest(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(sgc.getEncoded())).getPublicKeyData().getBytes()) : sgc.getExtension().getSubjectKeyIdentifier();

                    if( Arrays.equals(skiValue, skBytes) ) 
                        return sgc;
                }
                catch(IOException e)
                {
                    throw new SGCryptoException("Failed to parse the certificate",e);
                }

            }
            return null;
        }
        else return null;
    }

}
