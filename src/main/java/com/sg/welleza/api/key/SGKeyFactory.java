package com.sg.welleza.api.key;

import com.ellazo.km.KMKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.JCEWrapperKeyFactory;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;
import com.sg.welleza.api.key.impl.NPKIKeyFactory;
import com.sg.welleza.api.key.impl.RAWKeyFactory;
import com.sg.welleza.api.util.ClassUtil;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * <p>SGKeyFactory delegates to a KeyFactorySPI chosen by key type. </p>
 * <p>SGKeyFactory is used to convert key into SGPrivateKey object(such as NPKIPrivateKey)</p>
 * <br>SGKeyFactory can be gotten from getInstance(String keytype) method.
 * <br>The available keytypes are NPKI/EPKI/RAW/GPKI/BIO/HSM/JCE
 * <br>SGKeyFactory factory = SGKeyFactory.getInstance("NPKI");
 * <br>SGPrivateKey privateKey = factory.generatePrivate(keyBytes,keyPass);
 */

public class SGKeyFactory implements SupportKeyIdentification{
	
	private final Object lock = new Object();
	private final KeyFactorySPI spi;
	private final String keyType;

	/**
	 * Stores keyType as given, without the trim and upper-casing the String constructor applies.
	 */
	protected SGKeyFactory( KeyFactorySPI keyFacSpi , String keyType) {
		this.spi = keyFacSpi;
		this.keyType = keyType;
	}
	
	/**
	 * The type is normalized first, so " npki " selects NPKI. A null keyType throws
	 * NullPointerException.
	 */
	protected SGKeyFactory( String keyType ) 	
		throws SGCryptoException 
	{
		this.keyType = keyType.trim().toUpperCase();
		
		if ( this.keyType.equals(NPKI_TYPE) ) {
			spi = new NPKIKeyFactory();
		} else if(this.keyType.equals(EPKI_TYPE)) {
			// EPKI uses the same factory as NPKI.
			spi = new NPKIKeyFactory();
		} else if(this.keyType.equals(RAW_TYPE)) {
			spi = new RAWKeyFactory();
		} else if ( this.keyType.equals(HSM_TYPE) ) {
			// HSM, GPKI and BIO factories are created by class name, so this class has no
			// compile-time link to them.
			spi = (KeyFactorySPI) ClassUtil.getInstance("com.sg.welleza.api.key.impl.HSMKeyFactory");
		} else if ( this.keyType.equals(GPKI_TYPE) ) {
			spi = (KeyFactorySPI)  ClassUtil.getInstance("com.sg.welleza.api.key.impl.GPKIKeyFactory");
		} else if ( this.keyType.equals(BIO_TYPE) ) {
			spi = (KeyFactorySPI)  ClassUtil.getInstance("com.sg.welleza.api.key.impl.BIOKeyFactory");
		} else if ( this.keyType.equals(JCE_TYPE) ) {
			spi = new JCEWrapperKeyFactory();
		} else {
			// The message quotes the argument as passed, not the normalized form.
			throw new SGCryptoException( keyType + " KeyFactory not available" );
		}
		
	}
	
	/**
	 * Builds a new factory on every call; nothing is cached.
	 */
	public static SGKeyFactory getInstance(String keyType) throws SGCryptoException {
		return new SGKeyFactory( keyType );
	}
	
	public static SGKeyFactory getInstance() throws SGCryptoException {
		return getInstance(NPKI_TYPE);
	}
	
	
	/**
	 * 이 factory의 key type을 반환한다.
	 * @return		키 타입
	 */
	public final String getKeyType() {
		return keyType;
	}
	
	public final KeySpec getKeySpec(Key key, Class keySpec)
			throws InvalidKeySpecException ,SGCryptoException {
		return spi.engineGetKeySpec(key, keySpec);
	}	
	
