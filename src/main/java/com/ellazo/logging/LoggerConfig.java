/*
 * Holds the logging setup that LoggerFactory.init reads. It keeps writer entry maps keyed by id,
 * level names keyed by logger name, and a default level of "all".
 */
package com.ellazo.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerConfig 
{
	HashMap loggerEntries = new HashMap();
	String defaultLevel = "all";
	HashMap levels = new HashMap();

	public LoggerConfig()
	{

	}

	public LoggerConfig(HashMap loggerEntries, HashMap levels, String defaultLevel ) {
		this.loggerEntries = loggerEntries;
		this.levels = levels;
		this.defaultLevel = defaultLevel;
	}

	public void addLevel(String loggerName, String levelName)
	{
		this.levels.put(loggerName, levelName);
	}

	public String getLevel(String loggerName)
	{
		return (String)levels.get(loggerName);
	}

	public Map getLevels()
	{
		return this.levels;
	}

	/**
	 * LoggerFactory casts each entry to HashMap and reads "id", "type" and "classname", so entries
	 * should be HashMaps with those keys.
	 */
	public void addLogger(String id, Map loggerEntry)
	{
		this.loggerEntries.put(id, loggerEntry);
	}

	public Map getLoggerEntry(String name)
	{
		return (Map)this.loggerEntries.get(name);
	}
	public List getLoggerEntries()
	{
		// Returns a copy of the values in HashMap order, which is unspecified.
		return new ArrayList( loggerEntries.values() );
	}
	
	public String getDefaultLevel() {
		return defaultLevel;
	}
}
