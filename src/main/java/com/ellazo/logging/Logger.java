/*
 * Abstract logging interface with six levels, from trace to fatal. Each level has an enabled check
 * and a pair of message methods, one plain and one taking a Throwable. The static getLogger passes
 * any class to the LoggerFactory singleton, which builds a logger named after the class's fully
 * qualified name.
 */
package com.ellazo.logging;

public abstract class Logger
{
	public final static Logger getLogger( Class c)
	{
		return LoggerFactory.getInstance().getLogger(c);
	}

	public abstract boolean isDebugEnabled();
	public abstract boolean isErrorEnabled();
	public abstract boolean isFatalEnabled();
	public abstract boolean isInfoEnabled();
	public abstract boolean isTraceEnabled();
	public abstract boolean isWarnEnabled();

	public abstract void trace(Object message);	
	public abstract void trace(Object message, Throwable t);

	public abstract void debug(Object message);
	public abstract void debug(Object message, Throwable t);	

	public abstract void info(Object message);
	public abstract void info(Object message, Throwable t);

	public abstract void warn(Object message);
	public abstract void warn(Object message, Throwable t);
	
	public abstract void error(Object message);
	public abstract void error(Object message, Throwable t);

	public abstract void fatal(Object message);	
	public abstract void fatal(Object message, Throwable t);	
}
