/*
 * Derives key and IV bytes from a password and salt by repeated hashing in the PKCS #5 scheme 1
 * style, using SHA1 from the named provider unless another MessageDigest is passed in. init stores
 * the converted password, salt and count. Each generateDerived* call then hashes them afresh and,
 * when a larger key is requested, stretches the result in 16-byte blocks. The bytes after the key
 * are hashed to produce the IV.
 */
package com.ellazo.km.kd;

import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import signgate.core.javax.crypto.MessageDigest;

public class PKCS5S1Generator extends KDParametersGenerator
{
	private MessageDigest digest;

	public PKCS5S1Generator() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		this(MessageDigest.getInstance("SHA1", "SignGATE_advance"));
	}
	
	public PKCS5S1Generator(MessageDigest digest)
	{
		super();
		this.digest = digest;
	}

	public void init(String password, byte[] salt, int iterationCount)
	{
		// A null password stays null and is then left out of the hash input entirely.
		this.password = (password == null) ? null : PKCS5PasswordToBytes(password.toCharArray());

	    this.salt = salt;
	    this.iterationCount = iterationCount;
	}
	
	private byte[] generateDerivedKey()
	{
		byte[] digestBytes = new byte[digest.getDigestLength()];

		if (password != null) {
		    digest.update(password, 0, password.length);
		}
		digest.update(salt, 0, salt.length);

		try	{
			digest.digest(digestBytes, 0, digestBytes.length);
			// Computes T1 = H(password || salt), then Ti = H(Ti-1) until iterationCount hashes are
			// done; a count of 1 or less gives just T1.
			for (int i = 1; i < iterationCount; i++) {
				digest.update(digestBytes, 0, digestBytes.length);
				digest.digest(digestBytes, 0, digestBytes.length);
			}
		}
		catch (DigestException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return digestBytes;
	}
	
	/**	 * Stretches the derived key in 16-byte blocks by re-hashing the digest tail.	 */
	private byte[] genExpendedKey(int keyLength, byte[] derivedKey)
	{
		if( keyLength!= 16 && keyLength != 24 && keyLength != 32) {
			throw new IllegalArgumentException("too short key length!!");
		}
		
		// This is the ceiling of keyLength/16, so 16 gives 1 round and 24 or 32 give 2. With a
		// 20-byte digest, a 24-byte request writes bytes 0-16 of derivedKey and rehashes its
		// 4-byte tail. It then writes 16 bytes of that hash and appends the hash's 4-byte tail,
		// returning 36 bytes.
		int mROUND = ( (keyLength % 16 == 0) ? (keyLength/16):(keyLength/16 + 1) );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] remain = new byte[digest.getDigestLength() - 16];
		for ( int i = 0; i < mROUND; i++ ) {
			baos.write(derivedKey, 0 , 16);
			System.arraycopy(derivedKey, 16, remain, 0, remain.length );

			if( i + 1 < mROUND ) {
				derivedKey = digest.digest(remain);
			}
		}
		baos.write(remain, 0, remain.length);
		return baos.toByteArray();
	}

	private byte[] generateDerivedIV(byte[] initVector)
	{
		byte[] digestBytes = new byte[digest.getDigestLength()];

		digest.update(initVector, 0, initVector.length);

		try	{
			digest.digest(digestBytes, 0, digestBytes.length);
		}
		catch (DigestException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return digestBytes;
	}
	
	public CipherParameters generateDerivedParameters(int keySize)
	{
	    // The longest key this overload allows is one digest length, 20 bytes with the default
	    // SHA1.
	    if (keySize > digest.getDigestLength()) {
			throw new IllegalArgumentException("Can't generate a derived key " + keySize + " bytes long.");
		}

		byte[] dKey = generateDerivedKey();

		if( keySize >= dKey.length ) {
			dKey = genExpendedKey(keySize, dKey);
		}
		return new KeyParameter(dKey, 0, keySize);
	}

	public CipherParameters generateDerivedParameters(int keySize, int ivSize)
	{
		byte[] dKey = generateDerivedKey();

		if ( keySize >= dKey.length ) {
			dKey = genExpendedKey(keySize, dKey);
		}
		// Whatever follows the key becomes IV input. For keySize 16 and the 20-byte SHA1 output,
		// the last 4 bytes are hashed, and the first ivSize bytes of that hash form the IV.
		byte[] tmpForIV = new byte[dKey.length - keySize];
		System.arraycopy(dKey, keySize, tmpForIV, 0, tmpForIV.length);
		
		byte[] iv = generateDerivedIV(tmpForIV);
		return new ParametersWithIV(new KeyParameter(dKey, 0, keySize), iv, 0, ivSize);
	}

	public CipherParameters generateDerivedMacParameters(int keySize)
	{
		return generateDerivedParameters(keySize);
	}
}
