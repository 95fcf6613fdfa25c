package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.Controls;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

/**
 * 갱신시 갱신 대상 인증서를 CMP 요청 메시지로 생성하는 KUR Message Builder
 * 요청 메시지는 다음과 같이 구성.
 * 
 *  PKIMessage {
 * 		header,
 * 		body 			[7] CertReqMessages,
 * 		protection 	[0] PKIProtection OPTIONAL,
 * 		extraCerts 	[1] SEQUENCE SIZE (1..MAX) OF CMPCertificate OPTIONAL
 * 	}
 * 
 *  CertReqMessages ::= SEQUENCE SIZE (1..MAX) OF CertReqMsg
 * 
 *  CertReqMsg ::= SEQUENCE {
 * 		certReq CertRequest,
 * 		popo 	ProofOfPossession 	OPTIONAL,
 * 		regInfo SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue }
 * 
 *  CertRequest ::= SEQUENCE {
 * 		certReqId 	INTEGER,
 * 		certTemplate CertTemplate,
 * 		controls 	Controls OPTIONAL
 *  }
 *  
 *  CertTemplate ::= SEQUENCE {
 *  	version 	[0] Version OPTIONAL,
 *  	serialNumber [1] INTEGER OPTIONAL, 
 *  	signingAlg 	[2] AlgorithmIdentifier OPTIONAL,
 *  	issuer 		[3] Name OPTIONAL,
 *  	validity    [4] OptionalValidity OPTIONAL,
 *  	subject 	[5] Name OPTIONAL,
 *  	publicKey   [6]	SubjectPublicKeyInfo OPTIONAL,
 *  	issuerUID 	[7] UniqueIdentifier OPTIONAL,
 *  	subjectUID 	[8] UniqueIdentifier OPTIONAL,
 *  	extensions 	[9] Extensions OPTIONAL }
 *  	
 *  Controls ::= SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue
 *  
 *  PKIMessage 	Protection : signature
 *  SignerInfo 	Attribures :
 * 				  SigningTime,			-- 서명시간
 * 				  SignatureType			-- 서명종류 (PP / SIG / PROCESS)
 * 				  VID
 *
 *  CertReqMsg Optional Fields : RegInfo : SET SIZE(1..MAX) OF AttributeTypeAndValue
 *  				id-regInfo-asciiPairs 
 *  					: <AttributeTypeAndValue attrType ::= id-regInfo-asciiPairs attrValue ::= DERPrintableString> 
 *  					: 예) IDN=1234567890, Password=1234
 *  				id-certReq                         
 *  				 	: <AttributeTypeAndValue AttrType ::= id-certReq 			 	AttrValue ::= DERInteger> 
 *  					: 예) PKCS#10 Request ID
 *  AttributedTypeAndValue ::= SEQUENCE {
 *  	type AttributeType, -- attribute type is OBJECT IDENTIFIER
 *  	value ASN.1 }
 */

public class KUR extends RequestBuilder {

	/**
	 * Only stores the caller's UserInfo; key pairs and certificates are read from it when
	 * getRequest runs, not here.
	 */
	public KUR(UserInfo userInfo) {
		super(userInfo);
	}
	
