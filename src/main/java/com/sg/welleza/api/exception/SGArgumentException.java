/*
 * Unchecked argument error that adds no state and passes every constructor straight to
 * SGRuntimeException.
 */
package com.sg.welleza.api.exception;

/**
 * {@link SGArgumentException}은 매개변수 입출력 유형 예외 발생시 throw로 정의한다.
 */
public class SGArgumentException extends SGRuntimeException {

	private static final long serialVersionUID = 1L;

	public SGArgumentException () {
		super();
	}

	public SGArgumentException(String messageId) {
		super(messageId);
	}

	public SGArgumentException(Exception exception) {
		super(exception);
	}

	/**
	 * SGRuntimeException formats the text looked up for messageId with MessageFormat, filling
	 * {0}-style placeholders from exceptionArgs in order.
	 */
	public SGArgumentException(String messageId, Object[] exceptionArgs) {
		super(messageId, exceptionArgs);
	}

	public SGArgumentException(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	public SGArgumentException(String messageId, Object[] exceptionArgs, 
			Exception originalException) {
		super(messageId, exceptionArgs, originalException);
	}
}
