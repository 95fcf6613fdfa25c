/*
 * Checked error for compression and decompression, forwarding each constructor unchanged to
 * SGException.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGCompressException}은 압축, 압축해제 과정에 예외 발생시 throws로 정의한다.
 */
public class SGCompressException extends SGException {

	private static final long serialVersionUID = 1L;

	public SGCompressException() {
		super();
	}

	public SGCompressException(String messageId) {
		super(messageId);
	}

	public SGCompressException(Exception exception) {
		super(exception);
	}

	public SGCompressException(String messageId, Object[] exceptionArgs) {
		super(messageId, exceptionArgs);
	}

	/**
	 * SGException resolves the text through SGI18n from both messageId and the original exception,
	 * and keeps the original for printStackTrace.
	 */
	public SGCompressException(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	public SGCompressException(String messageId, Object[] exceptionArgs, 
			Exception originalException) {
		super(messageId, exceptionArgs, originalException);
	}
}
