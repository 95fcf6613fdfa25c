package com.sg.welleza.api.key;

import java.io.Serializable;
import java.security.PublicKey;

/**
 * 공개키 개인키 쌍을 표현한 구조체
 */
public final  class SGKeyPair implements Serializable {

	/**
	 * A fixed UID keeps serialized pairs readable while the fields stay the same.
	 */
	private static final long serialVersionUID = -7565189502268009837L;

	private SGPrivateKey privateKey;
	
    private PublicKey publicKey;

    /**
     * Constructs a key pair from the given public key and private key.
     *
     * <p>Note that this constructor only stores references to the public
     * and private key components in the generated key pair.
     *
     * @param publicKey the public key
     *
     * @param privateKey the private key
     */
    public SGKeyPair(PublicKey publicKey, SGPrivateKey privateKey) {
    	// Only references are stored, with no null check. Serialization succeeds only if the
    	// concrete private key class is itself serializable.
    	this.publicKey = publicKey ;
    	this.privateKey = privateKey ;
    }

	/**
     * Returns a reference to the public key component of this 
     * key pair.
     *
     * @return a reference to the public key.
     */
    public PublicKey getPublic() {
    	return publicKey;
    }

    /** 
     * Returns a reference to the private key component of this                                                    
     * key pair.                                                                                                   
     *
     * @return a reference to the private key.                                                                     
     */
    public SGPrivateKey getPrivate() {
    	return privateKey;
    }

}
