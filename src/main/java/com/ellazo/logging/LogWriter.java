/*
 * Base for log writers. The public initLogger, write, flush and close methods forward to abstract
 * inner* hooks that subclasses implement. initLogger first records the map's "id" entry so that
 * getId can report it.
 */
package com.ellazo.logging;

import java.util.Map;

public abstract class LogWriter
{
	protected String lineSeparator = null;
	private String id = null;
	
	public LogWriter()
	{
		lineSeparator = System.getProperty("line.separator");
	}
	
	public void initLogger(Map param)
	{
		this.id = (String)param.get("id");
		innerInit(param);
	}
	
	protected abstract void innerInit(Map param);

	/**
	 * Flushes before closing when the object is finalized.
	 */
	public void finalize()
	{
		innerFlush();
		innerClose();
	}

	public void close()
	{
		innerClose();
	}


	public void flush()
	{
		innerFlush();
	}


	public void write(int msgLevel, String msg)
	{
		innerWrite(msgLevel, msg);
	}


	protected abstract void innerWrite(int msgLevel, String msg);
	protected abstract void innerFlush();
	protected abstract void innerClose();

	public String getId() 
	{
		return this.id;
	}
}
