/*
 * Builds the CMP PKIConfirm message, whose body is the explicitly tagged [19] NULL content.
 * getRequest copies the SenderNonce and RecipNonce byte arrays from the param map into the header
 * unchanged. A PrivateKey entry selects a sha1WithRSAEncryption signature; without one, the
 * message is protected by a password-based MAC. A SessionKey entry changes both the secret given
 * to PKIMessageBuilder and the sender KID.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.StringUtils;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;

/**
 * PKIConfirm 메시지 구현 클래스
 * PKIConfirm 메시지 규격은 다음과 같이 구성된다.
 * 
 * PKIMessage :: 
 * 		header	 	
 * 		body 		[19] PKIConfirm,	
 * 		protection 	[0]  PKIProtection OPTIONAL 
 * 
 * PKIConfirm ::= NULL
 * 
 * PKIProtection == signature 또는 PasswordBasedMAC
 * 
 * 수신인증서( extraCert ) 를 생성하지 않아도 됨.
 */

public class PKICONF extends RequestBuilder {

	public PKICONF(UserInfo userInfo) {
		super(userInfo);
	}
	
	public PKIMessage getRequest(final Map param) throws CMPException {
		
		// Both nonces are required, and a null map is rejected with IllegalArgumentException
		// before any builder is created.
		if(param == null || param.get("RecipNonce") == null || param.get("SenderNonce") == null) 
			throw new IllegalArgumentException("Illegal Parameter: Parameter is null!");
		
		// The second argument is the auth code, unless a SessionKey is present; then the session
		// key bytes are converted by StringUtils.bin2str and lowercased.
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), param.get("SessionKey") == null ? userInfo.getAuthCode() : StringUtils.bin2str((byte[])param.get("SessionKey")).toLowerCase());
		
		try {
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			gen.setSenderNonce((byte[])param.get("SenderNonce"));
			gen.setRecipientNonce((byte[])param.get("RecipNonce"));
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, PKICONF, new PKIConfirmContent())));
			
			if( param.get("PrivateKey") != null ) {
				gen.setSenderKID("".getBytes());
				return gen.generate(PKCSObjectIdentifiers.sha1WithRSAEncryption, (SGPrivateKey)param.get("PrivateKey")); // signature
			}
			else {
				/**
				 * PKIMessage를 만들때 사용한 SessionKey가 없으면 본인의 RefNumber를 사용하여 MAC 생성
				 */
				if( param.get("SessionKey") != null ) 		gen.setSenderKID(userInfo.getAuthCode().getBytes());
				else 										gen.setSenderKID(userInfo.getReferNumber().getBytes());
	
				// The KID set just above pairs with the secret chosen at construction: with a
				// SessionKey the auth code becomes the KID, and without one the refer number does.
				return gen.generate(PKCSObjectIdentifiers.id_PasswordBasedMAC);
			}
			
		} catch (SGException se) {
			throw new CMPException(se);
		} catch (InvalidKeyException ike) {
			throw new CMPException(ike);
		}
	}
}
