package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.UnsupportedEncodingException;

public class CertRepMessageCommon 
{
	/**
	 * PKIStatusInfo 값을 검사하고 정상이면 통과한다.
	 * @param status
	 */
	void checkPKIStatusInfo( PKIStatusInfo status )
	{
		int pkiStatus = status.getStatus( ).intValue(  );
		// The free text is decoded before the granted check, so decoding runs even on success.
		String freeTextMessage = getFreeTextMessage( status );
		
		// 0 : granted, 1 : grantedWithMods
		if( pkiStatus == 0 || pkiStatus == 1 )
			return;
		
		// Every other status ends in IllegalStateException.
		StringBuffer errorMsg = new StringBuffer( );
		
		// The message takes the form "status: failInfo, freeText", for example "rejection: badPOP,
		// " followed by the server text.
		errorMsg.append( getPKIStatusString( pkiStatus ) + ": " );
		
		if( status.getFailInfo( ) != null )
		{
			// An unmapped status or failure value throws IllegalArgumentException from the lookup
			// instead.
			errorMsg.append( getFailureInfoString( PKIStatusInfoParser.getFailureBit( status.getFailInfo( ) ) ) + ", " );
		}
		
		throw new IllegalStateException( errorMsg.append(freeTextMessage).toString() );
	}
	
	/**
	 * status string 을 얻는다.
	 * @param status 파라미터로 반드시 PKIStatusInfo 처리를 조건문으로 시행 후 사용해야 한다.
	 * @return
	 */
	public String getFreeTextMessage( PKIStatusInfo status )
	{
		PKIFreeText freeText = status.getStatusString( );
		
		// A missing status string gives "", not null.
		if( freeText != null )
		{
			StringBuffer buffer = new StringBuffer( );
			
			for( int i = 0; i < freeText.size(); i++ )
			{
				if( freeText.getStringAt( i ) != null &&
					freeText.getStringAt(i).getString() != null )
				{
						// The separator goes only between entries, so the texts "a" and "b" give
						// "a\r\nb". Null entries are skipped.
						if( buffer.length( ) > 0 )
							buffer.append( "\r\n" );
						
						// EUC-KR 인코딩으로 복원하여 문자열을 생성한다.
						// 생성되는 문자열 필드마다 \r\n 으로 구분함
						try
						{
							buffer.append( new String( freeText.getStringAt(i).getString().getBytes("EUC-KR"), "EUC-KR" ) );
						}
						catch( UnsupportedEncodingException ex )
						{
							buffer.append( freeText.getStringAt( i ).getString( ) );	
						}
				}
			}
			return buffer.toString( );
		}
		else
			return "";
	}
	
	/**
	 * PKIStatusInfo::getStatus(); 메소드를 사용하여 각각의 상태값에 따른 설명을 반환한다.<br>
	 * @param value PKIStatusInfo getStatus( ).intValue( ) 반드시 사용전에 PKIStatusInfo::getStatus() 를
	 * 호출하여 granted 가 아닐 때만 사용한다.
	 * @return
	 */
	String getPKIStatusString( int value )
	{
		switch( value )
		{
			case 0 :
					return "granted";
			case 1 : 
					return "grantedWithMods";
			case 2 : 
					return "rejection";
			case 3 : 
					return "waiting";
			case 4 : 
					return "revocationWaring";
			case 5 : 
					return "revocationNotification";
			case 6 : 
					return "keyUpdateWarning";
			default : throw new IllegalArgumentException( "Invalid PKIStatus Data: " + value );
		}
	}
	
	/**
	 * PKIStatusInfo::getFailInfo() 메소드를 사용한다.
	 * @param value PKIStatusInfoParser.getFailureBit( PKIStatusInfo.getFailInfo( ) ) 반드시 사용전에 PKIStatusInfo::getFailInfo() 를
	 * 호출하여 값이 null 이 아닐때만 사용한다.
	 * @return
	 */
	String getFailureInfoString( int value )
	{
		// Maps the bit number. Only 0 to 9 are known; any other value throws.
		switch( value )
		{
			// 0~9 :  
			case 0: 
					return "badAlg";
			case 1: 
					return "badMessageCheck";
			case 2: 
					return "badRequest";
			case 3: 
					return "badTime";
			case 4:
					return "badCertId";
			case 5:
					return "badDataFormat";
			case 6:
					return "wrongAuthority";
			case 7:	
					return "incorrectData";
			case 8:
					return "missingTimeStamp";
			case 9:	
					return "badPOP";
			default : throw new IllegalArgumentException( "Invalid PKIFailureInfo Data: " + new PKIFailureInfo( value ).toString( ) );
		}
	}
}
