package com.sg.welleza.api.crypto;

/**
 * This class provides constant fields representing several cryptographic algorithms.
 * <p>
 * 
 * We define fields appropriately to represent several cryptographic algorithm that can be used when creating
 * symmetric, public, digital signature and message digest etc.
 * <p>
 * 
 */
public class SGAlgorithmParameter {	
	/**
	 * Symmetric cipher(DES algorithm)
	 */
	public static final String DES_CBC_PKCS5		= "DES/CBC/PKCS5";
	/**
	 * Symmetric cipher(Triple-DES algorithm)
	 */
	public static final String DESede_CBC_PKCS5		= "DESede/CBC/PKCS5";
	/**
	 * Symmetric cipher(ARIA algorithm)
	 */
	public static final String ARIA_CBC_PKCS5		= "ARIA/CBC/PKCS5";
	/**
	 * Symmetric cipher(SEED Algorithm)
	 */
	public static final String SEED_CBC_PKCS5		= "SEED/CBC/PKCS5";
	/**
	 * Symmetric cipher(RC5 algorithm)
	 */
	public static final String RC5_CBC_PKCS5		= "RC5/CBC/PKCS5";
	/**
	 * Symmetric cipher(RC4 algorithm)
	 */
	public static final String RC4_CBC_PKCS5		= "RC4/CBC/PKCS5";
	/**
	 * Symmetric cipher(AES algorithm)
	 */
	public static final String AES_CBC_PKCS5		= "AES/CBC/PKCS5";

	/**
	 * Public cryptographic algorithm(RSA algorithm)
	 */
	public static final String RSA						= "RSA";
	/**
	 * Public cryptographic algorithm(KCDSA algorithm)
	 */
	public static final String KCDSA					= "KCDSA";
	/**
	 * Public cryptographic algorithm(RSA-OAEP v.2.1 algorithm)
	 */
	public static final String RSA_OAEPv2_1		= "RSA-OAEPv2_1";    	

	//MESSAGE DIGEST ALGORITHM
	/**
	 * Message digest algorithm(SHA-1 algorithm)
	 */
	public static final String SHA1				= "SHA1";
	/**
	 * Message digest algorithm(SHA-256 algorithm)
	 */
	public static final String SHA256			= "SHA-256";
	/**
	 * Message digest algorithm(SHA-384 algorithm)
	 */
	public static final String SHA384			= "SHA-384";
	/**
	 * Message digest algorithm(SHA-512 algorithm)
	 */
	public static final String SHA512			= "SHA-512";
	/**
	 * Message digest algorithm(MD5 algorithm)
	 */
	public static final String MD5					= "MD5";
	/**
	 * Message digest algorithm(HAS160 algorithm)
	 */
	public static final String HAS160				= "HAS-160";
	
	//SIGNATURE ALGORITHM
	/**
	 * Digital signature algorithm(MD5withRSA algorithm)
	 */
	public static final String MD5withRSA					= "MD5withRSA";
	/**
	 * Digital signature algorithm(SHA-1withRSA algorithm)
	 */
	public static final String SHA1withRSA					= "SHA1withRSA";
	/**
	 * Digital signature algorithm(SHA-256withRSA algorithm)
	 */
	public static final String SHA256withRSA			= "SHA256withRSA";
	/**
	 * Digital signature algorithm(SHA-224withRSA algorithm)
	 */
	public static final String SHA224withRSA			= "SHA224withRSA";
	/**
	 * Digital signature algorithm(SHA-384withRSA algorithm)
	 */
	public static final String SHA384withRSA			= "SHA384withRSA";
	/**
	 * Digital signature algorithm(SHA-512withRSA algorithm)
	 */
	public static final String SHA512withRSA			= "SHA512withRSA";
	/**
	 * Digital signature algorithm(HASwithRSA algorithm)
	 */
	public static final String HAS160withRSA			= "HAS160withRSA";
	/**
	 * Digital signature algorithm(HASwithKCDSA algorithm)
	 */
	public static final String HAS160withKCDSA	= "HAS160withKCDSA";
	/**
	 * Digital signature algorithm(SHA-1withKCDSA algorithm)
	 */
	public static final String SHA1withKCDSA		= "SHA1withKCDSA";
	/**
	 * Digital signature algorithm(SHA-256withKCDSA algorithm)
	 */
	public static final String SHA256withKCDSA	= "SHA256withKCDSA";
	/**
	 * Digital signature algorithm(SHA-224withKCDSA algorithm)
	 */
	public static final String SHA224withKCDSA	= "SHA224withKCDSA";
	/**
	 * Digital signature algorithm(SHA-384withKCDSA algorithm)
	 */
	public static final String SHA384withKCDSA	= "SHA384withKCDSA";
	/**
	 * Digital signature algorithm(SHA-512withKCDSA algorithm)
	 */
	public static final String SHA512withKCDSA	= "SHA512withKCDSA";
	/**
	 * Digital signature algorithm(RSA/SSA-PSS algorithm)
	 */
	public static final String RSASSAwithSHA1		= "SHA1withRSASSAv2_1-PSS";

    //MAC ALGORITHM
    /**
     * Mac generator algorithm(Hmac-SHA-1 algorithm)
     */
	public static final String HMACwithSHA1				= "HMACwithSHA1";
	/**
	 * Mac generator algorithm(Hmac-SHA-256 algorithm)
	 */
	public static final String HMACwithSHA256			= "HMACwithSHA256";
	/**
	 * Mac generator algorithm(Hmac-SHA-384 algorithm)
	 */
	public static final String HMACwithSHA384			= "HMACwithSHA384";
	/**
	 * Mac generator algorithm(Hmac-SHA-512 algorithm)
	 */
	public static final String HMACwithSHA512			= "HMACwithSHA512";
	/**
	 * Mac generator algorithm(Hmac-MD5 algorithm)
	 */
	public static final String HMACwithMD5				= "HMACwithMD5";
	/**
	 * Mac generator algorithm(Hmac-HAS160 algorithm)
	 */
	public static final String HMACwithHAS160			= "HMACwithHAS160";
	
	//ETC
	/**
	 * Fields for pseudo random number generation using SHA-1 algorithm
	 */
	public static final String SHA1PRNG					= "SHA1PRNG";	
}
