/*
 * Checked cryptographic error; every constructor forwards to SGException without adding state.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGCryptoException}은 암호화 관련 예외발생시 throws로 정의한다.
 */
public class SGCryptoException extends SGException {

	private static final long serialVersionUID = 1L;

	public SGCryptoException() {
		super();
	}

	/**
	 * messageId is a resource key such as sg.blockcipher.wrongBlockSize, which SGI18n resolves to
	 * text; getMessageId returns the key itself.
	 */
	public SGCryptoException(String messageId) {
		super(messageId);
	}

	public SGCryptoException(Exception exception) {
		super(exception);
	}

	public SGCryptoException(String messageId, Object[] exceptionArgs) {
		super(messageId, exceptionArgs);
	}

	public SGCryptoException(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	public SGCryptoException(String messageId, Object[] exceptionArgs, 
			Exception originalException) {
		super(messageId, exceptionArgs, originalException);
	}
}
