package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.common.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * CMP PKIMessage
 *
 */
public class CMPMessage 
{
	private PKIMessage message;
	
	/**
	 * 
	 * @param encoded CMPMessage 의 DER 을 입력한다.
	 * @throws IllegalArgumentException DER 이 CMPMessage 가 아닌 경우
	 */
	public CMPMessage( byte[] encoded )
	{
		// Only the first DER object is read; any bytes after it are ignored.
		ASN1InputStream is = new ASN1InputStream( encoded );
		
		try
		{
			message = PKIMessage.getInstance( is.readObject( ) );
		}
		catch( IOException ex )
		{
			// Parse errors become unchecked and carry only the message.
			throw new IllegalArgumentException( ex.getMessage() );
		}
	}
	
	/**
	 * CMPMessage 의 Version 을 반환한다.
	 * 
	 * @return CMPMessage Version
	 */
	public int getVersion( )
	{
		// intValue keeps only the low 32 bits of the protocol version.
		return message.getHeader().getPvno().getValue().intValue( );
	}
	
	/**
	 * CMPMessage 의 Sender 필드를 반환한다.
	 * 
	 * @return Sender String value, null 인 경우 null 을 반환한다.
	 */
	public String getSender( )
	{
		return message.getHeader().getSender() != null ? message.getHeader().getSender().getName().toString( ) : null;
	}
	
	/**
	 * CMPMessage 의 Recipient 필드를 반환한다.
	 * 
	 * @return Recipient String vlaue, null 인 경우 null 을 반환한다.
	 */
	public String getRecipient( )
	{
		return message.getHeader().getRecipient() != null ? message.getHeader().getRecipient().getName().toString( ) : null;
	}
	
	/**
	 * CMPMessage 의 MessageTime 필드를 반환한다.
	 * 
	 * @return MessageTime Date value, null 인 경우 null 을 반환한다.
	 * @throws ParseException
	 */
	public Date getMessageTime( ) throws ParseException
	{
		// The ParseException comes from converting the time field to a Date.
		return message.getHeader().getMessageTime( ) != null ? message.getHeader().getMessageTime().getDate( ) : null;
	}
	
	/**
	 * CMPMessage 의 보호 알고리즘을 반환한다.
	 * 
	 * @return 보호 AlgorithmIdentifier value, null 인 경우 null 을 반환한다.
	 */
	public AlgorithmIdentifier getProtectionAlg( )
	{
		return message.getHeader().getProtectionAlg( ) != null ? message.getHeader().getProtectionAlg( ) : null;
	}
	
	/**
	 * CMPMessage 의 송신자 KID 을 반환한다.
	 * 
	 * @return sender KID byte[] value, null 인 경우 null 을 반환한다.
	 */
	public byte[] getSenderKID( )
	{
		return message.getHeader().getSenderKID( ) != null ? message.getHeader().getSenderKID( ).getOctets( ) : null;
	}
	
	/**
	 * CMPMessage 의 수신자 KID 를 반환한다.
	 * 
	 * @return recipient KID byte[] value,  null 인 경우 null 을 반환한다.
	 */
	public byte[] getRecipientKID( )
	{
		return message.getHeader().getRecipKID( ) != null ? message.getHeader().getRecipKID( ).getOctets( ) : null;
	}
	
	/**
	 * CMPMessage 의 TransactionID 를 반환한다.
	 * 
	 * @return TransactionID byte[] value, null 인 경우 null 을 반환한다.
	 */
	public byte[] getTransactionID( )
	{
		return message.getHeader().getTransactionID( ) != null ? message.getHeader().getTransactionID( ).getOctets( ) : null;
	}
	
	/**
	 * CMPMessage 의 송신자 Nonce 를 반환한다.
	 * 
	 * @return sender nonce byte[] value, null 인 경우 null 을 반환한다.
	 */
	public byte[] getSenderNonce( )
	{
		return message.getHeader().getSenderNonce( ) != null ? message.getHeader().getSenderNonce( ).getOctets( ) : null;
	}
	
	/**
	 * CMPMessage 의 수신자 Nonce 를 반환한다.
	 * 
	 * @return recipient nonce byte[] value, null 인 경우 null 을 반환한다.
	 */
	public byte[] getRecipNonce( )
	{
		return message.getHeader().getRecipNonce( ) != null ? message.getHeader().getRecipNonce( ).getOctets( ) : null;
	}
	
	/**
	 * CMPMessagee 의 FreeText 필드를 반환한다.
	 * 
	 * @return FreeText List<String> value, null 인 경우 null 을 반환한다.
	 */
	public List getFreeText( )
	{
		// Absent free text returns null, not an empty list.
		if( message.getHeader().getFreeText( ) == null )
			return null;
		
		PKIFreeText freeText = PKIFreeText.getInstance( message.getHeader().getFreeText( ) );
		List texts = new ArrayList( );
		
		for( int i = 0; i < freeText.size(); i++ )
		{
			try
			{
				// Each entry's raw octets are decoded as EUC-KR. The library's own decoding is
				// used only when the JVM lacks that charset.
				texts.add( new String( freeText.getStringAt(i).getString().getBytes("EUC-KR"), "EUC-KR" ) );
			}
			catch( UnsupportedEncodingException ex )
			{
				texts.add( freeText.getStringAt( i ).getString( ) );
			}
		}
		
		return texts;
	}
	
	/**
	 * CMPMessage 의 protection 필드를 반환한다.
	 * 
	 * @return protection byte[] value, null 인 경우 null 을 반환한다.
	 */
	public byte[] getProtection( )
	{
		// Bytes of the protection BIT STRING, or null when the message carries no protection.
		return message.getProtection( ) != null ? message.getProtection( ).getBytes( ) : null;
	}
	
	/**
	 * DER 을 반환한다.
	 * 
	 * @return DER byte array
	 */
	public byte[] getEncoded( )
	{
		try
		{
			return message.getEncoded( );
		}
		catch( IOException ex )
		{
			// Encoding failures become unchecked, so callers need no IOException handling.
			throw new IllegalStateException( ex.getMessage( ) );
		}
	}
	
	/**
	 * Display Base64 encoded der
	 */
	public String toString( )
	{
		// Calls getEncoded, so it throws the same IllegalStateException on an encoding failure.
		return Base64.encode( getEncoded(), false );
	}	
}
