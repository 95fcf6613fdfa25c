/*
 * Declares a streaming producer contract: input goes through update calls and ends with a doFinal
 * call, and getEncoded then returns the encoded result structure.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

public interface DataGenerator {
	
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
	
	public byte[] getEncoded() throws SGPkcs7Exception;
}
