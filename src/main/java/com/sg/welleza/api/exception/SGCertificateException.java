/*
 * Checked certificate error that only forwards each constructor to SGException, adding no fields
 * or behaviour.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGCertificateException}은 인증서 관련해서 예외 발생시 throws로 정의한다.
 */
public class SGCertificateException extends SGException {

	private static final long serialVersionUID = 1L;

	public SGCertificateException() {
		super();
	}

	public SGCertificateException(String messageId) {
		super(messageId);
	}

	/**
	 * SGException copies the cause's message and records messageId as NONE, so the text comes from
	 * the cause rather than from a resource lookup.
	 */
	public SGCertificateException(Exception exception) {
		super(exception);
	}

	public SGCertificateException(String messageId, Object[] exceptionArgs) {
		super(messageId, exceptionArgs);
	}

	public SGCertificateException(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	public SGCertificateException(String messageId, Object[] exceptionArgs, 
			Exception originalException) {
		super(messageId, exceptionArgs, originalException);
	}
}
