/*
 * Mutable holder of a validation server's address, port and timeout, handed to
 * CertValidatorSPI.init.
 */
package com.sg.welleza.api.crypto;

/**
 * 인증서 검증 서버의 주소, 포트와 타임아웃.
 */
public class ValidateParameter {
	protected String address;
	protected int port;
	/**
	 * The constructor does not set it, so it stays 0 until setTimeout is called.
	 */
	protected int timeout;

	public ValidateParameter(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
