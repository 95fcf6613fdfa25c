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
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Date;
import java.util.Map;

/**
 * <p>사용자공개키 등록 요청시 사용하는 RequestMessage를 생성하기 위한 클래스<br></br>
 * (KU, KRR Request 시 이 클래스를 상속받음.)</p>
 */
public class IR extends RequestBuilder {
	/** KU, KRR이 상속받아서 몇번째 키에 대해 KU/KRR할 것인지 결정하며 
	 * 이 클래스의 getRequest 메소드로 결정한 위치의 값을 전송받는다면 IR요청을 할 때는 항상 0이된다. */
	protected int keyGenPosition = 0;
	/** KU, KRR 에서 키백업 옵션을지정한다.(기본값 false)*/
	protected boolean keyBackup = false;
	
	/**
	 * 생성자
	 * 
	 * @param userInfo
	 */
	public IR(UserInfo userInfo) {
		super(userInfo);
	}

	@Override
	/**
	 * <p>CMP 표준 RequestMessage를 생성함.</p>
	 */
	public PKIMessage getRequest(Map param) throws CMPException {
		SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");
		
		this.keyGenPosition = (param.get("keyGenPosition") == null) ? 0 : Integer.parseInt((String)param.get("keyGenPosition"));
		this.keyBackup = (param.get("keyBackup") == null) ? false : Boolean.valueOf((String)param.get("keyBackup"));
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			gen.setSenderKID(userInfo.getReferNumber().getBytes());
			gen.setSenderNonce(super.newNonce());
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, IR, generateCertReqMessages(issuerCert))));
			
			return gen.generate(PKCSObjectIdentifiers.id_PasswordBasedMAC);
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
	
	/**
	 * <p>PKIBody에 포함될 CertReqMessages를 생성한다.</p>
	 *
	 * @param issuerCert	CA 인증서
	 * @return	생성된 CertReqMessages 객체
	 * @throws IOException
	 * @throws SGException
	 */
	public CertReqMessages generateCertReqMessages(SGCertificate issuerCert) 
		throws IOException, SGException {
		
		if(userInfo.getSignKeyPair() == null && userInfo.getKmKeyPair() == null) 
			throw new IllegalArgumentException("Signature and Encrytpion Key Pair is NULL.");
	
		ASN1EncodableVector v = new ASN1EncodableVector();
		if(userInfo.getSignKeyPair() != null)
			v.add(generateSignCertReqMsg(userInfo.getSignKeyPair(), 
					userInfo.getIdn(), issuerCert));
		if(userInfo.getKmKeyPair() != null)
			v.add(generateKmCertReqMsg(userInfo.getKmKeyPair(), issuerCert));
		
		return CertReqMessages.getInstance(new DERSequence(v));
	}
	
	/**
	 * CertReqMsg를 생성하기 위한 메소드
	 * 
	 * @param keyPair	키쌍
	 * @param idn	회원정보
	 * @param issuerCert CA인증서
	 * @return 생성된 CertReqMsg 객체
	 * @throws IOException
	 * @throws SGException
	 */
	CertReqMsg generateSignCertReqMsg(SGKeyPair keyPair, String idn, 
			SGCertificate issuerCert) throws IOException, SGException {
		CertRequest certReq = new CertRequest(new DERInteger(0), generateCertTemplate(keyPair.getPublic()), null);
        
       
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());
		
		RegInfoBuilder gen = new RegInfoBuilder();
		if(idn != null) 
			gen.addVID(userInfo, issuerCert, idn);
		
		String keyType = keyPair.getPrivate().getKeyType();
		if(keyType.equals("HSM") || keyType.equals("TZ") || keyType.equals("NFC") ||
				keyType.equals("SS_TEE")) {
			gen.addHSM();
		}
		if(gen.size() > 0) 
			v.add(gen.generate());
		
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	/**
	 * 전자봉투 전송시 암호화된 개인키를 전송하기 위한 CertRequiredMsg를 생성하기 위한 메소드
	 * 
	 * @param keyPair 키쌍
	 * @param issuerCert 문지기 CA인증서
	 * @return 생성된 CertReqMsg 객체
	 * @throws IOException
	 * @throws SGException
	 */
	CertReqMsg generateKmCertReqMsg(SGKeyPair keyPair, SGCertificate issuerCert) 
		throws IOException, SGException {
		
		// Controls 생성
		ControlsBuilder gen = new ControlsBuilder();
		if(keyBackup) {
			gen.addPkiArchiveOptions(issuerCert, keyPair.getPrivate());
		}
		CertRequest certReq = new CertRequest(new DERInteger(1), generateCertTemplate(keyPair.getPublic()),
				keyBackup ? gen.generate() : null);

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());
		
		return CertReqMsg.getInstance(new DERSequence(v));
	}

	/**
	 * 생성된 사용자 공개키로 IR message의 CertTemplate을 생성하기 위한 메소드
	 * 
	 * @param pubKey 사용자 공개키
	 * @return 생성된 CertTemplate 객체
	 */
	CertTemplate generateCertTemplate(PublicKey pubKey) {
		CertTemplateBuilder gen = new CertTemplateBuilder();
		gen.setPublicKey(pubKey);
		return gen.generate();
	}
}
