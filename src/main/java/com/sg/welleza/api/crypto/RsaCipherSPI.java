package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PublicKey;

/**
 * The SPI interface for RSA cipher operation.
 */
public abstract class RsaCipherSPI {
	/**
	 * Initialize the cipher object.
	 *
	 * @param	certificate	the certificate whose public key is used for encryption
	 * @exception	SGCryptoException	error message from key treatment
	 */
	public abstract void engineInit(SGCertificate certificate) throws SGCryptoException ;
	
	/**
	 * Initialize the cipher object.
	 *
	 * @param	publicKey	the public key used for encryption
	 * @exception	SGCryptoException	error message from key treatment
	 */
	public abstract void engineInit(PublicKey publicKey) throws SGCryptoException ;
	
	/**
	 * Initialize the cipher object.
	 *
	 * @param	privateKey	the private key used for decryption
	 * @exception	SGCryptoException	error message from key treatment
	 */
	public abstract void engineInit(SGPrivateKey privateKey) throws SGCryptoException ;

	/**
	 * Initialize the cipher object.
	 *
	 * @param	cipherMode	the cipher mode to be engaged
	 * @param	privateKey	the private key to be used for cipher operation
	 * @exception	SGCryptoException	error message from key treatment
	 */
	public abstract void engineInit(int cipherMode, SGPrivateKey privateKey) throws SGCryptoException ;

	/**
	 * Update the specified data for RSA operation.
	 * <p>
	 * RSA cipher operation
	 *
	 * @param	input	the byte array to be processed
	 * @param	offset	start offset in input
	 * @param	length	number of bytes to process
	 * @return result byte array after RSA operation
	 * @exception	SGCryptoException	error message from key treatment
	 */
	public abstract byte[] engineUpdate(byte[] input, int offset, int length) throws SGCryptoException ;
	
	/**
	 * Generate the final result for RSA operation.
	 * <p>
	 * RSA cipher operation
	 *
	 * @param	input	the byte array to be processed
	 * @param	offset	start offset in input
	 * @param	length	number of bytes to process
	 * @return result byte for RSA operation
	 * @exception SGCryptoException	error message from key treatment
	 */
	public abstract byte[] engineDoFinal(byte[] input, int offset, int length) throws SGCryptoException ;
}
