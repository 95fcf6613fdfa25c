/*
 * Configuration error that carries a code string with its message. The code is "9999" when only a
 * message is given, and empty for the constructors that take a cause without an explicit code.
 * getMessage returns the stored message, which is empty rather than the cause text for the
 * cause-only constructor.
 */
package com.ellazo.crypto.config;

public class ConfigException extends Exception {
	private String code = "9999";
	private String message;

	public ConfigException(String error)
	{
		super(error);
		this.message = error;
	}

	public ConfigException(Throwable cause)
	{
		super(cause);
		code = "";
		message = "";
	}

	public ConfigException(String code, String error)
	{
		super(error);
		this.code = code;
		this.message = error;
	}

	public ConfigException(String error, Throwable cause)
	{
		super(error, cause);
		this.code = "";
		this.message = error;
	}

	public ConfigException(String code, String error, Throwable cause)
	{
		super(error, cause);
		this.code = code;
		this.message = error;
	}

	public String getCode()
	{
		return this.code;
	}

	public String getMessage()
	{
		return this.message;
	}
}
