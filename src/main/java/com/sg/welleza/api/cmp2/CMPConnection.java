/*
 * Wraps a transport for sending CMP messages, chosen from a URL string: http and https map to
 * CMPHttpConnection, cmp maps to CMPSocketConnection, and any other protocol is rejected. connect,
 * close and sendAndReceive each pass straight through to that SPI object. The nested URL class
 * does its own parsing of protocol, host, port and path, and fills in a default port for each
 * protocol.
 */
package com.sg.welleza.api.cmp2;

import com.sg.welleza.api.cmp2.impl.CMPHttpConnection;
import com.sg.welleza.api.cmp2.impl.CMPSocketConnection;

import java.io.IOException;
import java.net.MalformedURLException;

public class CMPConnection {
	
	/**
	 * Transport contract: each public CMPConnection method calls exactly one of these engine
	 * methods.
	 */
	public abstract static class SPI {
		public abstract void engineConnect() throws IOException;
		public abstract void engineClose();
		public abstract byte[] engineSendAndReceive(byte[] outBytes) throws IOException;
	}

	private SPI spi;
	
	/**
	 * CMP 통신 객체 생성 팩토리 메소드
	 * @param urlString URL 문자열 예) cmp://127.0.0.1:4502
	 * @return CMPConnection 객체 
	 * @throws MalformedURLException
	 */
	public static CMPConnection getInstance(String urlString) throws MalformedURLException {
		URL url = new URL(urlString);
		return new CMPConnection(url);
		
	}
	
	private CMPConnection(URL url) {
		if ( url.getProtocol().equals("http") || url.getProtocol().equals("https") ) {
			spi = new CMPHttpConnection(url);
		} else if ( url.getProtocol().equals("cmp") ) {
			spi = new CMPSocketConnection(url);
		} else {
			throw new IllegalArgumentException("Illegal URL String, url="+url.toString());
		}
	}
	
	public void connect() throws IOException {
		spi.engineConnect();
	}
	
	public void close() {
		spi.engineClose();
	}
	
	public byte[] sendAndReceive(byte[] outBytes) throws IOException {
		return spi.engineSendAndReceive(outBytes);
	}
	
	
	public static class URL {
		String protocol;
		int port;
		String host;
		String path;
		
		public URL(String urlString) throws MalformedURLException {
			// 1. http://localhost:443/
			// 2. http://localhost/
			// 3. cmp://localhost:389
			
			int protocolIdx = urlString.indexOf("://");
			if ( protocolIdx < 0 ) {
				throw new MalformedURLException("Illegal Url String. url: "+urlString);
			}
			protocol = urlString.substring(0,protocolIdx);
			
			int pathIdx = urlString.indexOf("/",protocolIdx + 3);
			
			if ( pathIdx > 0 ) {
				path = urlString.substring(pathIdx+1);
			}
			
			int portIdx = urlString.indexOf(":",protocolIdx + 3);
			
			host = urlString.substring(protocolIdx+3, portIdx < 0 ? (pathIdx < 0 ? urlString.length():pathIdx) : portIdx);
			
			// The port text runs from the colon to the path slash or the end of the string, so
			// "8080" gives 8080. Text that is not a number throws NumberFormatException rather
			// than MalformedURLException.
			port = (portIdx < 0 ? getDefaultPort(protocol) : Integer.parseInt(urlString.substring(portIdx+1, pathIdx < 0 ? urlString.length() : pathIdx) ));
		}

		/**
		 * An unknown protocol falls back to 80; cmp defaults to 4502.
		 */
		int getDefaultPort(String proto) {
			if ( proto.equalsIgnoreCase("http") ) {
				return 80;
			} else if ( proto.equalsIgnoreCase("https") ) {
				return 443;
			} else if ( proto.equalsIgnoreCase("cmp") ) {
				return 4502;
			} else {
				return 80;
			}
		}
		
		public String getProtocol() {
			return protocol;
		}

		public int getPort() {
			return port;
		}

		public String getHost() {
			return host;
		}

		public String getPath() {
			return path;
		}
		
		@Override
		public String toString() {
			if ( protocol == null ) {
				return super.toString();
			}
			
			return protocol + "://" + host + ":" + port + (path == null ? "/" : "/"+path);
		}
	}
	
	/*
	 * CMPConnection.URL Test Method 
	 */
	public static void main(String[] args) throws Exception {
		URL url = new URL("cmp://localhost:389");
		System.out.println(url.toString());
		
		url = new URL("cmp://localhost:389/");
		System.out.println(url.toString());
		
		url = new URL("cmp://localhost/");
		System.out.println(url.toString());
		
		url = new URL("cmp://localhost/ca/request.do");
		System.out.println(url.toString());
		
		url = new URL("cmp://localhost:8080/ca/request.do");
		System.out.println(url.toString());
	} 
}
