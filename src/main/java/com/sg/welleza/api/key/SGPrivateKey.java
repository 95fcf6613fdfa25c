package com.sg.welleza.api.key;

import java.security.PrivateKey;

/**
 * Sign/ecrypt에 사용될 개인키를 표현하기 위한 인터페이스.<br>
 * 모든 KEY는 SGPrivateKey인터페이스를 사용하여 키를 표현한다.
 */

public interface SGPrivateKey extends SupportKeyIdentification {	
	
	/**
	 * These fields hide the same-named ones in SupportKeyIdentification. Their values must stay
	 * equal, because SGKeyFactory compares against those. TZ, NFC and SS_TEE are declared only
	 * here; JCE is declared only there.
	 */
	public String NPKI_TYPE = "NPKI";
	public String GPKI_TYPE = "GPKI";
	public String EPKI_TYPE = "EPKI";
	public String HSM_TYPE = "HSM";
	public String TZ_TYPE = "TZ";
	public String NFC_TYPE = "NFC";
	public String BIO_TYPE = "BIO";
	public String RAW_TYPE = "RAW";
	public String SS_TEE_TYPE = "SS_TEE";
	/**
	 * 현재 사용중인 SGPrivateKey가 어떤 타입인지 구분할 수 있도록 키의 타입을 가지고 있는다.
	 *
	 * @return		키 타입
	 */
	public String getKeyType();

	/**
	 * key의 사용용도를 나타낸다.
	 *
	 * @return 		키의 사용용도
	 */
	public int getUseType();
	
	/**
	 * 현재 사용중인 SGPrivateKey의 password를 리턴한다.
	 *
	 *  @return 		password
	 */
	public String getPassword();
	

	/**
	 * SGPrivateKey의 password가 암호화 되었는지 아닌지의 여부를 리턴한다.
	 * 
	 *  @return	true/false
	 */
	public boolean getIsEncPassword();
	
	/** 개인키에 설정된 random 값 */
	public byte[] getRandom();
	
	/**
	 * 현재 가지고 있는 SGPrivateKey의 encoded값을 리턴하도록 한다.
	 *  
	 * @return	encoded 키 번들
	 */
	public byte [] getEncoded();

	/**
	 * 내부적인 private key값을 리턴한다.
	 */
	public PrivateKey getPrivateKey();
}
