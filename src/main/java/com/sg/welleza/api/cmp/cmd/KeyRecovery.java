/*
 * Runs one CMP key-recovery exchange: builds a krr request from the user info and the values set
 * through the setters, sends it, parses and checks the krp reply, and has the reply parser open
 * encrypted parts with the user's private keys. The connection must be set before execute;
 * issuerCert is used both to build the request and to check the reply. The recovered certificates
 * and caPubs are kept for the getters and passed to eventOnSuccess. A Confirm command then answers
 * the CA with the reply's nonces swapped and the session key taken from the reply.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.KeyRecRepContentParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

public class KeyRecovery extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;
	
	private CMPConnection conn;
	private UserInfo userInfo;
	private SGCertificate issuerCert;
	private SGCertificate signCert;
	private SGCertificate kmCert;
	private byte[] caPubs;

	/**
	 * Sent in the request as a decimal string, for example 1 becomes "1"; defaults to 0.
	 */
	private int keyGenPosition = 0;
	/**
	 * Sent as the string "true" or "false".
	 */
	private boolean keyBackup = false;
	
	
	public KeyRecovery(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	
	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}

	
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	
	public void setKeyGenPosition(int keyGenPosition) {
		this.keyGenPosition = keyGenPosition;
	}
	
	
	public void setKeyBackup(boolean keyBackup) {
		this.keyBackup = keyBackup;
	}
	
	
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	
	@Override
	public void execute() throws CMPException {
		// This is checked before the try block, so the IllegalStateException reaches the caller as
		// it is and is never wrapped in a CMPException.
		if ( conn == null ) {
			throw new IllegalStateException("Connection is not set");
		}
		
		try {			
			HashMap param = new HashMap();
			param.put("keyGenPosition", new StringBuilder().append(keyGenPosition).toString());
			param.put("keyBackup", Boolean.toString(keyBackup));
			param.put("issuerCert", this.issuerCert);
			
			// 9: 키복구 요청 (krr)
			PKIMessage request = RequestBuilder.getInstance(RequestBuilder.KRR, userInfo).getRequest(param);
			
			byte[] received = conn.sendAndReceive(request.getDEREncoded());
			
			PKIMessageParser response = new PKIMessageParser(userInfo);
			response.setIssuerCert(this.issuerCert);
			// The parser is given both the request and the issuer certificate before parse, so it
			// has them when it reads the reply.
			response.setRequestMessage(request);
			response.parse(received);
						
			// 키복구 요청에 대한 응답(krp, 10) 체크를 함.
			if ( response.getBody().getType() != 10 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType()); 
			} 
			
			// EncryptedPart 복호화용 개인키
			SGPrivateKey signPrikey = null;
			SGPrivateKey kmPrikey = null;
			
			// The signing private key is always passed; the km private key is passed only when a
			// km key pair exists, otherwise the parser gets null.
			signPrikey = userInfo.getSignKeyPair().getPrivate();
			if ( userInfo.getKmKeyPair() != null ) {
				kmPrikey = userInfo.getKmKeyPair().getPrivate();
			}
			KeyRecRepContentParser repParser = new KeyRecRepContentParser(signPrikey, kmPrikey);
			repParser.parse(response.getBody().getContent());
			// The content is parsed before the message is verified, but no field is assigned until
			// verify returns, so a failed check leaves earlier results in place.
			response.verify(); // Verify PKIMessage
				
			this.caPubs = repParser.getCaPubs();
			
			// The first certificate in the reply is taken as the signing certificate; an empty
			// list fails at get(0).
			this.signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
			// A km certificate is read only when the reply holds at least two; otherwise kmCert
			// keeps whatever value it already had.
			if ( repParser.getCertificates().size() > 1 ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));
			}
				
			HashMap data = new HashMap();
			data.put("signCert", this.signCert); 
			data.put("kmCert", this.kmCert);
			data.put("caPubs", this.caPubs);
			// The success event fires before the confirmation is sent, so an error in Confirm is
			// thrown after listeners have already received the data.
			eventOnSuccess(data);

			Confirm cc = new Confirm(userInfo);
			cc.setConnection(conn);
			cc.setIssuerCert(this.issuerCert);
			// Nonces are swapped: the reply's recipNonce becomes the confirm's senderNonce, and
			// the reply's senderNonce becomes its recipNonce.
			cc.setSenderNonce(response.getHeader().getRecipNonce().getOctets());
			cc.setRecipNonce(response.getHeader().getSenderNonce().getOctets());
			cc.setSessionKey(repParser.getSessionKey());
			cc.execute();			
		} catch ( IOException ex ) {
			// The checked library exceptions are all rethrown as CMPException with the original as
			// cause.
			throw new CMPException ( ex );
		} catch ( SGCryptoException ex1 ) {
			throw new CMPException ( ex1 );
		} catch ( SGException ex2 ) {
			throw new CMPException ( ex2 );
		}
	}


	/**
	 * Null until an execute call has got as far as storing the results.
	 */
	public SGCertificate getSignCert() {
		return signCert;
	}


	public SGCertificate getKmCert() {
		return kmCert;
	}


	public byte[] getCaPubs() {
		return caPubs;
	}
}
