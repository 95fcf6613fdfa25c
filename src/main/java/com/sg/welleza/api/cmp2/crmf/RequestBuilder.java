package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp.UserInfo;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public abstract class RequestBuilder {
	
	/**
	 * These values double as PKIBody choice tag numbers; subclasses tag their bodies with them.
	 */
	public static final int IR = 0;							// 신규발급 요청
	public static final int IP = 1;							// 신규발급 응답
	public static final int CR = 2;							// 신규발급 프로시저 (일반적으로사용하지않음) Mac Enveloped 정보내에 IDN/비번 정보 재송 CRMF
	public static final int CP = 3;							// 신규발급 프로시저 (일반적으로사용하지않음) Mac Enveloped 정보내에 IDN/비번 정보 재송 CRMF
	public static final int P10CR = 4;						// PKCS#10 포맷의 발급요청 메시지
	public static final int POPDECC = 5;					// 서버의 ( Signed Random ) 전달 요청
	public static final int POPDECR = 6;					// 서버의 ( Signed Random ) 전달
	public static final int KUR = 7;						// 갱신요청
	public static final int KUP = 8;						// 갱신응답
	public static final int KRR = 9;						// 재발급 ( 복구시 시작 ) 요청
	public static final int KRP = 10;						// 재발급 ( 복구시 시작 ) 응답
	public static final int RR = 11;						// 폐기 요청
	public static final int RP = 12;						// 폐기 응답
	public static final int CCR = 13;						// 교차 요청
	public static final int CCP = 14;						// 교차 응답
	public static final int CKUANN = 15;					// 교차인증서 업데이트 인증서 공지
	public static final int CANN = 16;						// 교차인증서 공지
	public static final int RANN = 17;						// 자신의 DN 변경시 공지
	public static final int CRLANN = 18;					// CRL 생성시 CRL 공지
	public static final int PKICONF = 19;					// PKI Confirm Message
	public static final int NESTED = 20;					// for the same treatement with 9 and 11
	public static final int GENM = 21;						// GEN MSG
	public static final int GENP = 22;						// GEN REP
	public static final int ERROR = 23;						// PKI Error Message
	public static final int CERTCONF = 24;					// not Support
	public static final int POLLREQ = 25;					// not Support
	public static final int POLLREP = 26;					// not Support
	
	private static RequestBuilder instance = null;
	
	/**
	 * Returns a new builder on every call; only IR, KUR, RR, KRR, PKICONF and GENM are supported,
	 * every other type throws IllegalArgumentException.
	 */
	public static synchronized RequestBuilder getInstance(final int messageType, UserInfo userInfo) {
		
		switch(messageType) {
			case RequestBuilder.IR	: return new IR(userInfo);
			case RequestBuilder.KUR	: return new KUR(userInfo);
			case RequestBuilder.RR	: return new RR(userInfo);
			case RequestBuilder.KRR	: return new KRR(userInfo);
			case RequestBuilder.PKICONF	: return new PKICONF(userInfo);
			case RequestBuilder.GENM : return new GENM(userInfo);
		}
		
		throw new IllegalArgumentException("Illegal Message Type ,TYPE=" + messageType);
	}

	/**
	 * Shared with subclasses, which read certificates, keys and credentials from it when building.
	 */
	protected UserInfo userInfo;

	
	public RequestBuilder(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Request Message를 생성하여 CMP Request Message객체를 반환한다.
	 * 다른 파라미터를 전달하기 위한 용도로 Map을 사용함.
	 * @return CMP Request Message
	 */
	public abstract PKIMessage getRequest(Map param) throws CMPException;
	
	/**
	 * Subclasses get a null map: PKICONF rejects it with IllegalArgumentException and RR falls
	 * back to its default reason.
	 */
	public PKIMessage getRequest() throws CMPException {
		return getRequest(null);
	}
	/**
	 * Random generator for nonces
	 */
	static final Random random = new SecureRandom();
	
	/**
	 * 20 fresh random bytes per call.
	 */
	byte[] newNonce() {
		
		byte[] nonce = new byte[20];
		random.nextBytes(nonce);
		return nonce;
	}
	
}
