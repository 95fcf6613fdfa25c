/*
 * Checked error that forwards every constructor to SGException, adding nothing of its own.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGPkcs7Exception}은 전자서명값 생성, 검증, 암호화, 복호화 과정에 예외 발생시 throws로 정의한다.
 */
public class SGPkcs7Exception extends SGException {

	private static final long serialVersionUID = 1L;

	public SGPkcs7Exception() {
		super();
	}

	public SGPkcs7Exception(String messageId) {
		super(messageId);
	}

	public SGPkcs7Exception(Exception exception) {
		super(exception);
	}

	public SGPkcs7Exception(String messageId, Object exceptionMessage[]) {
		super(messageId, exceptionMessage);
	}

	public SGPkcs7Exception(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	/**
	 * The original exception is kept for printStackTrace, but the message comes only from
	 * formatting messageId's text with exceptionMessage.
	 */
	public SGPkcs7Exception(String messageId, Object exceptionMessage[], 
			Exception originalException) {
		super(messageId, exceptionMessage, originalException);
	}
}
