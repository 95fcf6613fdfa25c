package com.sg.welleza.api.exception;

/**
 * {@link SGValidatorException}은 인증서 유효성 검증에 예외 발생시 throws로 정의한다.
 */
public class SGValidatorException extends SGException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public SGValidatorException() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param messageId
	 */
	public SGValidatorException(String messageId) {
		// The argument is a message id resolved through SGI18n, not the message text. All
		// constructors delegate unchanged to SGException, so ids and printing behave the same.
		super(messageId);
	}

	/**
	 * Constructor
	 *
	 * @param exception
	 */
	public SGValidatorException(Exception exception) {
		super(exception);
	}

	/**
	 * Constructor
	 *
	 * @param messageId
	 * @param exceptionMessage
	 */
	public SGValidatorException(String messageId, Object exceptionMessage[]) {
		super(messageId, exceptionMessage);
	}

	/**
	 * Constructor
	 * @param messageId
	 * @param originalException
	 */
	public SGValidatorException(String messageId, Exception originalException) {
		super(messageId, originalException);
	}

	public SGValidatorException(String messageId, Object exceptionMessage[], Exception originalException) {
		super(messageId, exceptionMessage, originalException);
	}
}
