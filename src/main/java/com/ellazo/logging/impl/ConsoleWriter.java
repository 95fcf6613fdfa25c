package com.ellazo.logging.impl;

import com.ellazo.logging.LogWriter;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes log messages to System.out. A "MessageFormat" entry is a java.text.MessageFormat
 * pattern with {0} the time, {1} the level number and {2} the message.
 */
public class ConsoleWriter extends LogWriter
{
	private String messageFormat = "{0,date,yyyy-MM-dd HH:mm:ss} {2}";

	protected void innerInit(Map param)
	{
		if (param.get("MessageFormat") != null) {
			messageFormat = (String)param.get("MessageFormat");
		}
	}

	protected void innerWrite(int msgLevel, String msg)
	{
		System.out.println(MessageFormat.format(messageFormat, new Date(), Integer.valueOf(msgLevel), msg));
	}

	protected void innerFlush()
	{
		System.out.flush();
	}

	protected void innerClose()
	{
	}
}
