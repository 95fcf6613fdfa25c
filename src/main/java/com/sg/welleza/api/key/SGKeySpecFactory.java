/*
 * Builds the KeySpec objects that SGKeyFactory.generatePrivate consumes, with one method per key
 * type. The byte-array methods wrap their arguments directly, and the path-based variants read the
 * file first and then delegate to them. The BIO spec is built by reflection. One shared instance
 * serves all callers because the factory keeps no per-call state.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.spec.GPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.HSMPrivateKeySpec;
import com.sg.welleza.api.key.spec.NPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.spec.KeySpec;

/**
 * 선언된 함수에 맞는 keyspec을 반환하는 factory클래스. <br>
 * singleton으로 구현된다.
 */
public class SGKeySpecFactory {

	private static SGKeySpecFactory instance = null ;
	
	/** singleton으로 구현 */
	public static synchronized SGKeySpecFactory getInstance() {
			
		// Lazy creation runs under the class lock, so concurrent first calls still end up with a
		// single instance.
		if ( instance == null ) {
			instance = new SGKeySpecFactory();
		}
		
		return instance ;
	}
	
	private SGKeySpecFactory() {}
	
	/** normal key(RAW) private key spec */
	public KeySpec getPrivateKeySpec(int keyUsage,byte [] encoded,String keyPass) {
		return new PrivateKeySpec(keyUsage,encoded,keyPass);
	}
	
	/** GPKI private key sepc */
	public KeySpec getGPKIPrivateKeySpec(int keyUsage,byte [] encoded,String keyPass) {
		return new GPKIPrivateKeySpec(keyUsage,encoded,keyPass);
	}
	
	/**
	 * Reads the whole file at path and then delegates to the byte-array variant; read failures
	 * surface as SGException.
	 */
	public KeySpec getGPKIPrivateKeySpec(int keyUsage,String path,String keyPass) 
	throws SGException
	{
		byte [] bytes = getBytesFromFile(path);
		return getGPKIPrivateKeySpec(keyUsage,bytes,keyPass);
	}
	
	/** npki private key sepc */
	public KeySpec getNPKIPrivateKeySpec(int keyUsage,byte [] encoded,String keyPass) {
		return new NPKIPrivateKeySpec(keyUsage,encoded,keyPass);
	}
	
	public KeySpec getNPKIPrivateKeySpec(int keyUsage,String path,String keyPass) 
			throws SGException
	{
			byte [] bytes = getBytesFromFile(path);
			return getNPKIPrivateKeySpec(keyUsage,bytes,keyPass);
	}
	
	/** 
	 * HSM keypsec의 생성
	 * @param keyUsage 
	 * @param alias 
	 * @param pin  
	 * @param env
	 **/
	public KeySpec getHSMPrivateKeySpec(int keyUsage,String alias,String pin,String env) {
		return new HSMPrivateKeySpec(keyUsage,alias,pin,env);
	}
	
	/** BIO keypsec의 생성 */
	public KeySpec getBIOPrivateKeySpec(int keyUsage,Object bioEngine,int index,byte [] cert,String password) {
		try {
			// Both classes are loaded by name, so this works only when the BIO spec and engine
			// classes are present at runtime.
			Class cls = Class.forName("com.sg.welleza.api.key.spec.BIOPrivateKeySpec");
			Constructor ct =
				cls.getConstructor(new Class []{
						int.class, Class.forName("com.sg.welleza.api.key.bio.BIOEngine"), int.class, byte[].class, String.class });
			
			// The int arguments are boxed because the reflective call takes Objects; they are
			// passed to the constructor's int parameters.
			return (KeySpec)ct.newInstance( new Object[] {Integer.valueOf(keyUsage) ,bioEngine, Integer.valueOf(index) , cert,password} );
			
		} catch(Exception ex) {
			// Every failure here, whether a missing class, a constructor mismatch or an exception
			// thrown inside the constructor, becomes this unchecked exception.
			throw new IllegalStateException("not supported function: " + ex.getMessage());
		}
	}
	
	private byte[] getBytesFromFile(String filename) 
		throws SGException
	{
		try {
			return SGFile.readBytes(filename);	
		} catch (IOException e) {
			// Keeps the IOException as the cause while converting it to the API's own exception
			// type.
			throw new SGException(e.getMessage(), e);
		}
	}
	
}
