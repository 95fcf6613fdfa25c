/*
 * Holds a GPKI private key in DER form and decrypts it with the given password during
 * construction. All four constructors load the bytes, directly or from a file, convert PEM input
 * to DER, store use type and password, then call doDecode, which produces the decrypted key object
 * and, when available, the VID random. Getters return these stored values; the JCA key view throws
 * IllegalStateException.
 */
package com.sg.welleza.api.key.impl;

import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.gpki.gpkiapi.pkcs.Pkcs5;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;

public class GPKIPrivateKey implements SGPrivateKey {

	private byte[] privKey;
	private PrivateKey privateKey = null;
	/**
	 * Random value for VID use; stays null when the decrypted key does not provide one.
	 */
	private byte[] random = null;
	private int useType;
	private String password;
	/**
	 * Only reported by getIsEncPassword; doDecode passes the password to decryption unchanged.
	 */
	private boolean isEncPassword = false;
		
	public GPKIPrivateKey(byte[] privKey, int useType, String password) throws SGCryptoException {
		
		// Input that is not DER is treated as PEM and converted, so both encodings are accepted.
		if(SGUtil.isDerKey(privKey)) {
		    this.privKey = privKey;	
		} else {
			this.privKey = SGUtil.pemToDerKey(privKey);
		}
		this.useType = useType;
		this.password = password;
		// Must run last, because it reads the privKey and password set above.
		doDecode();
	}
	
	public GPKIPrivateKey(byte[] privKey, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		
		if(SGUtil.isDerKey(privKey)) {
		    this.privKey = privKey;	
		} else {
			this.privKey = SGUtil.pemToDerKey(privKey);
		}
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}	
	
	public GPKIPrivateKey(String filePath, int useType, String password) throws SGCryptoException {
		byte[] privKey = null;
		
		try {
			// PEM file contents are converted to DER, as in the byte[] constructors.
			privKey = SGFile.readBytes(filePath);
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception", e);
		}
		
		this.privKey = SGUtil.isDerKey(privKey) ? privKey : SGUtil.pemToDerKey(privKey);
		this.useType = useType;
		this.password = password;
		doDecode();
	}		
	
	public GPKIPrivateKey(String filePath, int useType, String password, boolean isEncPassword) throws SGException {
		byte[] privKey = null;
		
		try {
			privKey = SGFile.readBytes(filePath);
		} catch (IOException e) {
			// Unlike the other file constructor, a read failure here is reported as SGException.
			throw new SGException("sg.common.ioexception", e);
		}
		
		this.privKey = SGUtil.isDerKey(privKey) ? privKey : SGUtil.pemToDerKey(privKey);
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}		
	
	public byte[] getEncoded() {
		// Returns the stored DER bytes in their encrypted PKCS#5 form, the same array, not a copy.
		return privKey;
	}
	
	public com.gpki.gpkiapi.crypto.PrivateKey getGPkiPrivateKey() {
		return privateKey;
	}
	
	public java.security.PrivateKey getPrivateKey() {
		throw new IllegalStateException("Not supported");
	}

	public int getUseType() {
		return useType;
	}

	public String getPassword() {
		return password;
	}
	
	public boolean getIsEncPassword() {
		return isEncPassword;
	}
	
	public String getKeyType() {
		return "GPKI";
	}
	
	public byte[] getRandom() {
		return random;
	}

	/**
	 * Decrypts the PKCS#5 key and reads its VID random, if present.
	 */
	private void doDecode() throws SGCryptoException {
		try {
			privateKey = new Pkcs5().decrypt(privKey, password);
		} catch (GpkiApiException e) {
			throw new SGCryptoException(e);
		}
		
		try {
			random = privateKey.getRandomForVID();
		} catch (GpkiApiException e) {
			// A missing VID random is not an error; only the decryption failure above aborts
			// construction.
			random = null;
		}
	}
}
