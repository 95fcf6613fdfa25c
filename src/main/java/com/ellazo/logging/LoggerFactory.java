/*
 * Shared registry that turns a LoggerConfig into LogWriter instances and hands out
 * DefaultLoggerImpl loggers bound to them. init copies the level settings and builds writers
 * through discoverLogWriters. That method sends "console" entries to the single consoleWriter
 * field and creates every other entry by reflection. Each such writer is registered by id in
 * writersMap and, unless its type is "audit", added to the writers array. getLevel later resolves
 * a logger name to a numeric threshold from the copied levels.
 */
package com.ellazo.logging;

import com.ellazo.logging.impl.ConsoleWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerFactory
{
	protected final static String logPrefix = "logger.";
	
	static LoggerFactory instance;

	public static LoggerFactory getInstance() 
	{	
		// Created lazily on the first call.
		if (instance == null) {
			instance = new LoggerFactory(); 
		}
		return instance;
	}

	private HashMap writersMap = new HashMap();
	private LogWriter consoleWriter = null;
	private LogWriter[] writers = null;
	private HashMap levels = new HashMap();
	private String defaultLevel = "all";

	protected LoggerFactory()
	{
	}

	public LogWriter[] getLogWriters()
	{
		synchronized(this) {
			return this.writers;
		}
	}
	
	public LogWriter getConsoleWriter()
	{
		synchronized(this) {
			return this.consoleWriter;
		}
	}
	
	/**
	 * Registers only in writersMap, so the writer is reachable through getLogerById but is not
	 * added to the writers array.
	 */
	public void appendLogWriter(LogWriter writer)
	{
		writersMap.put( writer.getId(), writer );
	}
	
	
	public void init( LoggerConfig config ) throws IOException
	{
		synchronized( this ) 
		{
			if (config == null) {
				throw new IOException("configure is null");
			}

			if (config.getLevels() != null) {
				// Levels and writersMap accumulate across calls to init, while writers is replaced
				// by a fresh array each time.
				levels.putAll(config.getLevels() );
			}
			defaultLevel = config.getDefaultLevel() != null ? config.getDefaultLevel() : defaultLevel; 

			writers = discoverLogWriters(config.getLoggerEntries());
		}
	}

	public void setConsoleDebug() {
		setConsoleDebug(null);
	}
	
	public void setConsoleDebug(String messageFormat) 
	{
		HashMap consoleParam = new HashMap();
		consoleParam.put("id", "debugConsole");
		consoleParam.put("type","console");
		
		if (messageFormat != null) {
			consoleParam.put("MessageFormat", messageFormat);
		}
		
		List loggerList = new ArrayList();
		loggerList.add(consoleParam);
		
		// Acts only when no writers have been built yet. In that case the one console entry sets
		// consoleWriter, and writers becomes an empty array.
		if( writers != null ) {
			for ( int i = 0; i < writers.length; i++ ) {
				if ( writers[i] instanceof ConsoleWriter ) {
					return;
				}					
			}
		}
		else {
			try {
				writers = discoverLogWriters(loggerList);
			} catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
	}
	
	public Logger getLogger( String name )
	{
		DefaultLoggerImpl logger = new DefaultLoggerImpl( this, name, null );
		// Each call builds a new logger and passes it the console writer current at this moment.
		logger.setConsoleWriter(consoleWriter);
		return logger;
	}

	public Logger getLogerById(String id) {
		LogWriter writer = (LogWriter)writersMap.get(id);
		
		// An unknown id still yields a logger, built with null writers like those from getLogger.
		if( writer == null ) {
			return new DefaultLoggerImpl(this, id, null);
		}
		
		LogWriter[] writers = new LogWriter[1];
		writers[0] = writer;
		return new DefaultLoggerImpl(this, id, writers);
	}
	
	public Logger getLogger( Class clazz )
	{
		return getLogger(clazz.getName());
	}

	private String findLevelConfig(String key)
	{
		return (String)levels.get(key);
	}
	
	/**
	 * Resolves the level for a logger name, walking up its dotted parents before falling back to the default.
	 */
	public int getLevel(String name)
	{
		// Falls back to 3, the "info" value, when the configured or default value matches none of
		// the names below.
		int ret = 3;
		
		String value = findLevelConfig(name);

		int lastIdx = String.valueOf(name).lastIndexOf(".");
		
		// Strips the last dotted segment until a match is found. With levels
		// {"com.ellazo"="debug"}, the name "com.ellazo.logging.Logger" tries the full name, then
		// "com.ellazo.logging", then "com.ellazo", giving 2.
		while( value == null && lastIdx > -1 ) {
			name = name.substring(0, lastIdx);
			value = findLevelConfig(name);
			lastIdx = String.valueOf(name).lastIndexOf(".");
		}
		
		if (value == null) {
			value = defaultLevel;
		}
		
		if ("all".equalsIgnoreCase(value)) {
			ret = 0;
		}
		else if ("trace".equalsIgnoreCase(value)) {
			ret = 1;
		}
		else if ("debug".equalsIgnoreCase(value)) {
			ret = 2;
		}
		else if ("info".equalsIgnoreCase(value)) {
			ret = 3;
		}
		else if ("warn".equalsIgnoreCase(value)) {
			ret = 4;
		}
		else if ("error".equalsIgnoreCase(value)) {
			ret = 5;
		}
		else if ("fatal".equalsIgnoreCase(value)) {
			ret = 6;
		}
		else if ("off".equalsIgnoreCase(value)) {
			ret = 7;
		}
		
		return ret;
	}


	private LogWriter[] discoverLogWriters(List loggerList)
		throws IOException
	{
		if (loggerList == null) {
			throw new IOException("cannot find logger entry in the configuration!");
		}

		ArrayList writerList= new ArrayList();
		LogWriter[] writerArray = null;
		
		for( int i = 0; i < loggerList.size(); i ++ ) {
			HashMap logger = (HashMap)loggerList.get(i);
			String id = (String)logger.get("id");
			String type = (String)logger.get("type");
			
			if( type != null && type.equalsIgnoreCase("console")) {
				// A later console entry replaces the earlier console writer. Console entries never
				// enter the returned array or writersMap.
				consoleWriter = new ConsoleWriter();
				consoleWriter.initLogger(logger);
				continue;
			}
	
			// Instantiate the configured LogWriter implementation
			LogWriter writer = discoverImplementation(logger);
			 
			// Entries without an id are still created but are not registered for getLogerById.
			if( id != null ) {
				writersMap.put( id, writer );
			}
			 
			// Audit Log는 등록만 시키고 writers에 넣지 않는다.
			if( type!= null && type.equalsIgnoreCase("audit")) {
				continue;
			}
			
			writerList.add(writer);
		}
		
		
		writerArray = new LogWriter[ writerList.size() ];
		writerList.toArray(writerArray);

		return writerArray;
	 }


	private LogWriter discoverImplementation( Map config )
	{
		LogWriter writer = null;

		String className = (String) config.get("classname");
		if( className == null ) {
			throw new IllegalArgumentException("cannot file logger classname in '" + 
					(String)config.get("id") + "'");
		}
		
		try {
			// Needs an accessible no-argument constructor. Any failure, including one from
			// initLogger, is printed and rethrown as IllegalArgumentException carrying its
			// message.
			Class clazz = Class.forName(className);
			writer = (LogWriter)clazz.newInstance();
			writer.initLogger(config);
		}
		catch( Throwable t ) {
			t.printStackTrace();
			throw new IllegalArgumentException(t.getMessage());
		}
		return writer;
	}
}
