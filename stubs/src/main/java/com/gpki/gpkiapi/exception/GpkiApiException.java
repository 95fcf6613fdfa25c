/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi.exception;

public class GpkiApiException extends Exception
{
	public GpkiApiException(String message)
	{
		super(message);
	}
}
