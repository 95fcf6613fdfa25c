package com.sg.welleza.api.asn1;

public abstract class SGPKCS7AbstractData
{
	/**
	 * Starts null; nothing in this class assigns it.
	 */
	protected byte[] pkcs7Encoded = null;
	
	/**
	 * 생성된 PKCS7 데이터를 반환한다.
	 */
	public abstract byte[] getEncoded( );
	
	/**
	 * 복호화된 데이터를 반환한다.
	 */	
	public abstract byte[] getContent( );
}
