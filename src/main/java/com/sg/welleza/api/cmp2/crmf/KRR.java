/*
 * Builds a password-MAC-protected CMP key recovery request, reusing IR's certificate request
 * generation and changing only the body tag and how the sender nonce is made. The inherited
 * keyGenPosition and keyBackup fields are set from the parameter map before
 * generateCertReqMessages reads them.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * <p>키 복구 요청시 사용하는 RequestMessage를 생성하기 위한 클래스<br/>IR을 상속 받음.</p>
 * 
 *
 */
public class KRR extends IR {
	/**
	 * 생성자
	 * 
	 * @param userInfo
	 */
	public KRR(UserInfo userInfo) {
		super(userInfo);
	}
	
	@Override
	/**
	 * <p>CMP 표준 RequestMessage를 생성함.</p>
	 */
	public PKIMessage getRequest(Map param) throws CMPException {
		SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");
		// Both options are passed as strings: a missing keyGenPosition becomes 0 and a non-numeric
		// one throws NumberFormatException; keyBackup is true only for the text "true", ignoring
		// case.
		this.keyGenPosition = (param.get("keyGenPosition") == null) ? 0 : Integer.parseInt((String)param.get("keyGenPosition"));
		this.keyBackup = (param.get("keyBackup") == null) ? false : Boolean.valueOf((String)param.get("keyBackup"));
		
		// This uses a 128-byte nonce from java.util.Random, not the inherited newNonce.
		byte[] senderNonce = new byte[128];
		new Random().nextBytes(senderNonce);
		
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			gen.setSenderKID(userInfo.getReferNumber().getBytes());
			gen.setSenderNonce(senderNonce);
			// The KRR tag marks the body as a key recovery request; its content matches an IR
			// body.
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, KRR, generateCertReqMessages(issuerCert))));
		
			// The MAC is keyed from the reference number and auth code given to the builder.
			return gen.generate(PKCSObjectIdentifiers.id_PasswordBasedMAC);
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
}
