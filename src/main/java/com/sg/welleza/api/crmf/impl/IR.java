/*
 * Builds a CMP initialization request for the user's signing key and, when present, a
 * key-management key, and returns it MAC-protected. getRequest reads issuerCert, keyGenPosition
 * and keyBackup from the parameter map into fields, fills the message header, then calls
 * generateCertReqMessages. Its helpers read those fields: issuerCert feeds the signing request's
 * registration info and the archive options, and keyBackup decides whether the key-management
 * request carries controls. Calling generateCertReqMessages directly, without getRequest first,
 * therefore uses the field defaults: a null issuer certificate and no key backup.
 */
package com.sg.welleza.api.crmf.impl;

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
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.CertTemplateBuilder;
import com.sg.welleza.api.crmf.ControlsBuilder;
import com.sg.welleza.api.crmf.RegInfoBuilder;
import com.sg.welleza.api.crmf.RequestBuilder;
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
 * <b>Request Initialize Certificate</b><p>
 */
public class IR extends RequestBuilder {
	protected int keyGenPosition = 0;
	protected boolean keyBackup = false;
	
	protected SGCertificate issuerCert;
	
	public IR(UserInfo userInfo) {
		super(userInfo);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public PKIMessage getRequest(Map param) throws CMPException {
		issuerCert = (SGCertificate)param.get("issuerCert");
		// Parsed from a string; e.g. "2" gives 2 and an absent entry gives 0. A non-numeric string
		// throws NumberFormatException before the try block, so it is not wrapped in CMPException.
		keyGenPosition = (param.get("keyGenPosition")==null)?0:Integer.parseInt((String)param.get("keyGenPosition"));
		// Boolean.valueOf ignores case, so "TRUE" or "true" enables backup, while "yes" or any
		// other text leaves it off.
		keyBackup = (param.get("keyBackup")==null)?false:Boolean.valueOf((String)param.get("keyBackup")).booleanValue();
				
		// A fresh 128-byte random nonce is made for every request.
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
		
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			// 기본정보 설정
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			gen.setProtectionAlg(PKCSObjectIdentifiers.id_PasswordBasedMAC);
			// The reference number's default-charset bytes serve as the sender key id.
			gen.setSenderKID(userInfo.getReferNumber().getBytes());
			gen.setSenderNonce(senderNonce);
			
			// 요청정보 설정
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, IR, generateCertReqMessages())));
			
			return gen.generate(true);
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}

	/**
	 * The signing request always comes first with certReqId 0, and the key-management request with
	 * id 1 follows only when a km key pair exists. A missing signing key pair fails with
	 * IllegalArgumentException before anything is built.
	 */
	public CertReqMessages generateCertReqMessages() throws IOException, SGException{
		if (userInfo.getSignKeyPair() == null)
			throw new IllegalArgumentException("Signature Key Pair is NULL.");
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(generateSignCertReqMsg(userInfo.getSignKeyPair(), userInfo.getIdn()));
		if (userInfo.getKmKeyPair() != null)
			v.add(generateKmCertReqMsg(userInfo.getKmKeyPair(), null));
		
		return CertReqMessages.getInstance(new DERSequence(v));
	}
	
	/**
	 * The message holds the request and the signature proof of possession, plus a
	 * registration-info element only when at least one entry was added, so it has two or three
	 * elements. No controls are attached.
	 */
	CertReqMsg generateSignCertReqMsg(SGKeyPair keyPair, String idn) throws IOException, SGException{
		
		CertRequest certReq = new CertRequest(new DERInteger(0), generateCertTemplate(keyPair.getPublic()), null);
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());
		
		RegInfoBuilder gen = new RegInfoBuilder();
		
		if (idn != null) gen.addVID(userInfo, this.issuerCert, idn);
		// A private key whose type is one of these four strings gets an HSM registration entry;
		// any other type gets none.
		if (keyPair.getPrivate().getKeyType().equals("HSM") || keyPair.getPrivate().getKeyType().equals("TZ") || keyPair.getPrivate().getKeyType().equals("NFC") || keyPair.getPrivate().getKeyType().equals("SS_TEE")) gen.addHSM();
		
		if(gen.size() > 0) 
			v.add(gen.generate());
		
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	CertReqMsg generateKmCertReqMsg(SGKeyPair keyPair, SGCertificate userCert) throws IOException, SGException{
		
		// Controls 생성시 인증서 원본 필요함.
		ControlsBuilder gen = new ControlsBuilder();
		// Archive options need the issuer certificate and the private key. When keyBackup is false
		// the controls builder stays unused and the request carries no controls.
		if(keyBackup){
			gen.addPkiArchiveOptions(this.issuerCert, keyPair.getPrivate());
		}
		CertRequest certReq = new CertRequest(new DERInteger(1), generateCertTemplate(keyPair.getPublic()),
				keyBackup ? gen.generate() : null);
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());
		
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	/**
	 * Only the public key is set on the template.
	 */
	CertTemplate generateCertTemplate(PublicKey pubKey){
		CertTemplateBuilder gen = new CertTemplateBuilder();
		gen.setPublicKey(pubKey);
		return gen.generate();
	}
}
