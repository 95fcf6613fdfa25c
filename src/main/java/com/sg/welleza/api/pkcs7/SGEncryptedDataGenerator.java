/*
 * Encrypts data with a block cipher and wraps the result in a CMS EncryptedData ContentInfo.
 * Callers run one of the init methods, pass data through update and doFinal, and then call
 * getEncoded. In ATTACHED mode the cipher output collects in contents and those methods return
 * null. In DETACHED mode the output goes straight back to the caller, and the encoding then
 * carries only the algorithm, the IV and any attributes. SGEncryptedData is the matching parser.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

public class SGEncryptedDataGenerator implements DataGenerator {
	public final static int ATTACHED = 0;
	public final static int DETACHED = 1;
	
	private int type = 0;
	private String algorithm = null;
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private SGBlockCipher cipher = null;
	private SGSecretKey secretKey;
    private EncryptedContentInfo encryptedContentInfo;
    /**
     * Filled by addAttribute and never cleared by reset, so attributes carry over into the next
     * message built by the same instance.
     */
    private ASN1EncodableVector unprotectedAttrs = new ASN1EncodableVector();
    
    public void reset(){
    	type = ATTACHED;
    	contents.reset();
    	cipher.reset();
    	// Dropping the key means init must run again before getEncoded, or encoding fails.
    	secretKey = null;
    	encryptedContentInfo = null;
    }
    
    public SGEncryptedDataGenerator(){
		cipher = new SGBlockCipher();
		// With no algorithm given, the cipher's default algorithm is recorded.
		algorithm = cipher.getAlgorithm();
    }
    
    public SGEncryptedDataGenerator(String algorithm){
    	cipher = new SGBlockCipher(algorithm);
    	this.algorithm = algorithm;
    }
    
    public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception{
    	this.type = type;
    	this.secretKey = secretKey;
    	
    	try {
			// The cipher keeps this key and IV, and getEncoded writes the same IV into the
			// algorithm parameters so that the parser can decrypt.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} 
    	catch (SGCryptoException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    }
    
    public void init(int type) throws SGPkcs7Exception{
    	SGSecretKeyFactory factory = SGSecretKeyFactory.getInstance();
    	
    	// A fresh key comes from the factory; callers must read it with getSecretKey, because the
    	// receiver needs it to decrypt.
    	init(type, factory.generate(16, 16));
    }
    
    public void init() throws SGPkcs7Exception{
    	init(ATTACHED);
    }
    
    public byte[] update(byte[] input) throws SGPkcs7Exception{
    	return update(input, 0, input.length);
    }

	public byte[] update(byte[] input, int offset, int len) throws SGPkcs7Exception {
		try {
			byte[] result = cipher.update(input, offset, len);
			
			// Attached: the ciphertext is kept for the encoding and null is returned. Detached:
			// the caller must collect every returned chunk and store it apart from the encoding.
			if(this.type == ATTACHED){
				this.contents.write(result);
				
				return null;
			}
			
			return result;
		}
    	catch (SGCryptoException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    	catch (IOException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
	}

	public byte[] doFinal() throws SGPkcs7Exception {
		try {
			// Finishes the cipher and releases the final block, including the padding.
			byte[] result = cipher.doFinal();
			
			if(this.type == ATTACHED){
				this.contents.write(result);
				
				return null;
			}
			
			return result;
		}
    	catch (SGCryptoException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    	catch (IOException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
	}

	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return doFinal(input, 0, input.length);
	}

	public byte[] doFinal(byte[] input, int offset, int len) throws SGPkcs7Exception {
		try {
			// As in update, the attached branch keeps the ciphertext and returns null, while the
			// detached branch returns it.
			byte[] result = cipher.doFinal(input, offset, len);
			
			if(this.type == ATTACHED){
				this.contents.write(result);
				
				return null;
			}
			
			return result;
		}
    	catch (SGCryptoException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    	catch (IOException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
	}
	
	public byte[] getEncoded() throws SGPkcs7Exception{
		AlgorithmIdentifier algoId = null;
		
		try {
			// Uses the cipher algorithm's OID with the key's IV as an OCTET STRING. A null
			// secretKey, before init or after reset, makes this throw, and the error is reported
			// as an encoding failure.
			algoId = new AlgorithmIdentifier(new DERObjectIdentifier(cipher.getAlgorithmOID()), new DEROctetString(this.secretKey.getIv()));
		} 
		catch (Exception e) {
			Object exArgs[] = {"SGEncryptedData"};
    		throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", exArgs, e);
		}
		
		// The content type is always data, and the encrypted content is present only in attached
		// mode, so detached output omits it.
		this.encryptedContentInfo = new EncryptedContentInfo(
				CMSObjectIdentifiers.data, algoId, 
				(this.type == ATTACHED) ? (new DEROctetString(this.contents.toByteArray())) : null );

		// The unprotected attribute set is left out entirely when no attributes were added.
		EncryptedData encryptedData = new EncryptedData(this.encryptedContentInfo, (this.unprotectedAttrs.size() > 0) ? new BERSet(this.unprotectedAttrs) : null);
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.encryptedData, encryptedData);
			
		return contentInfo.getDEREncoded();
	}
	
	public void addAttribute(String oid, byte[][] value) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		
        // Each value becomes one OCTET STRING; for example, two values give one Attribute whose
        // value set holds two OCTET STRINGs.
        for (int i=0; i<value.length; i++){
            v.add(new DEROctetString(value[i]));
        }

        this.unprotectedAttrs.add(new Attribute(new DERObjectIdentifier(oid), new DERSet(v)));
    }
	
    public void addAttribute(String oid, byte[] value) {
    	byte[][] nvalue = new byte[1][];
    	
    	// A single value is wrapped as a one-element array, so the attribute's set holds exactly
    	// one OCTET STRING.
    	nvalue[0] = value;
    	
        addAttribute(oid, nvalue);
    }
    
    public String getEncodedString() throws SGPkcs7Exception{
    	return P7Utillities.toPEM(getEncoded());
    }
    
    public String toString(){
    	try {
			return P7Utillities.toPEM(this.getEncoded());
		} 
		catch (SGPkcs7Exception e) {
			// toString cannot throw a checked exception, so an encoding failure surfaces here as
			// an IllegalStateException.
			throw new IllegalStateException(e.toString());
		}
    }

	public SGSecretKey getSecretKey() {
		return secretKey;
	}
	
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
}
