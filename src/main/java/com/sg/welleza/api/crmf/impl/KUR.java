/*
 * Builds a key update request that replaces existing certificates and signs the message with the
 * current signing private key instead of using a MAC. getRequest stores issuerCert and sets a
 * header whose sender is the current signing certificate. generateCertReqMessages then builds one
 * request per key pair. Each request names the certificate it replaces through old-cert-id
 * controls, and only the signing request carries registration info.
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
import org.bouncycastle.asn1.crmf.Controls;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.CertTemplateBuilder;
import com.sg.welleza.api.crmf.ControlsBuilder;
import com.sg.welleza.api.crmf.RegInfoBuilder;
import com.sg.welleza.api.crmf.RequestBuilder;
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
 * <b>Request Certificate Update</b><p>
 */
public class KUR extends RequestBuilder {		
	SGCertificate issuerCert;
	
	public KUR(UserInfo userInfo) {
		super(userInfo);
	}

	@Override
	@SuppressWarnings("unchecked")
	public PKIMessage getRequest(Map param) throws CMPException {
		// Only issuerCert is read from the map, and it is used only for the VID registration
		// entry.
		this.issuerCert = (SGCertificate)param.get("issuerCert");
		
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
		
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			// 기본정보 설정
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			// With signature protection the sender is the signing certificate, and no sender key
			// id is set.
			gen.setSender(userInfo.getSignCert());
			gen.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			gen.setSenderNonce(senderNonce);
	
			// 요청정보 설정
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(KUR, generateCertReqMessages())));
			
			// Protection comes from the current signing private key, not from the reference number
			// and auth code given to the builder.
			return gen.generate(userInfo.getSignPriKey());
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
	
	public CertReqMessages generateCertReqMessages() throws IOException, SGException{
		if (userInfo.getSignKeyPair() == null)
			throw new IllegalArgumentException("Signature Key Pair is NULL.");
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		// Id 0 pairs the signing key with its current certificate and idn. Id 1 pairs the km key
		// with the km certificate and is added only when a km key pair and certificate exist.
		v.add(generateCertReqMsg(0, userInfo.getSignKeyPair(), userInfo.getSignCert(), userInfo.getIdn()));		
		// Both the km certificate and the km key pair are required; either one alone skips the
		// second request.
		if (userInfo.getKmCert() != null && userInfo.getKmKeyPair() != null)
			v.add(generateCertReqMsg(1, userInfo.getKmKeyPair(), userInfo.getKmCert(), null));
		
		return CertReqMessages.getInstance(new DERSequence(v));
	}
	
	/**
	 * The id is written as certReqId and also decides whether registration info is added: only id
	 * 0 gets VID and HSM entries. Every request gets controls naming userCert. E.g. id 1 with a km
	 * key yields a two-element message holding the request and its proof of possession.
	 */
	CertReqMsg generateCertReqMsg(int id, SGKeyPair keyPair, SGCertificate userCert, String idn) throws IOException, SGException{
		
		CertRequest certReq = new CertRequest(new DERInteger(id), generateCertTemplate(keyPair.getPublic()), generateControls(userCert));
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());

		if(id == 0) {
			RegInfoBuilder gen = new RegInfoBuilder();
			
			if (idn != null) gen.addVID(userInfo, this.issuerCert, idn);
			// The same four private key type strings as in IR add an HSM entry.
			if (keyPair.getPrivate().getKeyType().equals("HSM") || keyPair.getPrivate().getKeyType().equals("TZ") || keyPair.getPrivate().getKeyType().equals("NFC") || keyPair.getPrivate().getKeyType().equals("SS_TEE")) gen.addHSM();
			
			if(gen.size() > 0) {
				v.add(gen.generate());
			}
		}
		
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	CertTemplate generateCertTemplate(PublicKey pubKey){
		CertTemplateBuilder gen = new CertTemplateBuilder();
		gen.setPublicKey(pubKey);
		return gen.generate();
	}
	
	/**
	 * The controls hold only the old certificate id built from userCert; the new key's template is
	 * built separately.
	 */
	Controls generateControls(SGCertificate userCert) throws SGCryptoException {
		ControlsBuilder gen = new ControlsBuilder();
		
		gen.addOldCertId(userCert);
		return gen.generate();
	}
}
