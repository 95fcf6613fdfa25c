/*
 * Carries an optional error code and an original exception beside the message. The original is
 * kept in a field rather than passed to Exception as its cause, so each printStackTrace overload
 * prints it explicitly after this exception's own trace.
 */
package com.sg.welleza.api.cmp;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CMPException extends Exception 
{
	private static final long serialVersionUID = 1L;
	protected Exception originalException;
    protected String errorCode;
    
	public CMPException()
	{
	    super("Missing message");
	    this.errorCode = null;
	    this.originalException = null;
	}
	
	public CMPException(String msg)
	{
	    super (msg);
	    this.errorCode = null;
	    this.originalException = null;
	}
	  
	public CMPException(String errorCode, String msg)
	{
	    super (msg);
	    this.errorCode = errorCode;
	    this.originalException = null;
	}
	
	public CMPException(Exception originalException)
    {
        // originalException must be non-null here, because its message is read first.
        super( originalException.getMessage( ) );
        this.errorCode = null;
        this.originalException = originalException;
    }

    public CMPException(String msg, Exception originalException)
    {
        super (msg);
        this.errorCode = null;
        this.originalException = originalException;
    }	
    
    public CMPException(String errorCode, String msg, Exception originalException)
    {
    	// The code is prefixed to the message, so code "E1" with message "fail" gives "E1: fail".
    	super( errorCode + ": " + msg );
    	this.errorCode = errorCode;
    	this.originalException = originalException;
    }
    
    public String getErrorCode( )
    {
    	return errorCode;
    }
      
    public String toString() 
    {
		String s = getClass().getName();
		String msg = super.getLocalizedMessage();
        // Gives "ClassName: message", or only the class name when the message is null.
        msg = (msg != null) ? (s + ": " + msg) : s;
        return msg;
    }
    
    public void printStackTrace()
    {
    	// Holding the System.err lock keeps both traces contiguous against other writers that also
    	// lock it.
    	synchronized (System.err)
        {
            super.printStackTrace(System.err);
            if (originalException != null)
                originalException.printStackTrace(System.err);
        }    	
    }
    
    public void printStackTrace(PrintWriter writer)
    {
    	super.printStackTrace(writer);
        if (originalException != null)
              originalException.printStackTrace(writer);
    }
    
    public void printStackTrace(PrintStream stream)
    {
    	super.printStackTrace(stream);
        if (originalException != null)
              originalException.printStackTrace(stream);    	
    }
    
    public Exception getOriginalException( )
    {
    	return originalException;
    }
}
