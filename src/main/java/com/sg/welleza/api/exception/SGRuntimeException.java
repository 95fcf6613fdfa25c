package com.sg.welleza.api.exception;

import com.sg.welleza.api.util.SGI18n;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Exception 클래스의 슈퍼 클래스로 사용된다.
 */
public class SGRuntimeException extends RuntimeException {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4671910064333519554L;

	/**
	 * Kept alongside the JDK cause, which these constructors never set, so getCause() stays null.
	 */
	protected Exception originalException = null;
	protected String messageId;
	protected static String _resourceBundleBase = 
		"org/apache/xml/security/resource/welleza";

	/**
	 * Constructor
	 */
	public SGRuntimeException() {
		super("Missing message string");
		this.messageId = null;
		this.originalException = null;
	}

	/**
	 * Constructor
	 *
	 * @param messageId
	 */
	public SGRuntimeException(String messageId) {
		// The id is resolved through SGI18n for the message and kept as given for getMessageId.
		super(SGI18n.getExceptionMessage(messageId));
		this.messageId = messageId;
		this.originalException = null;
	}

	/**
	 * Constructor
	 *
	 * @param exception
	 */
	public SGRuntimeException(Exception exception) {
		// The id "NONE" marks a wrapped exception, distinct from the null id of the no-argument
		// form. A null exception throws NullPointerException.
		super(exception.getMessage());
		this.messageId = "NONE";
		this.originalException = exception;
	}

	/**
	 * Constructor
	 *
	 * @param messageId
	 * @param exceptionMessage
	 */
	public SGRuntimeException(String messageId, Object exceptionMessage[]) {
		// The arguments fill MessageFormat placeholders. For example "{0} failed" with
		// {"Encryption"} gives "Encryption failed". Single quotes in the template act as escapes.
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), exceptionMessage));
		this.messageId = messageId;
		this.originalException = null;
	}

	/**
	 * Constructor
	 * @param messageId
	 * @param originalException
	 */
	public SGRuntimeException(String messageId, Exception originalException) {
		// The original exception is passed to the lookup as well.
		super(SGI18n.getExceptionMessage(messageId, originalException));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public SGRuntimeException(String messageId, Object exceptionMessage[], Exception originalException) {
		// Here the original exception is kept for the stack trace only and is not passed to the
		// lookup.
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), 
				exceptionMessage));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public String getMessageId() {
		// Never returns null; a missing id yields placeholder text.
		if (messageId == null)
			return "Message Id is null";
		return messageId;
	}

	/**
	 * Returns the class name followed by the message, if any.
	 *
	 * @return String
	 */
	public String toString() {
		String s = getClass().getName();
		String message = super.getLocalizedMessage();
		if (message != null) {
			message = s + ": " + message;
		}
		else
			message = s;
		return message;
	}

	/**
	 * Prints this stack trace and that of the original exception to System.err.
	 *
	 */
	public void printStackTrace() {
		synchronized (System.err) {
			// Holding the System.err lock keeps both traces together when other threads also lock
			// it.
			super.printStackTrace(System.err);
			if (this.originalException != null) this.originalException.printStackTrace(System.err);
		}
	}

	/**
	 * Prints this stack trace and that of the original exception to the given PrintWriter.
	 *
	 * @param writer
	 */
	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		if (this.originalException != null) 
			this.originalException.printStackTrace(writer);
	}

	/**
	 * Prints our stack trace to the given PrintStream.
	 *
	 * @param stream
	 */
	public void printStackTrace(PrintStream stream) {
		super.printStackTrace(stream);
		if (this.originalException != null) 
			this.originalException.printStackTrace(stream);
	}

	/**
	 * @return Returns the original exception or null if no original exception is set.
	 */
	public Exception getOriginalException() {
		return this.originalException;
	}
}
