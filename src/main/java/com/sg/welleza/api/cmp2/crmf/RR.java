package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevReqContent;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * 폐기 시 폐기 대상 인증서를 요청 메시지로 생성하는 RR Message Builder RR에서 사용하는
 * 인증서에 대한 폐기 요청 메시지 규격은 아래와 같다.
 * 
 * PKIMessage ::= SEQUENCE { 
 * 				Header 
 * 				body [11] RevReqContent,
 * 		   		protection [0] PKIProtection OPTIONAL, 
 * 		   		extraCerts [1] SEQUENCE SIZE (1..MAX) OF CMPCertificate OPTIONAL }
 * 
 * 		   RevReqContent ::= SEQUENCE OF RevDetails RevDetails ::= SEQUENCE { CertTemplate:
 * 			<CertTemplate::= Certserial만 세팅 전송> 
 * 			CertTemplate ::= SEQUENCE { 
 * 				version [0] Version OPTIONAL, 		-- 설정하지않음 
 * 				serialNumber [1] INTEGER OPTIONAL, -- 폐기요청 serial 번호 
 *              signingAlg [2] AlgorithmIdentifier OPTIONAL, -- 설정하지 않음 
 *              issuer [3] Name OPTIONAL, 			 -- 설정하지 않음 
 *              validity    [4] OptionalValidity OPTIONAL,							-- 설정하지 않음 
 *             	subject [5] Name OPTIONAL, 			-- 설정하지 않음
 *              publicKey     [6] SubjectPublicKeyInfo  OPTIONAL,   				-- 설정하지 않음
 *              issuerUID     [7] UniqueIdentifier  OPTIONAL,   					-- 설정하지 않음
 *              subjectUID    [8] UniqueIdentifier  OPTIONAL,  						-- 설정하지 않음
 *              extensions    [9] Extensions  						 OPTIONAL } CertId 		-- 설정하지 않음 
 *      		reasonCodes 	:: <reasonCode AttrType ::= reasonCode_oid 	AttrValue ::= ReasonCode>
 * 					:     	    BitString(9) 
 *      						unspecified RevocationReason ::= 0
 *								keyCompromise RevocationReason ::= 1
 *								cACompromise RevocationReason ::= 2
 *								affiliationChanged RevocationReason ::= 3
 *      						superseded RevocationReason ::= 4
 * 					cessationOfOperation RevocationReason ::= 5
 *      					: 정상적으로 동작을 멈춘 경우 
 *      					: 
 *      				certificateHold RevocationReason ::= 6
 * 				InvalidityDate ::= GeneralizedTime 
 * 				폐기 발생 시간 (요청 생성 시각)
 * 				}
 * 		Signature 생성 
 *      	SignerInfo Attributes 
 *      		signingTime -- 서명시간 
 *      		SignatureType -- 서명 종류 
 */
public class RR extends RequestBuilder {
	
	/**
	 * Only keeps UserInfo; the signing certificate is checked when the content is generated.
	 */
	public RR(UserInfo userInfo) {
		super(userInfo);
	}
	
