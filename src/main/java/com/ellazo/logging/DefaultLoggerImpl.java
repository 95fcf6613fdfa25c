package com.ellazo.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The logger that LoggerFactory hands out. A level is on when the factory's level for the
 * logger's name is at or below it (trace 1 ... fatal 6). It writes to its own writers, or when
 * it has none to the factory's writers and console writer as they are at write time, since
 * loggers held in static fields are made before the factory's init.
 */
class DefaultLoggerImpl extends Logger
{
	private static final String[] LEVEL_NAMES = { "ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

	private final LoggerFactory factory;
	private final String name;
	private final LogWriter[] writers;
	private LogWriter consoleWriter;

	DefaultLoggerImpl(LoggerFactory factory, String name, LogWriter[] writers)
	{
		this.factory = factory;
		this.name = name;
		this.writers = writers;
	}

	void setConsoleWriter(LogWriter consoleWriter)
	{
		this.consoleWriter = consoleWriter;
	}

	private boolean isEnabled(int level)
	{
		return factory.getLevel(name) <= level;
	}

	private void log(int level, Object message, Throwable t)
	{
		if (!isEnabled(level)) return;

		StringBuilder sb = new StringBuilder("[").append(LEVEL_NAMES[level]).append("] ")
				.append(name).append(" - ").append(message);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(System.getProperty("line.separator")).append(sw);
		}
		String msg = sb.toString();

		if (writers != null) {
			for (int i = 0; i < writers.length; i++) writers[i].write(level, msg);
			return;
		}
		LogWriter[] shared = factory.getLogWriters();
		if (shared != null) {
			for (int i = 0; i < shared.length; i++) shared[i].write(level, msg);
		}
		LogWriter console = consoleWriter != null ? consoleWriter : factory.getConsoleWriter();
		if (console != null) console.write(level, msg);
	}

	public boolean isTraceEnabled() { return isEnabled(1); }
	public boolean isDebugEnabled() { return isEnabled(2); }
	public boolean isInfoEnabled() { return isEnabled(3); }
	public boolean isWarnEnabled() { return isEnabled(4); }
	public boolean isErrorEnabled() { return isEnabled(5); }
	public boolean isFatalEnabled() { return isEnabled(6); }

	public void trace(Object message) { log(1, message, null); }
	public void trace(Object message, Throwable t) { log(1, message, t); }
	public void debug(Object message) { log(2, message, null); }
	public void debug(Object message, Throwable t) { log(2, message, t); }
	public void info(Object message) { log(3, message, null); }
	public void info(Object message, Throwable t) { log(3, message, t); }
	public void warn(Object message) { log(4, message, null); }
	public void warn(Object message, Throwable t) { log(4, message, t); }
	public void error(Object message) { log(5, message, null); }
	public void error(Object message, Throwable t) { log(5, message, t); }
	public void fatal(Object message) { log(6, message, null); }
	public void fatal(Object message, Throwable t) { log(6, message, t); }
}
