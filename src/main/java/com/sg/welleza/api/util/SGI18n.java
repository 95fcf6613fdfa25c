package com.sg.welleza.api.util;

import com.sg.welleza.api.SGKeyCode;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 예외 메시지 id를 메시지 번들에서 찾는다. An id that is not in the bundle is itself the
 * message, since many callers pass plain text.
 */
public class SGI18n
{
	public static String getExceptionMessage(String messageId)
	{
		if (messageId == null) return null;
		try {
			return ResourceBundle.getBundle(SGKeyCode.OPEN_EWS_API_PACKAGE).getString(messageId);
		}
		catch (MissingResourceException e) {
			return messageId;
		}
	}

	/**
	 * The message of the id, followed by the original exception.
	 */
	public static String getExceptionMessage(String messageId, Exception originalException)
	{
		String message = getExceptionMessage(messageId);
		return originalException == null ? message : message + " (" + originalException + ")";
	}
}
