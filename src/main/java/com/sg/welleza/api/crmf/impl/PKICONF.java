/*
 * Builds a confirmation that echoes the nonces of an earlier exchange and picks its protection
 * from the parameters. It requires RecipNonce and SenderNonce, then chooses one of three branches.
 * A SessionKey gives a MAC keyed by the session key, a PrivateKey gives a signature, and otherwise
 * the MAC uses the auth code.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.StringUtils;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;

/**
 * <b>Confirm Certificate</b><p>
 */
public class PKICONF extends RequestBuilder {		
	public PKICONF(UserInfo userInfo) {
		super(userInfo);
	}

	@Override
	public PKIMessage getRequest(Map param) throws CMPException {
		// A null map or a missing nonce fails here with IllegalArgumentException, before any
		// builder is created.
		if (param == null || param.get("RecipNonce") == null || param.get("SenderNonce") == null)
			throw new IllegalArgumentException("Illegal Parameter: Parameter is null!");
		
		// The MAC secret is the session key rendered by bin2str, then lowercased, or the auth code
		// when there is no session key.
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), param.get("SessionKey") == null ? userInfo.getAuthCode() : StringUtils.bin2str((byte[])param.get("SessionKey")).toLowerCase());
		
		try {
			// 기본정보 설정
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setMessageTime(new Date());
			// Both nonces are passed in unchanged; unlike the request builders, no new nonce is
			// generated here.
			gen.setSenderNonce((byte[])param.get("SenderNonce"));
			gen.setRecipientNonce((byte[])param.get("RecipNonce"));
			
			// 요청정보 설정
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, PKICONF, new PKIConfirmContent())));
			
			// SessionKey is checked first, so when both SessionKey and PrivateKey are given, the
			// session-key MAC wins and the private key is ignored.
			if (param.get("SessionKey") != null) {
				gen.setSenderKID(userInfo.getAuthCode().getBytes());
				gen.setProtectionAlg(PKCSObjectIdentifiers.id_PasswordBasedMAC);
		
				return gen.generate(true);
			} else if (param.get("PrivateKey") != null) {
				gen.setSenderKID("".getBytes());
				gen.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
		
				return gen.generate((SGPrivateKey)param.get("PrivateKey"));
			} else { // default Protection
				// This is the same MAC setup as the session-key branch, but the builder's secret
				// here is the auth code.
				gen.setSenderKID(userInfo.getAuthCode().getBytes());
				gen.setProtectionAlg(PKCSObjectIdentifiers.id_PasswordBasedMAC);
				
				return gen.generate(true);
			}
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
}
