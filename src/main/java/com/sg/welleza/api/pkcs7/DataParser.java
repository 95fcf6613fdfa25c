/*
 * Declares a streaming consumer contract: separate detached data can be supplied first, input goes
 * through update and doFinal, and getEncoded returns the encoding of the parsed structure.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

public interface DataParser {
	
	public void setDetachedData(byte[] data) throws SGPkcs7Exception;
	
	public byte[] update(byte[] input, int offset, int len) 
		throws SGPkcs7Exception;
	
	public byte[] update(byte[] input)		
		throws SGPkcs7Exception;

	public byte[] doFinal() 
		throws SGPkcs7Exception;
	
	public byte[] doFinal(byte[] input)
		throws SGPkcs7Exception;
	
	public byte[] doFinal(byte[] input, int offset, int len)
		throws SGPkcs7Exception;
	
	public byte[] getEncoded()  throws SGPkcs7Exception;
}
