/*
 * Carries a message, an optional error code and an optional wrapped exception for PKCS12 failures.
 * The wrapped exception is kept in its own field rather than as the standard cause, so the
 * printStackTrace overrides print it after this exception's own trace.
 */
package com.sg.welleza.api.pkcs12;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SGPKCS12Exception extends java.lang.Exception {
	private static final long serialVersionUID = 1L;
	protected Exception originalException = null;
	protected String errorCode = null;

	public SGPKCS12Exception() {
		// With no message given, the text "Missing message" is used in its place.
		super("Missing message");
		errorCode = null;
		originalException = null;
	}

	public SGPKCS12Exception(String message) {
		super(message);
		errorCode = null;
		originalException = null;
	}

	public SGPKCS12Exception(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		originalException = null;
	}

	public SGPKCS12Exception(Exception originalException) {
		// The message is copied from the wrapped exception, which must not be null or this
		// constructor throws NullPointerException.
		super(originalException.getMessage());
		errorCode = null;
		this.originalException = originalException;
	}

	public SGPKCS12Exception(String message, Exception originalException) {
		super(message);
		errorCode = null;
		this.originalException = originalException;
	}

	public SGPKCS12Exception(String errorCode, String message, Exception originalException) {
		// The code is prefixed to the message: for example, code "E1" and message "bad" give "E1:
		// bad", and a null code becomes the text "null".
		super((new StringBuilder(String.valueOf(errorCode))).append(": ").append(message).toString());
		this.errorCode = errorCode;
		this.originalException = originalException;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * toString method
	 *
	 * @return string representation of the SGPKCS12Exception
	 */
	@Override
	public String toString() {
		String s = getClass().getName();
		// Matches Throwable.toString, so with a null message only the class name is returned.
		String message = super.getLocalizedMessage();
		if (message != null)
			message = (new StringBuilder(String.valueOf(s))).append(": ").append(message).toString();
		else
			message = s;
		return message;
	}

	@Override
	public void printStackTrace() {
		// Holding the System.err lock keeps the two traces together when other threads print at
		// the same time.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			// The wrapped trace follows as a separate block, since it is not registered as the
			// cause.
			if (originalException != null)
				originalException.printStackTrace(System.err);
		}
	}

	@Override
	public void printStackTrace(PrintWriter printwriter) {
		super.printStackTrace(printwriter);
		if (originalException != null) {
			originalException.printStackTrace(printwriter);
		}
	}

	@Override
	public void printStackTrace(PrintStream printstream) {
		super.printStackTrace(printstream);
		if (originalException != null) {
			originalException.printStackTrace(printstream);
		}
	}

	public Exception getOriginalException() {
		return originalException;
	}
}
