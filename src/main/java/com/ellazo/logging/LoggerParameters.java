/*
 * Plain holder for logger definitions keyed by id, alongside a level map and a default level of
 * "all" that only code in the package can set. Within this file, the nested Logger type shadows
 * the package's abstract Logger. It records a writer's id, type, class name and message format,
 * plus a free-form string attribute map.
 */
package com.ellazo.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoggerParameters
{
	HashMap loggers = new HashMap();
	String defaultLevel = "all";
	HashMap levels = new HashMap();

	public String getLevel(String loggerName)
	{
		return (String)levels.get(loggerName);
	}

	public Logger getLoggerMap(String name)
	{
		return (Logger)this.loggers.get(name);
	}
	public List getLoggerMapList()
	{
		return new ArrayList( loggers.values() );
	}
	
	public static class Logger
	{
		String className;
		String messageFormat;
		String id, type;
		HashMap attributes = new HashMap();

		public Logger(String id, String type, String className, String messageFormat)
		{
			this.id = id;
			this.type = type;
			this.className = className;
			this.messageFormat = messageFormat;
		}

		public String getClassName() {
			return className;
		}

		public String getMessageFormat() {
			return messageFormat;
		}
		
		public String getId() {
			return id;
		}
		
		public String getType() {
			return type;
		}
		
		public HashMap getAttributes() {
			return attributes;
		}

		public String getAttribute( String key )
		{
			return (String)attributes.get(key);
		}
		public void setAttribute(String key, String value)
		{
			attributes.put(key, value);
		}
	}

	public void appendLogger(Logger logger)
	{
		// An entry with the same id replaces the earlier one.
		this.loggers.put(logger.getId(), logger);
	}
}
