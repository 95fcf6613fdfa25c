package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Sends the pkiconf that ends a certificate transaction and checks the CA's pkiconf reply.
 */
public class Confirm extends Command implements CMPCommand, PKIMessageType {
	private CMPConnection conn;
	private UserInfo userInfo;
	private byte[] sessionKey;
	private SGPrivateKey privateKey;
	private SGCertificate issuerCert;
	private byte[] senderNonce;
	private byte[] recipNonce;

	public Confirm(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}

	/** The session key of the CA's reply: the confirm is MAC-protected with it. */
	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	/** The confirm is signed with this key instead. */
	public void setPrivateKey(SGPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * The CA certificate that verified the reply being confirmed: it verifies the CA's pkiconf
	 * too. Without it, the user's issuer certificate is used.
	 */
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setSenderNonce(byte[] senderNonce) {
		this.senderNonce = senderNonce;
	}

	public void setRecipNonce(byte[] recipNonce) {
		this.recipNonce = recipNonce;
	}

	public void execute() throws CMPException {
		if (conn == null) {
			throw new IllegalStateException("Connection is not set");
		}
		HashMap param = new HashMap();
		if (sessionKey != null) param.put("SessionKey", sessionKey);
		if (privateKey != null) param.put("PrivateKey", privateKey);
		param.put("SenderNonce", senderNonce);
		param.put("RecipNonce", recipNonce);
		PKIMessage request = RequestBuilder.getInstance(RequestBuilder.PKICONF, userInfo).getRequest(param);
		try {
			PKIMessageParser response = new PKIMessageParser(userInfo);
			response.setIssuerCert(issuerCert != null ? issuerCert : userInfo.getIssuerCert());
			response.setRequestMessage(request);
			response.parse(conn.sendAndReceive(request.getDEREncoded()));
			response.verify();
			if (response.getBody().getType() != PKICONF) {
				throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType());
			}
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		}
		eventOnSuccess(null);
	}
}
