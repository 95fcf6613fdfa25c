/*
 * Checked exception carrying an optional error code and a separately stored original exception,
 * whose stack trace each printStackTrace override prints right after this one's.
 */
package com.sg.welleza.api.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 인증서 유효성검증에서 Exception 발생 시 throws.
 */
public class CertValidatorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept apart from the Throwable cause, which these constructors never set, so getCause() stays
	 * null unless initCause is called.
	 */
	protected Exception originalException = null;
	protected String errorCode = null;

	public CertValidatorException() {
		super("Missing message");
		this.errorCode = null;
		this.originalException = null;
	}

	public CertValidatorException(String message) {
		super(message);
		this.errorCode = null;
		this.originalException = null;
	}

	/**
	 * The code is stored but not added to the message; only the three-argument constructor
	 * prefixes it.
	 */
	public CertValidatorException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.originalException = null;
	}

	/**
	 * Copies the wrapped exception's message, so a null argument throws NullPointerException.
	 */
	public CertValidatorException(Exception exception) {
		super(exception.getMessage());
		this.errorCode = null;
		this.originalException = exception;
	}

	public CertValidatorException(String message, Exception originalException) {
		super(message);
		this.errorCode = null;
		this.originalException = originalException;
	}

	public CertValidatorException(String errorCode, 
			String message, Exception originalException) {
		// For code E01 and message "bad chain" the message becomes "E01: bad chain".
		super(errorCode + ": " + message);
		this.errorCode = errorCode;
		this.originalException = originalException;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String toString() {
		String s = getClass().getName();
		String message = super.getLocalizedMessage();
		if (message != null) {
			message = s + ": " + message;
		} else {
			message = s;
		}
		return message;
	}

	public void printStackTrace() {
		// Holding the System.err lock keeps the two traces together when other threads also hold
		// that lock while printing.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if (this.originalException != null) 
				this.originalException.printStackTrace(System.err);
		}
	}

	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		if (this.originalException != null) 
			this.originalException.printStackTrace(writer);
	}

	public void printStackTrace(PrintStream stream) {
		super.printStackTrace(stream);
		if (this.originalException != null) 
			this.originalException.printStackTrace(stream);
	}

	public Exception getOriginalException() {
		return this.originalException;
	}

}
