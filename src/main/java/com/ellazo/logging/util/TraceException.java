/*
 * Wraps an optional cause and offers the stack trace as parsed StackTraceEntry objects. The cause
 * lives in this class's own field, and getCause is overridden to return it, so the constructors
 * never hand it to Exception. getStackTraceEntry builds the entry array lazily from the printed
 * trace, unless setStackTrace has already supplied one. printStackTrace without arguments prints
 * this trace and then the cause's trace.
 */
package com.ellazo.logging.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

public class TraceException extends Exception
{	
	/**
	 * Null until setStackTrace or the first getStackTraceEntry call fills it.
	 */
	private StackTraceEntry[]	stackTrace;
	private Throwable			cause;
	
	public TraceException( )
	{
		
	}
	
	public TraceException(String msg)
	{
	    super (msg);
	    cause = null;
	}

	public TraceException (Throwable cause)
	{
	    // The cause must be non-null, because its message is read before anything else.
	    super (cause.getMessage());
	    this.cause = cause;
	}	
	
	public TraceException(String message, Throwable cause)
	{
        super(message);
        this.cause = cause;
    }
	
	public Throwable getCause()
	{
		return cause;
	}
	
	public void setStackTrace( StackTraceEntry[] stackTrace )
	{
		this.stackTrace = stackTrace;
	}
	
	public StackTraceEntry[] getStackTraceEntry( )
	{
		if( stackTrace == null )
			makeStackTrace( );
		
		return stackTrace;
	}
	
	public void printStackTrace()
	{
		super.printStackTrace( );
		// The "Caused By " line goes to System.out even when there is no cause, while the traces
		// themselves go to the standard error stream.
		System.out.println("Caused By ");	    
		if( cause != null )
			cause.printStackTrace( );
	}
	
	private void makeStackTrace( )
	{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream( out );
        
		printStackTrace( ps );        
        
        ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray() );
        BufferedReader reader = new BufferedReader( new InputStreamReader(in) );
        
        String line = null;
        ArrayList array = new ArrayList();
        
        try
        {
        	while( (line = reader.readLine()) != null )
        	{
        		// Any line containing "at " anywhere becomes an entry, so message text with that
        		// substring is also picked up.
        		if( line.indexOf("at ") >= 0 )
        			array.add( new StackTraceEntry(line) );
        	}
        	
        	stackTrace = new StackTraceEntry[ array.size() ];
        	array.toArray( stackTrace );
        }
        catch( Throwable t )
        {
        	// On failure stackTrace can stay null, and getStackTraceEntry then returns null and
        	// retries on its next call.
        	t.printStackTrace( );        	
        }
	}
}
