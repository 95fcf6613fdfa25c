/*
 * Decrypts a CMS EncryptedData message with a secret key supplied by the caller. In attached mode,
 * update only buffers the whole DER message, and doFinal parses it, decrypts the embedded
 * ciphertext in one step, returns the plaintext and keeps it in contentData. In detached mode, the
 * message structure without content is decoded first, through initDetached or through init
 * followed by setDetachedData, which also prepares the block cipher. Update and doFinal then
 * stream the separate ciphertext and return plaintext piece by piece. The mode constants come from
 * SGEncryptedDataGenerator, which produces these messages.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;

import javax.crypto.Cipher;

public class SGEncryptedData extends SGPKCS7Data implements DataParser {

	/**
	 * Set only by doDecode, so getEncoded and toString need a decoded message first or they fail
	 * on null.
	 */
	ContentInfo contentInfo;
    private EncryptedContentInfo encryptedContentInfo;
    private AlgorithmIdentifier encAlg;

    
    private int type = SGEncryptedDataGenerator.ATTACHED;
    /**
     * Stays null until initBlockCipher runs, so in detached mode update and doFinal must come
     * after setDetachedData or initDetached.
     */
    private SGBlockCipher cipher = null;
    private SGSecretKey secretKey = null;
    
    /**
     * Used only in attached mode, where it collects the encoded message until doFinal.
     */
    private ByteArrayOutputStream contents = new ByteArrayOutputStream();

    public void initDetached(SGSecretKey secretKey, byte[] encoded) throws SGPkcs7Exception{
    	type = SGEncryptedDataGenerator.DETACHED;
    	this.secretKey = secretKey;
    	
    	// Decoding must come first, because initBlockCipher reads encAlg and encryptedContentInfo,
    	// which doDecode sets.
    	doDecode(encoded);
    	
    	initBlockCipher();
    }

    /**
     * 
     * @param type
     * @param secretKey
     * @throws SGPkcs7Exception
     */
    public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception{
    	// Only records the mode and key and creates no cipher; in detached mode setDetachedData
    	// must follow before any data is streamed.
    	this.type = type;
    	this.secretKey = secretKey;
    }
    
    public void setDetachedData(byte[] encoded) throws SGPkcs7Exception {
    	// Both guards require init or initDetached to have picked DETACHED mode with a key before
    	// the structure is decoded.
    	if(type != SGEncryptedDataGenerator.DETACHED){
    		throw new IllegalStateException("Not detached type!");
    	}
    	
    	if(this.secretKey == null){
    		throw new IllegalStateException("Not initialized. call the init() function");
    	}
    	
    	doDecode(encoded);
    	
    	initBlockCipher();
    }
    
    /**
     * 
     * @param secretKey
     */
    public void initAttached(SGSecretKey secretKey ){
    	type = SGEncryptedDataGenerator.ATTACHED;
    	this.secretKey = secretKey;
    }
    
    public void doDecode(byte[] derEncoded) throws SGPkcs7Exception {
        this.contentInfo = this.getContentInfo(derEncoded);
        
        EncryptedData encryptedData = null;
        
        try{
        	// BouncyCastle 1.46's EncryptedData.getInstance cannot read the [1] IMPLICIT attributes.
        	ASN1Sequence seq = ASN1Sequence.getInstance(this.contentInfo.getContent());
        	// Element 0, the version, is skipped and element 1 is the EncryptedContentInfo; an
        	// optional third element is the [1] IMPLICIT tagged set of unprotected attributes,
        	// read with explicit set to false. Any parse failure is reported as a decoding
        	// failure.
        	encryptedData = new EncryptedData(EncryptedContentInfo.getInstance(seq.getObjectAt(1)),
        			seq.size() > 2 ? ASN1Set.getInstance((ASN1TaggedObject)seq.getObjectAt(2), false) : null);
        }
        catch(Exception e){
        	Object exArgs[] = {"SGEncryptedData"};
    		throw new SGPkcs7Exception("sg.pkcs7.decodeingFail", exArgs, e);
        }
        
        this.encryptedContentInfo = encryptedData.getEncryptedContentInfo();
        encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();

        // Null is passed on when the message has no third element.
        setUnprotectedAttributes(encryptedData.getUnprotectedAttrs());
    }
    
    private void initBlockCipher() throws SGPkcs7Exception{
    	// The transformation is the algorithm name looked up from the OID plus "/PKCS5", so the
    	// padding is the same whatever the OID.
    	cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5");
    	
    	try {
    		// The IV is read from the algorithm parameters as an OCTET STRING. When the parameters
    		// are absent or not an OCTET STRING, the secret key's own IV is used.
    		DEREncodable ivParams = encryptedContentInfo.getContentEncryptionAlgorithm().getParameters();
    		byte[] iv = (ivParams instanceof ASN1OctetString) ? ((ASN1OctetString) ivParams).getOctets() : null;
    		
    		// The decrypting key is built from the caller's key bytes and the chosen IV.
    		this.cipher.init(Cipher.DECRYPT_MODE, new SGSecretKey(this.secretKey.getKey(), (iv != null) ? iv : this.secretKey.getIv()));
    	} 
    	catch (SGException e){
    		Object exArgs[] = {"SGEncryptedData"};
    		
			throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", exArgs, e);
		}
    }
    
    public byte[] update(byte[] input) throws SGPkcs7Exception{
    	return update(input, 0, input.length);
    }
    
    public byte[] update(byte[] input, int offset, int len) throws SGPkcs7Exception{
    	if(this.type == SGEncryptedDataGenerator.ATTACHED){
    		contents.write(input, offset, len);
    		
    		// Nothing can be decrypted until the whole message is parsed, so attached mode returns
    		// an empty array rather than null.
    		return new byte[0];
    	}
    	
    	try {
			// In detached mode the input is raw ciphertext, and any plaintext the cipher can
			// already release is returned at once.
			return cipher.update(input, offset, len);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    }
    
    public byte[] doFinal() throws SGPkcs7Exception{
    	if(this.type == SGEncryptedDataGenerator.ATTACHED){
    		doDecode(contents.toByteArray());
    		// The buffered bytes were parsed as one complete message; the reset lets a later
    		// attached message start from an empty buffer.
    		this.contents.reset();

    		initBlockCipher();
            
            byte[] contents = this.encryptedContentInfo.getEncryptedContent().getOctets();

            if (contents == null) {
                throw new IllegalArgumentException("Invalid EncryptedData: Content is null!!");
            }

            try {
				// The whole embedded ciphertext is decrypted in a single call, and the plaintext
				// is also kept in contentData.
				this.contentData = cipher.doFinal(contents);
				
				return this.contentData;
			} 
			catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
    	}
    	
    	try {
			// Detached mode: this returns the last plaintext bytes that the cipher was still
			// holding.
			return cipher.doFinal();
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    }
    
    public byte[] doFinal(byte[] input) throws SGPkcs7Exception{
    	return doFinal(input, 0, input.length);
    }
    
    public byte[] doFinal(byte[] input, int offset, int len) throws SGPkcs7Exception{
    	if(this.type == SGEncryptedDataGenerator.ATTACHED){
    		this.contents.write(input, offset, len);
    		
    		// The final chunk is appended first, so the no-arg doFinal parses and decrypts the
    		// complete message.
    		return this.doFinal();
    	}
    	
    	try {
			return cipher.doFinal(input, offset, len);
		}
    	catch (SGException e) {
    		throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    	}
    }
    
    public String getEncryptionAlgOID() {
        return encAlg.getObjectId().getId();
    }

    public EncryptedContentInfo getEncryptedContentInfo(){
        return encryptedContentInfo;
    }

    public AlgorithmParameters getEncryptionAlgParams() {
        try {
            // The parameters come from the named provider and are initialised from the DER of
            // encAlg's parameters, which is the IV OCTET STRING when SGEncryptedDataGenerator
            // produced the message; any failure becomes a RuntimeException.
            AlgorithmParameters params = AlgorithmParameters.getInstance(OID.getAlgName(
                        this.getEncryptionAlgOID()), "SignGATE_advance");
            params.init(this.encAlg.getParameters().getDERObject().getDEREncoded());

            return params;
        } catch (Exception ex) {
            throw new RuntimeException("exception getting encryption parameters " +
                ex);
        }
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public byte[] getEncoded() {
        return contentInfo.getDEREncoded();
    }
    
    public String toString(){
    	return P7Utillities.toPEM(getEncoded());
    }
}
