package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.CertRepMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 갱신시 사용하는 명령어를 실행하기 위한 클래스
 * 
 */
public class KeyUpdate extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;
	
	private CMPConnection conn;
	private UserInfo userInfo;
	private int keyGenPosition = 0;
	private boolean keyBackup = false;
	private SGCertificate signCert;
	private SGCertificate kmCert;
	private byte[] caPubs;
	private SGCertificate issuerCert;
	
	/**
	 * 갱신 요청시 사용하는 생성자
	 * 
	 * @param userInfo
	 */
	public KeyUpdate(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Connection 설정을 위한 setter
	 * 
	 * @param conn 설정할 CMPConnection 객체
	 */
	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}
	
	/**
	 * <p>UserInfo 정보를 설정하기 위한 setter</p>
	 * 
	 * @param userInfo UserInfo객체
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * <p>키생성 위치 설정</p>
	 * 
	 * @param position 키생성 위치
	 */
	public void setKeyGenPosition(int position) {
		this.keyGenPosition = position;
	}
	
	/**
	 * <p>키백업 설정</p>
	 * 
	 * @param keyBackup true - 키백업 설정, false - 키백업 해제
	 */
	public void setKeyBackup(boolean keyBackup) {
		this.keyBackup = keyBackup;
	}
	
	/**
	 * <p>CA 인증서 설정</p>
	 * 
	 * @param issuerCert CA 인증서
	 */
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	@Override
	public void execute() throws CMPException {
		if(conn == null)
			throw new IllegalStateException("Connection is not set");
		
		try {
			// build Request Message
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("keyGenPosition", Integer.toString(keyGenPosition));
			param.put("keyBackup", Boolean.toString(keyBackup));
			param.put("issuerCert", issuerCert);
			PKIMessage request = RequestBuilder.getInstance(RequestBuilder.KUR, userInfo).getRequest(param);
			
			// send and receive
			byte[] cmpResponse = conn.sendAndReceive(request.getDEREncoded());
			
			// parsing and verify
			PKIMessageParser response = new PKIMessageParser(userInfo);
			response.setIssuerCert(this.issuerCert);
			response.setRequestMessage(request);
			response.parse(cmpResponse);
			response.verify();
			if(response.getBody().getType() != 8)
				throw new IllegalStateException(
						"Invalid Response TagNo=" + response.getBody().getType());
			
			// parsing CertRep Message
			CertRepMessageParser repParser = new CertRepMessageParser(
					userInfo.getSignKeyPair().getPrivate(), 
					(userInfo.getKmKeyPair() != null) ? userInfo.getKmKeyPair().getPrivate() : null);
			repParser.parse(response.getBody().getContent());
			response.verify();
			
			int certSize = repParser.getCertificates().size();
			caPubs = repParser.getCaPubs();			
			// get SignCert
			signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
			if(certSize > 1) {
				// get KmCert
				kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));
			}
			
			// eventOnSuccess
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("signCert", signCert);
			if(certSize > 1) 
				data.put("kmCert", kmCert);
			data.put("caPubs", caPubs);
			eventOnSuccess(data);
			
			// send Certificate Confirm message
			Confirm cc = new Confirm(userInfo);
			cc.setConnection(conn);
			cc.setSenderNonce(response.getHeader().getRecipNonce().getOctets());
			cc.setRecipNonce(response.getHeader().getSenderNonce().getOctets());
			cc.setPrivateKey(userInfo.getSignPriKey());
			cc.execute();
		
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGCryptoException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		}
	}

	/**
	 * <p>갱신한 서명용인증서 반환</p>
	 * 
	 * @return 서명용인증서
	 */
	public SGCertificate getSignCert() {
		return this.signCert;
	}

	/**
	 * <p>갱신한 암호화용인증서 반환</p>
	 * 
	 * @return 암호화용인증서
	 */
	public SGCertificate getKmCert() {
		return this.kmCert;
	}
	
	/**
	 * <p>실행 결과로부터 얻은 caPubs 정보 반환</p>
	 * 
	 * @return caPubs 정보
	 */
	public byte[] getCaPubs() {
		return this.caPubs;
	}
}