	/**
	 * Requires a non-null param map; "issuerCert" may be absent and is used only when a VID is
	 * built for the signing request.
	 */
	public PKIMessage getRequest(Map param) throws CMPException {
		
		SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");
		// 128 random bytes from a fresh SecureRandom, unlike the 20-byte newNonce() used
		// elsewhere.
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
		
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		try {
			// A single space is sent as the recipient; issuerCert is not used to name it.
			gen.setRecipient(" "); // 빈 값입력
			gen.setMessageTime(new Date());
			gen.setSender(userInfo.getSignCert());
			gen.setSenderNonce(senderNonce);
			// Tag KUR (7) selects the key update request choice of PKIBody, matching body [7]
			// above.
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(KUR, generateCertReqMessages(issuerCert))));
			// Protection is always sha1WithRSAEncryption under the current signing private key,
			// whatever its length; only the proof of possession switches to SHA-256.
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
	 * 갱신 인증서 요청 메시지를 생성한다.
	 * Key Pair가 지정되지 않는 경우 (호출전 userInfo.setSignKeyPair(keyPair)를 수행하지 않은 경우) 오류
	 * KM 인증서가 지정되지 않거나, KM 키 쌍이 지정되지 않은 경우는 서명용 키 쌍 만을 가지고 요청메시지 생성함.
	 * 
	 * @throws IOException
	 * @throws SGException
	 */
	public CertReqMessages generateCertReqMessages(SGCertificate issuerCert) throws IOException, SGException {
		
		// Checked before any ASN.1 is built, so a missing signing pair fails with
		// IllegalArgumentException instead of a deeper error.
		if(userInfo.getSignKeyPair() == null) {
			throw new IllegalArgumentException("Signature Key Pair is NULL.");
		}
		
		// 서명용 CertReqMsg
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Request id 0 is the signing request and the only one given the idn, so a VID can appear
		// only here.
		v.add(generateCertReqMsg(0, userInfo.getSignKeyPair(), userInfo.getSignCert(), userInfo.getIdn(), issuerCert));

		// 암호용 CertReqMsg
		if (userInfo.getKmCert() != null && userInfo.getKmKeyPair() != null) 
			v.add(generateCertReqMsg(1, userInfo.getKmKeyPair(), userInfo.getKmCert(), null, issuerCert));
		
		// Holds one or two CertReqMsg, never zero, which keeps SIZE (1..MAX).
		return CertReqMessages.getInstance(new DERSequence(v));
	}

	
	/**
	 * KUR을 여러개 동시에 보낼수도 있다. 그때를 위해서 인자에 CertId를 선언했다.
	 * certId : 서명용 0, 암호용 1
	 * @param keyPair 서명용 또는 암호용 키 쌍 
	 */
	CertReqMsg generateCertReqMsg(int id, 
			SGKeyPair keyPair,
			SGCertificate userCert,
			String idn, 
			SGCertificate issuerCert) throws IOException, SGException {
		
		// The id also decides below whether regInfo is built (only for 0). Controls carry the
		// oldCertId of userCert, naming the certificate being replaced; a KM request names the KM
		// certificate.
		CertRequest certReq = new CertRequest(new DERInteger(id), generateCertTemplate(keyPair.getPublic()), generateControls(userCert));
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		// Signed with this key pair's private key, so the KM request proves possession of the KM
		// key, not the signing key.
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());

		if(id == 0) {
			RegInfoBuilder gen = new RegInfoBuilder();
			// With a null idn no VID is added, and the regInfo may end up empty.
			if( idn != null  ) {
				gen.addVID(userInfo, issuerCert, idn);
			}
			
			// HSM
			if( keyPair.getPrivate().getKeyType().equals("HSM") || 
				keyPair.getPrivate().getKeyType().equals("TZ") || 
				keyPair.getPrivate().getKeyType().equals("NFC") || 
				keyPair.getPrivate().getKeyType().equals("SS_TEE")  ) {
				
				// Private key types HSM, TZ, NFC and SS_TEE mark the request with the HSM
				// attribute.
				gen.addHSM();
			}
			
			// regInfo is SIZE(1..MAX), so it is left out when neither VID nor HSM was added; an
			// empty SEQUENCE would break the rule.
			if( gen.size() > 0 ) 
				v.add(gen.generate());
		}

		// Element order certReq, popo, regInfo follows the CertReqMsg definition.
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	/**
	 * 갱신요청의 CertTemplate에는 공개키만 설정한다.
	 * 그 외의 필드는 설정하지 않는다.
	 */
	CertTemplate generateCertTemplate(
			PublicKey pubKey) {
		
		// Only the public key is set; subject, validity and the other fields stay absent.
		CertTemplateBuilder gen = new CertTemplateBuilder();
		gen.setPublicKey(pubKey);
		return gen.generate();
	}
	
	/**
	 * Controls 생성함 - KUR에서는 oldCertId만 포함함
	 * oldCertId: <AttributeTypeAndValue AttrType := id-regCtrl-oldCert-ID	 AttrValue := OldCertId>
	 */
	Controls generateControls(SGCertificate userCert) 
			throws SGCryptoException {
		
		// Only oldCertId is added, so Controls always holds exactly one entry.
		ControlsBuilder gen = new ControlsBuilder();
		gen.addOldCertId(userCert);
		return gen.generate();
	}
}
