package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.x509.ReasonFlags;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageType;
import com.sg.welleza.api.cmp2.impl.PKIStatusInfoParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>인증서 폐지 요청시 사용하는 명령어를 실행하기 위한 클래스</p>
 * 
 */
public class Revocation extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;
	
	private CMPConnection conn;
	private int reasonFlag = ReasonFlags.keyCompromise;
	private UserInfo userInfo;
	private SGCertificate issuerCert;
	
	/**
	 * 폐지 요청시 사용하는 생성자
	 * 
	 * @param userInfo
	 */
	public Revocation(UserInfo userInfo) {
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
	 * UserInfo 정보를 설정하기 위한 setter
	 *
	 * @param userInfo UserInfo객체
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * CA 정보를 설정하기 위한 setter
	 * 
	 * @param issuerCert	CA 정보를 포함하고 있는 SGCertificate 객체
	 */
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	/**
	 * <p>인증서 폐지 사유 설정</p>
	 * 
	 * @param reasonFlag 인증서 폐지 사유
	 */
	public void setReason(int reasonFlag) {
		this.reasonFlag = reasonFlag;
	}
	
	@Override
	public void execute() throws CMPException {
		if(conn == null)
			throw new IllegalStateException("Connection is not set");
		
		try {
			// build Request Message
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ReasonFlag", new Integer(reasonFlag));
			PKIMessage request = RequestBuilder.getInstance(RequestBuilder.RR, userInfo).getRequest(param);
			
			// send and receive
			byte[] cmpResponse = conn.sendAndReceive(request.getDEREncoded());
			
			// parsing and verify
			PKIMessageParser response = new PKIMessageParser(userInfo);
			response.setIssuerCert(this.issuerCert);
			response.setRequestMessage(request);
			response.parse(cmpResponse);
			response.verify();
			
			if(response.getBody().getType() != 12)
				throw new IllegalStateException(
						"Invalid Response TagNo=" + response.getBody().getType());
			
			// parsing RevRepContent 
			RevRepContent revrep = 
				RevRepContent.getInstance(response.getBody().getContent().getDERObject());
			PKIStatusInfo[] status =  revrep.getStatus();
			PKIStatusInfoParser siParser = null;
			for(int i=0;i<status.length;i++) {
				siParser = new PKIStatusInfoParser(status[i]);
				siParser.verity();
			}
			
			// eventOnSuccess
			eventOnSuccess(null);
			
		}catch (IOException e) {
			throw new CMPException(e);
		}catch(SGCryptoException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		}
	}
}
