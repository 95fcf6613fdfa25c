/*
 * Sends a CMP revocation request (rr) carrying a reason code and checks the reply. The connection
 * must be set before execute. The reply is verified, its body type must be 12 (rp), and each
 * PKIStatusInfo in it is then checked in turn. eventOnSuccess receives null, because the command
 * stores no result.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.x509.ReasonFlags;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.PKIStatusInfoParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Revocation extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;
	
	private CMPConnection conn;
	
	/**
	 * Defaults to key compromise until setReason is called; the value is sent as an Integer under
	 * the key "ReasonFlag".
	 */
	private int reasonFlag = ReasonFlags.keyCompromise;
	
	private UserInfo userInfo;
	
	private SGCertificate issuerCert;
	
	public Revocation(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	
	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}
	
	
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	
	public void setReason(int reasonFlag) {
		this.reasonFlag = reasonFlag;
	}
	
	
	@Override
	public void execute() throws CMPException {
		// This is thrown before the try block, so it is never turned into a CMPException.
		if ( conn == null ) {
			throw new IllegalStateException("Connection is not set");
		}
		
		try {
			
			Map param = new HashMap();
			param.put("ReasonFlag", new Integer(reasonFlag));
			
			// 11: 폐지 요청 (rr)
			PKIMessage request = RequestBuilder.getInstance(RequestBuilder.RR, userInfo).getRequest(param);
			
			byte body[] = conn.sendAndReceive(request.getDEREncoded());
			
			PKIMessageParser parser = new PKIMessageParser(userInfo);
			parser.setIssuerCert(issuerCert);
			parser.setRequestMessage(request);
			parser.parse(body);
			// Here the message is verified before its body type is checked, which is the reverse
			// of the order in key update and key recovery.
			parser.verify();
			
			// 12: 폐지 응답 (rp)
			if ( parser.getBody().getType() != 12 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getType()); 
			}
			
			RevRepContent revrep = RevRepContent.getInstance(parser.getBody().getContent().getDERObject());
			PKIStatusInfo[] status = revrep.getStatus();
			
			PKIStatusInfoParser statusParser = null;
			// Each status entry is checked with its own parser, and the first one whose check
			// throws stops the loop. An empty array skips the loop and still counts as success.
			for (int i = 0; i < status.length; i++) {
				statusParser = new PKIStatusInfoParser(status[i]);
				statusParser.verity();
			}
			
			eventOnSuccess(null);
		} catch ( IOException ex ) {
			throw new CMPException ( ex );
		} catch ( SGCryptoException ex1 ) {
			throw new CMPException ( ex1 );
		} catch ( SGException ex2 ) {
			throw new CMPException( ex2 );
		}
	}
}
