/*
 * Runs one CMP key-update exchange: builds a kur request from the user info and the values set
 * through the setters, sends it, checks that the reply is a kup, and parses it with the user's
 * private keys. The connection must be set before execute; issuerCert is used both to build the
 * request and to check the reply. The new signing certificate, an optional km certificate and
 * caPubs are stored for the getters and passed to eventOnSuccess. A Confirm signed with the user's
 * signing private key then acknowledges the reply, using its nonces swapped.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;

public class KeyUpdate extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;
	
	private CMPConnection conn;
	private UserInfo userInfo;
	
	/**
	 * Sent as a decimal string, for example 2 becomes "2"; defaults to 0.
	 */
	private int keyGenPosition = 0;
	private boolean keyBackup = false;
	
	private SGCertificate signCert;
	private SGCertificate kmCert;
	private byte[] caPubs;
	
	private SGCertificate issuerCert;
	
	public KeyUpdate(UserInfo userInfo) {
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
		// This is checked outside the try block, so the caller gets the IllegalStateException
		// itself rather than a CMPException.
		if ( conn == null ) {
			throw new IllegalStateException("Connection is not set");
		}
		
		try {
			HashMap param = new HashMap();
			param.put("keyGenPosition", new StringBuilder().append(keyGenPosition).toString());
			param.put("keyBackup", Boolean.toString(keyBackup));
			param.put("issuerCert", this.issuerCert);
			
			// 7: 키갱신 요청 (kur)
			PKIMessage request = RequestBuilder.getInstance(RequestBuilder.KUR, userInfo).getRequest(param);
			
			byte body[] = conn.sendAndReceive(request.getDEREncoded());
			
			PKIMessageParser response = new PKIMessageParser(userInfo);
			response.setIssuerCert(issuerCert);
			response.setRequestMessage(request);
			response.parse(body);
						
			// 키갱신 요청에 대한 응답(kup, 8) 체크를 함.
			if ( response.getBody().getType() != 8 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType()); 
			} 
			
		
			// EncryptedPart 복호화용 개인키
			CertRepMessageParser repParser = null;
			// The km private key is passed only when the user holds a km key pair; otherwise the
			// parser receives null for it.
			if ( userInfo.getKmKeyPair() != null ) {
				repParser = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(), userInfo.getKmKeyPair().getPrivate());
			} else {
				repParser = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(), null);
			}
			repParser.parse(response.getBody().getContent());
			// The content is parsed before the message is verified; because the fields are set
			// only after this line, a failed check leaves earlier results unchanged.
			response.verify(); // Verify PKIMessage
				
			this.caPubs = repParser.getCaPubs();
			
			// Index 0 is taken as the signing certificate.
			this.signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
			// Unlike key recovery, the choice depends on the user's km key pair and not on the
			// list size: with a km key pair the reply must hold a second certificate or get(1)
			// fails, and without one kmCert is reset to null.
			if ( userInfo.getKmKeyPair() != null ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));
			} else {
				this.kmCert = null;
			}
			
			HashMap data = new HashMap();
			data.put("signCert", this.signCert); 
			data.put("kmCert", this.kmCert);
			data.put("caPubs", this.caPubs);
			// Listeners are notified before the confirmation is sent, so a failure in Confirm
			// arrives after the success event.
			eventOnSuccess(data);

			// sign Confirm to CA Request Message
			Confirm cc = new Confirm(userInfo);
			cc.setConnection(conn);
			cc.setIssuerCert(issuerCert);
			// The reply's recipNonce becomes the confirm's senderNonce, and the reply's
			// senderNonce becomes its recipNonce.
			cc.setSenderNonce(response.getHeader().getRecipNonce().getOctets());
			cc.setRecipNonce(response.getHeader().getSenderNonce().getOctets());
			// The confirmation is given the signing private key, whereas key recovery gives
			// Confirm a session key.
			cc.setPrivateKey(userInfo.getSignPriKey());
			cc.execute();
		} catch ( IOException ex ) {
			throw new CMPException ( ex );
		} catch ( SGCryptoException ex1 ) {
			throw new CMPException ( ex1 );
		} catch ( SGException ex2 ) {
			throw new CMPException ( ex2 );
		}
	}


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
