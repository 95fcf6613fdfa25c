/*
 * Registers the SignGATE and KICA security providers, each only when a provider of that name is
 * not already installed, so init can be called repeatedly. It also exposes fixed version strings.
 */
package com.sg.welleza.api;

import com.ellazo.security.KICAProvider;

import java.security.Security;

import signgate.core.provider.SignGATE;

public class SGAPI
{
	public static void init( )
	{
		if( Security.getProvider( SGKeyCode.SIGNGATE_PROVIDER_NAME ) == null )
			SignGATE.addProvider( );
		
		if( Security.getProvider( KICAProvider.PROVIDER_NAME ) == null )
			KICAProvider.addProvider( );
	}
	
	public static String getVersion( )
	{
		return version;
	}
	
	public static String getUpdateDate( )
	{
		return updateDate;
	}
	
	static String version = "1.6.0";
	static String updateDate = "2016-07-25";
}
