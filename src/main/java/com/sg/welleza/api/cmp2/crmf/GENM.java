/*
 * Builds a general message request that asks the CA for its protection certificate, its signing
 * and encryption key pair types and its preferred symmetric algorithm, protected by a
 * password-based MAC. getRequest fills a PKIMessageBuilder keyed by the user's reference number
 * and authorization code. It takes the sender and key identifier from the sign certificate when
 * there is one, and wraps getMsgContent as the body.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;

import java.security.InvalidKeyException;
import java.util.Map;

/**
 * 일반 메시지(GenMsg) 요청시 사용하는 RequestMessage를 생성하기 위한 클래스
 * 
 */
public class GENM extends RequestBuilder {
	/**
	 * 생성자
	 * 
	 * @param userInfo
	 */
	public GENM(UserInfo userInfo) {
		super(userInfo);
	}

	@Override
	public PKIMessage getRequest(Map param) throws CMPException {
		PKIMessageBuilder gen = 
			new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			// Blank names stand in first; a sign certificate, when present, replaces the sender
			// below, while the recipient stays blank.
			gen.setSender(" ");
			gen.setRecipient(" ");
			gen.setSenderNonce(super.newNonce());
			if(userInfo.getSignCert() != null) {
				gen.setSender(userInfo.getSignCert());
				gen.setSenderKID(userInfo.getSignCert().getSerialNumber().getBytes());
			} else {
				// Without a sign certificate, the bytes of the reference number serve as the
				// sender key identifier.
				gen.setSenderKID(userInfo.getReferNumber().getBytes());
			}
				
			gen.setMessageTime(null);
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, GENM, getMsgContent())));
			
			return gen.generate(CMPObjectIdentifiers.passwordBasedMac);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
	
	GenMsgContent getMsgContent() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Each entry carries only an info type with no value, which asks the CA to return that
		// value.
		v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, null));
		v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_signKeyPairTypes, null));
		v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_encKeyPairTypes, null));
		v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_preferredSymAlg, null));
		
		return GenMsgContent.getInstance(new DERSequence(v));
	}
}
