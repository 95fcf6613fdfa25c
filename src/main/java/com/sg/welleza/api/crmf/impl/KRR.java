/*
 * Builds a key recovery request that matches IR's initialization request in every part except the
 * body tag. It reads the same three map entries into the inherited fields and fills the same
 * MAC-protected header with a fresh nonce. It then reuses IR.generateCertReqMessages, so the
 * signing and optional key-management requests, archive options and registration info behave as
 * they do there.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

public class KRR extends IR{
	public KRR(UserInfo userInfo) {
		super(userInfo);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public PKIMessage getRequest(Map param) throws CMPException {
		// These fields must be set before generateCertReqMessages runs, because its helpers read
		// issuerCert and keyBackup.
		this.issuerCert = (SGCertificate)param.get("issuerCert");
		this.keyGenPosition = (param.get("keyGenPosition")==null)?0:Integer.parseInt((String)param.get("keyGenPosition"));
		this.keyBackup = (param.get("keyBackup")==null)?false:Boolean.valueOf((String)param.get("keyBackup")).booleanValue();
				
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
		
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			// 기본정보 설정
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			gen.setProtectionAlg(PKCSObjectIdentifiers.id_PasswordBasedMAC);
			gen.setSenderKID(userInfo.getReferNumber().getBytes());
			gen.setSenderNonce(senderNonce);
			
			// Only the KRR tag differs from IR's body.
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, KRR, generateCertReqMessages())));
			
			return gen.generate(true);
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
}
