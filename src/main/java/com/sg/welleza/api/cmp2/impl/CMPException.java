/*
 * Defines a checked exception that can carry an optional error code and an optional wrapped
 * exception beside its message. The wrapped exception is not passed to Throwable as a cause, so
 * getCause stays null. Instead, each printStackTrace overload prints this exception's own trace
 * and then the wrapped one's trace. toString gives the class name plus the message.
 */
package com.sg.welleza.api.cmp2.impl;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * CMPException class
 * 
 *
 */
public class CMPException extends Exception {

	private static final long serialVersionUID = 1L;
	protected Exception originalException = null;
	protected String errorCode = null;

	public CMPException() {
		super("Missing message");
		errorCode = null;
		originalException = null;
	}

	public CMPException(String message) {
		super(message);
		errorCode = null;
		originalException = null;
	}

	public CMPException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		originalException = null;
	}

	/**
	 * The message is copied from the wrapped exception, so originalException must be non-null
	 * here.
	 */
	public CMPException(Exception originalException) {
		super(originalException.getMessage());
		errorCode = null;
		this.originalException = originalException;
	}

	public CMPException(String exception, Exception originalException) {
		super(exception);
		errorCode = null;
		this.originalException = originalException;
	}

	/**
	 * The code is folded into the message: code "E01" with text "failed" gives "E01: failed", and
	 * a null code gives "null: failed".
	 */
	public CMPException(String errorCode, String exception, Exception originalException) {
		super(new StringBuilder(String.valueOf(errorCode)).append(": ").append(exception).toString());
		this.errorCode = errorCode;
		this.originalException = originalException;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Gives "className: message", or the bare class name when the message is null.
	 */
	public String toString() {
		String className = getClass().getName();
		String message = super.getLocalizedMessage();
		if (message != null)
			message = new StringBuilder(String.valueOf(className)).append(": ").append(message).toString();
		else
			message = className;
		return message;
	}

	/**
	 * Holds the System.err lock across both traces, so that other code locking the same stream
	 * cannot write between them.
	 */
	public void printStackTrace() {
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if (originalException != null)
				originalException.printStackTrace(System.err);
		}
	}

	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		if (originalException != null)
			originalException.printStackTrace(writer);
	}

	public void printStackTrace(PrintStream stream) {
		super.printStackTrace(stream);
		if (originalException != null)
			originalException.printStackTrace(stream);
	}

	public Exception getOriginalException() {
		return originalException;
	}
}
