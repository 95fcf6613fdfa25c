/*
 * One shared instance hands out plain, unencrypted TCP sockets connected to the given host and
 * port.
 */
package com.sg.welleza.api.util;

import java.io.IOException;
import java.net.Socket;

/**
 * CMP 연결에 쓰는 소켓을 만든다.
 */
public class SGSocketFactory
{
	private static final SGSocketFactory instance = new SGSocketFactory();

	public static SGSocketFactory getInstance()
	{
		return instance;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return new Socket(host, port);
	}
}