	/**
	 * 주어진 KeySpec으로 SGPrivateKey를 생성한다.
	 *
	 * @param keySpec  	사용하는 키 타입에 따라
						NPKIPrivateKeySpec , GPKIPrivateKeySpec , HSMPrivateKeySpec 등을 사용할수 있다.
						
	 * @return     		해당 keySpec와 일치하는 SGPrivateKey Object
	 * @throws   		SGCryptoException  	키 생성에 실패한 경우
	 *   
	 * @see java.security.spec.KeySpec
	 */
	public final SGPrivateKey generatePrivate(KeySpec keySpec) throws SGCryptoException {
		return spi.engineGeneratePrivate(keySpec);
	}	
	
	/** KM 키스토어에서 alias로 개인키를 가져온다. */
	public final SGPrivateKey generatePrivate(String alias, int signOrKm) throws SGCryptoException {
		 
		// Both KM overloads read straight from KMKeyFactory and ignore this factory's spi and
		// keyType.
		return new KMPrivateKeyWrapper(KMKeyFactory.getInstance().getPrivateKey(alias, signOrKm), signOrKm);
	}
	
	/** KM 키스토어에서 개인키를 가져온다. */
	public final SGPrivateKey generatePrivate(int signOrKm) throws SGCryptoException {
		return new KMPrivateKeyWrapper(KMKeyFactory.getInstance().getPrivateKey(signOrKm), signOrKm);
	}
	
	/**
	 * 주어진 바이너리 데이터와 password를 이용하여 SGPrivateKey를 생성한다.
	 * 키 사용용도는 0으로 설정된다.
	 * 
	 * @param keyBytes  키 바이너리
	 * @param password  비밀번호
	 * @return     		해당 keyBytes와 일치하는 SGPrivateKey Object
	 * @throws   		SGCryptoException				적합하지 않은 데이터일경우
	 *   
	 * @see java.security.spec.KeySpec
	 */
	
	public final SGPrivateKey generatePrivate(byte [] keyBytes, String password)
			throws SGCryptoException {
		// Key usage 0 is used when none is given.
		return generatePrivate(0,keyBytes,password);
	}
	
	/**
	 * 주어진 바이너리, 사용용도, password를 이용하여 SGPrivateKey를 생성한다.
	 * 
	 * [keyType에 따른 KeySpec 결정]
	 * - NPKI, EPKI	: NPKIPrivateKeySpec
	 * - RAW 		: PrivateKeySpec
	 * - GPKI		: GPKIPrivateKeySpec
	 * - etc.		: 지원하지 않음
	 * 
	 * @param keyUsage  키의 사용용도
	 * @param keyBytes  키 바이너리
	 * @param password  비밀번호 
	 * @return     		해당 keyBytes와 일치하는 SGPrivateKey Object
	 * @throws   		SGCryptoException				적합하지 않은 데이터이거나 지원하지 않는 키 타입일경우
	 *                  
	 * @see java.security.spec.KeySpec
	 */
	
	public final SGPrivateKey generatePrivate(int keyUsage,byte [] keyBytes, String password)
			throws SGCryptoException {
		KeySpec kspec = null;
		
		// equalsIgnoreCase also matches types passed unnormalized through the protected
		// constructor. HSM, BIO and JCE factories throw here and must go through
		// generatePrivate(KeySpec).
		if(keyType.equalsIgnoreCase(NPKI_TYPE) || keyType.equalsIgnoreCase(EPKI_TYPE)) {
			kspec = SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(keyUsage,keyBytes,password);	
		} else if(keyType.equalsIgnoreCase(RAW_TYPE)) {
			kspec = SGKeySpecFactory.getInstance().getPrivateKeySpec(keyUsage,keyBytes,password);
		} else if(keyType.equalsIgnoreCase(GPKI_TYPE)) {
			kspec = SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(keyUsage,keyBytes,password);
		} else {
			throw new SGCryptoException("notSupportedFunc");
		}
		
		return generatePrivate(kspec);
	}
}
