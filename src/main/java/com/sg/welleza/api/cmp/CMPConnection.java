package com.sg.welleza.api.cmp;

import com.sg.welleza.api.util.SGSocketFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CMPConnection 
{
	private String address;
	/**
	 * This default never survives, because the only constructor always overwrites it.
	 */
	private int port = 80;	// default port number
	
	private Socket socket;
	
	public CMPConnection( String address, int port )
	{
		this.address =  address; 
		this.port = port;
	}
	
	/**
	 * 소켓 연결을 한다.
	 * @throws IOException
	 */
	public void connect( ) throws IOException
	{
		// Must run before send or receive; both throw IllegalStateException otherwise.
		socket = SGSocketFactory.getInstance().createSocket(address, port);
	}
	
	public void close( )
	{
		try
		{
			if( socket != null )
				socket.close( );
		}
		catch( IOException ex ) 
		{ 
			// ignore 
		}
	}
	
	/**
	 * Requires an earlier connect(), since socket is null until then.
	 */
	public boolean isClosed( )
	{
		return socket.isClosed( );
	}
	
	/**
	 * receive data<br>
	 * CMP over IP 의 형태로 파일을 수신한다. 
	 * @return byte array
	 * @throws IOException
	 */
	byte[] receive( ) throws IOException
	{
		if( socket == null || socket.isClosed( ) )
			throw new IllegalStateException( "not connected!" );
		
		// The frame is a 4-byte length, one '0' flag byte, then the data. The length counts the
		// flag, so a 100-byte payload arrives with length 101.
		byte[] header = new byte[ 5 ];
		
		try
		{
			InputStream in = socket.getInputStream( );
			
			// first 4bytes : data length
			// header : '0' string value
			// the header may arrive in pieces; a stream that ends first is an EOFException
			new DataInputStream( in ).readFully( header );
			int bytesRead;
			int dataLength = ByteUtils.bytesToInt( header, 0, 4 );
			if( dataLength < 0 )
				throw new IOException( "invalid data length: " + dataLength );
			
			byte[] buffer = new byte[ 1024 ];			
			ByteArrayOutputStream totalBuffer = new ByteArrayOutputStream( Math.min( dataLength, buffer.length ) );
			// Removes the flag byte from the count, leaving the payload size to read.
			dataLength--;	// header length(0)
			
			// CMP Over IP format : length + '0' + data 
			while( totalBuffer.size() < dataLength )
			{
				bytesRead = in.read( buffer );
				// If the stream ends early, whatever arrived is returned, shorter than announced.
				if( bytesRead < 0 )	// end of stream
					break;
				totalBuffer.write( buffer, 0, bytesRead );
			}
			return totalBuffer.toByteArray( );
		}
		catch( IOException ex )
		{
			throw ex;
		}		
	}
	
	/**
	 * send data<br>
	 * @param data
	 * @throws IOException
	 */
	public void send( byte[] data ) throws IOException
	{
		if( socket == null || socket.isClosed( ) )
			throw new IllegalStateException( "not connected!" );		
		
		// The length includes the one flag byte, matching the decrement in receive.
		byte[] lenBytes = ByteUtils.intToBytes( data.length + 1 );	// send header length number(1)
		byte[] header = new byte[ 5 ];
		// Right-aligns the length in the first four bytes; byte 4 stays 0 as the flag.
		System.arraycopy( lenBytes, 0, header, 4 - lenBytes.length, lenBytes.length );
			
		try
		{
			OutputStream out = socket.getOutputStream( );
			
			out.write( header );
			out.write( data, 0, data.length );
			out.flush( );
		}
		catch( IOException ex )
		{
			throw ex;
		}
	}
	
	/**
	 * One request and one reply on the same connected socket.
	 */
	public byte[] sendAndReceive( byte[] encoded ) throws IOException
	{
		send( encoded );
		return receive( );
	}	
}
