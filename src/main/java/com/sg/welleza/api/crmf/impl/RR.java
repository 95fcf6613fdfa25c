/*
 * Builds a revocation request for the signing certificate and, when present, the key-management
 * certificate, signed with the signing private key. getRequest resolves the reason and sets a
 * header whose sender is the signing certificate. generateRevReqContent then adds one revocation
 * detail per certificate, each naming its certificate by serial number and carrying the same
 * reason.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevReqContent;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ReasonFlags;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.CertTemplateBuilder;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * <b>Revoke Certificate</b><p>
 */
public class RR extends RequestBuilder {	
	public RR(UserInfo userInfo) {
		super(userInfo);
	}

	@Override
	public PKIMessage getRequest(Map param) throws CMPException {		
		byte[] senderNonce = new byte[128];
		new SecureRandom().nextBytes(senderNonce);
			
		// ReasonFlag must be an Integer if present; when absent it defaults to keyCompromise.
		Integer reasonFlag = (Integer)param.get("ReasonFlag");
		if (reasonFlag == null) reasonFlag = new Integer(ReasonFlags.keyCompromise); 
		
		// Unlike the other builders, this one is given no reference number or auth code, and no
		// message time is set; the message is protected by signature only.
		PKIMessageBuilder gen = new PKIMessageBuilder();
		
		try {
			// 기본정보 설정
			gen.setSender(userInfo.getSignCert());
			gen.setRecipient(" ");
			gen.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			gen.setSenderNonce(senderNonce);
			
			// 요청정보 설정
			gen.setBody(PKIBody.getInstance(new DERTaggedObject(true, RR, generateRevReqContent(reasonFlag.intValue()))));
			
			return gen.generate(userInfo.getSignPriKey());
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		} catch (InvalidKeyException e){
			throw new CMPException(e);
		}
	}

	public RevReqContent generateRevReqContent(int reasonFlag) throws IOException, SGException{
		// A missing signing certificate fails with IllegalArgumentException, even when a km
		// certificate is set.
		if (userInfo.getSignCert() == null)
			throw new IllegalArgumentException("Signature Certificate is not setted.");
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(generateRevDetails(0, userInfo.getSignCert(), reasonFlag));		
		// The km entry uses the same reason as the signing entry; there is no separate km reason.
		if (userInfo.getKmCert() != null)
			v.add(generateRevDetails(1, userInfo.getKmCert(), reasonFlag));
		
		return RevReqContent.getInstance(new DERSequence(v));
	}
	
	DERSequence generateRevDetails(int id, SGCertificate userCert, int reasonFlag) throws IOException, SGException{
		
		CertTemplateBuilder gen = new CertTemplateBuilder();
		// The serial number string is parsed as decimal; e.g. "1024" gives 1024. A string with hex
		// letters throws NumberFormatException, which escapes getRequest unwrapped.
		gen.setSerialNumber(new java.math.BigInteger(userCert.getSerialNumber()));
		gen.generate();
		
		// RFC 2510 RevDetails { certDetails, revocationReason }, which 1.46 cannot build
		return new DERSequence(new ASN1Encodable[] { gen.generate(), new ReasonFlags(reasonFlag) });
	}
}
