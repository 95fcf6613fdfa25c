/*
 * Checked key-store error that forwards every constructor to SGException unchanged.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGKeyStoreException}은 키스토어에서 예외 발생시 throws로 정의한다.
 */
public class SGKeyStoreException extends SGException {

	private static final long serialVersionUID = 1L;

	/**
	 * SGException gives this form the fixed message "Missing message string" and a null messageId,
	 * which getMessageId reports as "Message Id is null".
	 */
	public SGKeyStoreException() {
		super();
	}

	public SGKeyStoreException(String messageId) {
		super(messageId);
	}

	public SGKeyStoreException(Exception exception) {
		super(exception);
	}

	public SGKeyStoreException(String messageId, Object[] exceptionArgs) {
		super(messageId, exceptionArgs);
	}

	public SGKeyStoreException(String messageId, 
			Exception originalException) {
		super(messageId, originalException);
	}

	public SGKeyStoreException(String messageId, Object[] exceptionArgs, 
			Exception originalException) {
		super(messageId, exceptionArgs, originalException);
	}
}
