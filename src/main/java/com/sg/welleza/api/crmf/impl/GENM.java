package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;

import java.security.InvalidKeyException;
import java.util.Map;

/**
 * <b>Request CA certificate</b><p>
 * Builds a general message (genm) asking for the CA certificate.<br>
 */
public class GENM extends RequestBuilder {
	
	/**
	 * Builds a general message (genm) asking for the CA certificate; the only entry is an
	 * InfoTypeAndValue with the type OID and no value.
	 */
	public GENM(UserInfo userInfo) {
		super(userInfo);
	}
	
	@Override
	public PKIMessage getRequest(Map param) throws CMPException {
		PKIMessageBuilder gen = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try {
			// GenMsg Content 생성
			GenMsgContent content = 
				GenMsgContent.getInstance(
					new DERSequence(
						new InfoTypeAndValue(
							new DERObjectIdentifier("1.3.6.1.5.5.7.4.1"),
							null
						)));
			
			// 기본정보 설정
			gen.setSender(" ");
			// The blank sender stays only when no signing certificate is set; otherwise the
			// certificate below replaces it.
			gen.setRecipient(" ");
			if (userInfo.getSignCert() != null){
				gen.setSender(userInfo.getSignCert());
				// The key id is the certificate serial string as default-charset bytes, or the
				// reference number when there is no signing certificate.
				gen.setSenderKID(userInfo.getSignCert().getSerialNumber().getBytes());
			}
			else
				gen.setSenderKID(userInfo.getReferNumber().getBytes());
			
			// 요청정보 설정 (CA Cert)
			gen.setMessageTime(null);
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, GENM, content)));
			
			return gen.generate(true);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e) {
			throw new CMPException(e);
		}
	}
}
