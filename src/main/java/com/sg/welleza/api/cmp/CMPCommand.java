/*
 * A CMP operation that reports progress to a listener set beforehand and runs when execute is
 * called.
 */
package com.sg.welleza.api.cmp;

import com.sg.welleza.api.cmp2.impl.CMPEventListener;

public interface CMPCommand 
{
	public void setListener( CMPEventListener listener );	
	
	/**
	 * CMP 명령어를 수행한다.
	 * @throws CMPException
	 */
	public void execute( ) throws CMPException;
}
