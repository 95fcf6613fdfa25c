/*
 * Sends an encoded time-stamp request to a server by HTTP POST and returns the response body. The
 * caller parses the URL through the constructor and may call setAccount to build a Basic
 * credential. It then calls connect with a timeout, then sendAndReceive, then disconnect. The one
 * shared state is the con field: connect fills it only when it is null, sendAndReceive refuses to
 * run while it is null, and disconnect releases it and sets it back to null.
 */
package com.sg.welleza.api.tsp;

import com.sg.welleza.api.crypto.SGBase64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.bouncycastle.tsp.TSPException;

public class HttpTspConnection {
	private URL url = null;
	/**
	 * Serves as the "connected" flag: non-null only between connect and disconnect.
	 */
	private HttpURLConnection con = null;
	/**
	 * Base64 of "id:password", set by setAccount; connect puts it into the Authorization header,
	 * so setAccount has to run before connect.
	 */
	private String authcode;
	
	public HttpTspConnection(String url) throws TSPException {
		try {
        	this.url = new URL(url);
		}
		catch (MalformedURLException e) {
			// Wrapping the URL error as a TSPException lets callers handle a bad address together
			// with other time-stamp protocol errors.
			throw new TSPException("Invalid connection url: " + url);
		}
	}
	
	public void setAccount(String id, String password) {
		// Example: id "a" and password "b" give the bytes of "a:b", encoded with the platform
		// default charset before Base64 encoding.
		this.authcode = SGBase64.encode((id + ":" + password).getBytes());
	}
	
	public byte[] sendAndReceive(byte[] requestData) throws IOException {
		if (con == null)
			throw new IllegalStateException("not connected!");
		
		sendData(con, requestData);
		return receiveData(con);
	}
	
	public void connect(int milliseconds) throws IOException {
		// A second connect keeps the already configured connection instead of opening another one.
		if (con != null)
			return;
		
		// A plain TCP probe lets an unreachable host fail within the given milliseconds before the
		// HTTP connection is created; it throws IOException and leaves con null on failure.
		checkConnection(url, milliseconds);
	    
		con = (HttpURLConnection)url.openConnection();
		
        // Connection property 설정
		con.setDoInput(true);		// 응답을 읽을 것인지
		con.setDoOutput(true);		// 요청을 쓸 것인지
		con.setRequestMethod("POST");
		con.setRequestProperty("Host", url.getHost());
		con.setRequestProperty("Authorization", "Basic " + authcode);
		con.setRequestProperty("Content-Type", "application/timestamp-query");
        con.setRequestProperty("Content-Transfer-Encoding", "binary");
        
        con.connect();
	}
	
	public void disconnect() {
		if (con != null) {
			con.disconnect();
			con = null;
		}
	}
	
	static void checkConnection(URL url, int milliseconds) throws IOException {
		Socket socket = new Socket();
		// URL에 포트가 없으면 프로토콜 기본 포트 사용
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

        try {
        	socket.connect(new InetSocketAddress(url.getHost(), port),
        			milliseconds);
        } catch (Exception ex) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new IOException(ex.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException io) { }
        }	    
	}
	
	/**
	 * Writes the whole request body; closing the stream in finally ends the body even when write
	 * or flush fails.
	 */
	static void sendData(HttpURLConnection con, byte[] data) throws IOException {
		OutputStream out = null;
		try {
			out = con.getOutputStream();
			out.write(data);
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException io) {}
			}
		}
	}
    
	/**
	 * Reads the whole response body into memory. If the server sent the body as base64 text, it is
	 * decoded before being returned.
	 */
	static byte[] receiveData(HttpURLConnection con) throws IOException {
        InputStream is = null;
        
        try {
	        // 연결하는 부분
	        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	// Example message: "ERRCODE: 500] Internal Server Error"; the body is not read in
	        	// this case.
	        	throw new IOException("ERRCODE: " + con.getResponseCode() + "] " + con.getResponseMessage());
	        }
	
			is = con.getInputStream();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte [] buffer = new byte[1024];
			int bytesRead = 0;
			// Reads until end of stream (-1); each chunk of up to 1024 bytes is appended to the
			// buffer.
			while( (bytesRead = is.read(buffer, 0, buffer.length)) >= 0 ){
			  out.write(buffer, 0, bytesRead);
			}
			
			String encoding = con.getContentEncoding();
			// The Content-Encoding header is matched case-insensitively, so "Base64" also triggers
			// decoding; any other or missing value returns the raw bytes.
			if (encoding != null && encoding.equalsIgnoreCase("base64")) {
				return SGBase64.decode(new String(out.toByteArray()));
			}
			else {
				return out.toByteArray();
			}
        }
        finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException io) {}
        	}
        }
	}
}