	/**
	 * CMP 인증서 폐기(RR) 요청메시지 생성
	 * 폐기사유(ReasonFlag)가 지정되지 않으면 keyCompromise를 사용한다.
	 */
	public PKIMessage getRequest(Map param) throws CMPException {
		
		// 128 random bytes from a fresh SecureRandom, unlike newNonce().
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
		
		// A null param is accepted here, so getRequest() with no arguments works for RR.
		Integer reasonFlag = param == null ? null : (Integer) param.get("ReasonFlag");
		// toReasonCode turns the keyCompromise bit into ReasonCode 1.
		if( reasonFlag == null ) reasonFlag = new Integer(ReasonFlags.keyCompromise);
		
		// Built without refer number or auth code, so only signature protection is available.
		PKIMessageBuilder gen = new PKIMessageBuilder();
		try {
			gen.setSender(userInfo.getSignCert());
			gen.setRecipient(" ");
			gen.setSenderNonce(senderNonce);
			// Tag RR (11) selects the revocation request choice, matching body [11] above.
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, RR, generateRevReqContent(reasonFlag.intValue()) )));
			return gen.generate(PKCSObjectIdentifiers.sha1WithRSAEncryption, userInfo.getSignPriKey()); // signature
			
		} catch (IOException ioe) {
			throw new CMPException(ioe);
		} catch (SGException se) {
			throw new CMPException(se);
		} catch (InvalidKeyException ike) {
			throw new CMPException(ike);
		}
	}
	
	/**
	 * 인증서 폐기 메시지를 생성한다.
	 * CMP 요청 메시지의 body 부분에 해당하는 Content 정보를 생성한다.
	 * @return CMP 요청메시지의 본문에 해당하는 RevReqContent
	 */
	public RevReqContent generateRevReqContent(int reasonFlag) throws IOException, SGException {
		
		// The signing certificate is required; a KM certificate is optional and adds a second
		// RevDetails.
		if(userInfo.getSignCert() == null) {
			throw new IllegalArgumentException("Signature Certificate is not setted.");
		}
		
		// 하나의 폐기메시지에 여러개의 폐기요청을 할 수 있다.
		// 서명용과 암호용 폐기요청정보를 담아서 같이 보낸다.
		ASN1EncodableVector v = new ASN1EncodableVector();
		// 서명용 RevDetails
		v.add(generateRevDetails(0, userInfo.getSignCert(), reasonFlag));
		
		// 암호용 RevDetails
		if(userInfo.getKmCert() != null)
			v.add(generateRevDetails(1, userInfo.getKmCert(), reasonFlag));
		
		// Holds one or two RevDetails, the signing certificate's first.
		return RevReqContent.getInstance(new DERSequence(v));
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * 폐기정보를 담은 RevDetails 정보를 생성한다.
	 * @return 폐기정보를 담은 RevDetails
	 */
	DERSequence generateRevDetails(int id, SGCertificate userCert, int reasonFlag) throws IOException, SGException {
		
		// CertTemplate
		CertTemplateBuilder cdBuilder = new CertTemplateBuilder();
		cdBuilder.setSerialNumber(new java.math.BigInteger(userCert.getSerialNumber()));
		cdBuilder.generate();
		
		// 폐기사유 필드에 쓰여질 값
		DEREnumerated reasonField = new DEREnumerated(toReasonCode(reasonFlag));
		// The same request carries the reason twice: the raw bit flag here, the converted code in
		// the ReasonCode extension.
		ReasonFlags reasonFlags = new ReasonFlags(reasonFlag);
		
		// extension
		Hashtable extensions = new Hashtable();
		// Both extensions are marked critical.
		extensions.put(
				X509Extensions.ReasonCode, 
				new X509Extension(true, new DEROctetString(reasonField)));
		
		// The invalidity date is the time this RevDetails is built, not a caller-supplied time.
		extensions.put(
				X509Extensions.InvalidityDate,
				new X509Extension(true, new DEROctetString(new DERGeneralizedTime(new Date()))));
		
		// RevDetails (RFC 2510: certDetails, revocationReason, crlEntryDetails), which 1.46 cannot build
		ASN1EncodableVector revDetails = new ASN1EncodableVector();
		revDetails.add(cdBuilder.generate());
		revDetails.add(reasonFlags);
		revDetails.add(new X509Extensions(extensions));
		return new DERSequence(revDetails);
	}
	
	/**
	 * reasonFlags 비트값을 CRL ReasonCode로 변환하기 위한 유틸리티 메소드
	 * @param reasonFlag
	 */
	int toReasonCode(int reasonFlag) {
		
		// Maps a single ReasonFlags bit to a CRL reason code. Example: 64 gives 1, 32 gives 2. Any
		// unlisted value, including combined bits such as 96, throws IllegalStateException.
		switch(reasonFlag) {
    	case 1 		: return 9;
    	case 2 		: return 6;
    	case 4 		: return 5;
    	case 8 		: return 4;
    	case 16 	: return 3;
    	case 32 	: return 2;
    	case 64 	: return 1;
    	case 128 	: return 0;
    	case 32768 	: return 10;
    	}
		
		throw new IllegalStateException("Invalid reasonFlags value[" + reasonFlag + "].");
	}
}
