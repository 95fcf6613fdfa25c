package com.ellazo.logging.util;

/**
 * One "at ..." line of a printed stack trace.
 */
public class StackTraceEntry
{
	private final String line;

	public StackTraceEntry(String line)
	{
		this.line = line.trim();
	}

	public String toString()
	{
		return line;
	}
}
