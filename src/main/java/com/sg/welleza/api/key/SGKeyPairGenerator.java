/*
 * Creates RSA key pairs through the SignGATE_advance provider and wraps each private key in a
 * RAWPrivateKey that carries the configured key usage. Callers get a generator from getInstance,
 * may call initialize(int, int, SecureRandom) to set usage, size and randomness, and then call
 * generateKeyPair. The protected fields hold that state between the two calls. Each subclass keeps
 * generating pairs until the modulus and the private exponent reach the required bit lengths.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import signgate.core.provider.SignGATE;
import signgate.core.provider.rsa.RSAPrivateCrtKey;
import signgate.core.provider.rsa.RSAPublicKey;

/**
 * RSA 키쌍을 생성하는 추상 클래스.<br>
 * keysize 기본값은 2048이며, keyUsage는 사용자가 지정하여 생성된 RAWPrivateKey에 저장된다.
 */
 
public abstract class SGKeyPairGenerator {
	
	/**
	 * Type codes for getInstance; only TYPE_NPKI maps to a generator, so TYPE_HSM and TYPE_BIO
	 * throw IllegalArgumentException there.
	 */
	public static final int TYPE_NPKI = 0;
	public static final int TYPE_HSM = 1;
	public static final int TYPE_BIO = 2;
	
	private static SGKeyPairGenerator instance ;

	/**
	 * 타입에 맞는 key pair 생성 객체를 새로 생성한다.
	 */
	public static SGKeyPairGenerator getInstance(int type) {
		// Each call returns a new generator, so settings made through initialize are not shared
		// between callers.
		switch (type) {
		case TYPE_NPKI:
			return new NPKIKeyPairGenerator();
		}
		
		throw new IllegalArgumentException("Illegal key type! [TYPE="+type+ "]");
	}

	/**
	 * Defaults used when initialize is not called: a 2048-bit modulus and key usage 0.
	 */
	protected int keysize = 2048;

	protected int keyUseage = 0;

	/**
	 * When null, generateKeyPair initializes the provider generator without a SecureRandom,
	 * leaving the randomness source to the provider.
	 */
	protected SecureRandom random;

	protected SGKeyPairGenerator() {
	}

	/**
	 * keyUsage, Keysize 지정
	 * @param keyUseage
	 * @param keysize
	 * @param random
	 */
	public SGKeyPairGenerator initialize(int keyUseage, int keysize, SecureRandom random) {
		// Values are stored without checks and are only read at the next generateKeyPair call;
		// returning this lets the call be chained.
		this.keysize = keysize;
		this.random = random;
		this.keyUseage = keyUseage ;
		return this;
	}
	
	/**
	 * 지원하지 않는다.
	 * @param params
	 * @param random
	 */
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
	   // Parameter specs are not supported, so this always throws.
	   throw new UnsupportedOperationException();
	}

    public abstract SGKeyPair generateKeyPair();
    
    /** KeyPairGenerator implemented in NPKI */
    public static class NPKIKeyPairGenerator extends SGKeyPairGenerator {
    	
    	protected NPKIKeyPairGenerator(){
    	}
    	
    	/* 
    	 * keysize, keyUseage는 사용자가 지정
    	 */
    	public SGKeyPair generateKeyPair() {
			KeyPairGenerator gen ;
			try {
				// Lookup failures become IllegalStateException, so generateKeyPair declares no
				// checked exceptions.
				gen = KeyPairGenerator.getInstance("RSA", "SignGATE_advance");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e.toString());
			} catch (NoSuchProviderException e) {
				throw new IllegalStateException(e.toString());
			}
			if (random != null) gen.initialize(keysize, random);
			else gen.initialize(keysize);
			
			KeyPair keyPair = null;
			//Modulus 길이가 keysize와 다르거나 개인키 bit값이 keysize-1보다 작을시에는 키쌍 다시 생성
			int privateExponent_bitlength = 0;
			// The casts require the provider's own RSA key classes, and the loop has no retry
			// limit; for example, with keysize 2048 a 2047-bit modulus forces another pair.
			do{
				keyPair = gen.generateKeyPair();
				privateExponent_bitlength = ((RSAPrivateCrtKey)keyPair.getPrivate()).getPrivateExponent().bitLength();
				
			}while (((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() != keysize ||
					privateExponent_bitlength < keysize-1);
			
			// Only the private key is wrapped; the public key is returned as the provider made it.
			RAWPrivateKey prikey = new RAWPrivateKey( keyUseage, keyPair.getPrivate() , null ) ;
			
			return new SGKeyPair ( keyPair.getPublic() , prikey ) ;
    	}
    	
    }

    /** KeyPairGenerator implemented in HSM */
    public static class HsmKeyPairGenerator extends SGKeyPairGenerator {
    	
    	/**
    	 * getInstance has no branch for this class, so it can only be created from its own package
    	 * or a subclass.
    	 */
    	protected HsmKeyPairGenerator(){
    	}
    	
    	/* 
    	 * 2048 으로 고정 keyUseage는 사용자가 지정
    	 */
    	public SGKeyPair generateKeyPair() {
    		// Registers the provider before the lookup; the NPKI generator skips this, so its
    		// lookup needs the provider registered beforehand.
    		SignGATE.addProvider();
    		
			KeyPairGenerator gen ;
			try {
				gen = KeyPairGenerator.getInstance("RSA", "SignGATE_advance");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e.toString());
			} catch (NoSuchProviderException e) {
				throw new IllegalStateException(e.toString());
			}
			// The keysize and random fields are ignored here; only keyUseage from initialize takes
			// effect.
			gen.initialize(2048);
			
			KeyPair keyPair = null;
			//Modulus 길이가 2048이 아니거나 개인키 bit값이 2047보다 작을시에는 키쌍 다시 생성
			int privateExponent_bitlength = 0;
			do{
				keyPair = gen.generateKeyPair();
				privateExponent_bitlength = ((RSAPrivateCrtKey)keyPair.getPrivate()).getPrivateExponent().bitLength();
				
			}while (((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() != 2048 ||
					privateExponent_bitlength < 2047);
			
			RAWPrivateKey prikey = new RAWPrivateKey( keyUseage, keyPair.getPrivate() , null ) ;
			
			return new SGKeyPair ( keyPair.getPublic() , prikey ) ;
    	}
    	
    }

}
