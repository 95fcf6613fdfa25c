/*
 * Wraps a password-protected PKCS#8 private key for biometric or PIN use, built either by loading
 * and decrypting stored key bytes or by wrapping an in-memory PrivateKey for later encryption.
 * Load constructors (byte array or file path) store the encoded key and call doDecode, which
 * builds a PKCS8Util and decrypts it with the password, so getPrivateKey works immediately. Wrap
 * constructors keep keyValue null and hand the key and random bytes to PKCS8Util; the first
 * getEncoded then encrypts under an OID picked from useType and caches the result. getPrivateKey
 * and getRandom both read from the shared pkcs8 instance.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/* Biometric Information Private Key Class*/
public class BioInfoPrivateKey implements SGPrivateKey {
    /**
     * Encoded key bytes; a null value is what tells getEncoded it still has to encrypt and encode
     * the wrapped key.
     */
    private byte[] keyValue;
    /**
     * Selects the protection OID in getEncoded: 2 to 9 map to specific identifiers, and any other
     * value, including the default 0, falls through to id_PIN.
     */
    private int useType;
    private String password;
    private PKCS8Util pkcs8 = null;    
    /**
     * Only stored and returned by getIsEncPassword; nothing in this class reads it when decrypting
     * or encrypting.
     */
    private boolean isEncPassword = false;
    
    public BioInfoPrivateKey(byte[] keyValue, int useType, String password) throws SGCryptoException{
        // PEM input is converted to DER first, so doDecode always receives DER from the byte-array
        // constructors.
        if(SGUtil.isDerKey(keyValue)){
            this.keyValue = keyValue;
        }else{
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        }
        this.useType = useType;
        this.password = password;
        doDecode();
    }
    
    public BioInfoPrivateKey(byte[] keyValue, int useType, String password, boolean isEncPassword) throws SGCryptoException{
        if(SGUtil.isDerKey(keyValue)){
            this.keyValue = keyValue;
        }else{
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        }
        this.useType = useType;
        this.password = password;
        this.isEncPassword = isEncPassword;
        doDecode();
    }

    /**
     * The useType field is not set here, so it stays 0 and getEncoded later selects id_PIN through
     * the default branch.
     */
    public BioInfoPrivateKey(PrivateKey privKey, String password, byte[] random) {
        pkcs8 = new PKCS8Util(privKey);
        pkcs8.setRandom(random);
        this.password = password;
    }

    public BioInfoPrivateKey(PrivateKey privKey, int useType, String password, byte[] random) {
        pkcs8 = new PKCS8Util(privKey);
        pkcs8.setRandom(random);
        this.useType = useType;
        this.password = password;
    }
    
    public BioInfoPrivateKey(String filePath, int useType, String password) throws SGCryptoException{
        byte[] privKey = null;
        try{
            privKey = SGFile.readBytes(filePath);
        }catch(IOException e){
            throw new SGCryptoException("sg.common.ioexception", e);
        }
        // File contents are passed to doDecode exactly as read, without the PEM-to-DER step the
        // byte-array constructors apply.
        this.keyValue = privKey;
        this.useType = useType;
        this.password = password;
        doDecode();
    }
    
    public BioInfoPrivateKey(String filePath, int useType, String password, boolean isEncPassword) throws SGCryptoException{
        byte[] privKey = null;
        try{
            privKey = SGFile.readBytes(filePath);
        }catch(IOException e){
            throw new SGCryptoException("sg.common.ioexception", e);
        }
        this.keyValue = privKey;
        this.useType = useType;
        this.password = password;
        this.isEncPassword = isEncPassword;
        doDecode();
    }

    /**
     * Encodes lazily: for a key built from a PrivateKey, encrypts it once with the password and
     * the useType OID, then caches the bytes, so later calls return the same array. For example,
     * useType 5 gives id_EyePrint, and useType 1 or 10 gives id_PIN. Keys loaded from bytes or a
     * file return the original input unchanged.
     */
    public byte [] getEncoded(){
        if(keyValue == null) {
         	DERObjectIdentifier kisaObjIdentifier = null;
          
           	switch (useType){
           	  	case 2:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_FingerPrint;
              		break;
            
            	  case 3:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_FacePrint;
              		break;
            
            	  case 4:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_VoicePrint;
              		break;
            
            	  case 5:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_EyePrint;
              		break;
            
            	  case 6:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_IrisPrint;
              		break;
            
            	  case 7:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_HandPrint;
              		break;

            	  case 8:
            		  kisaObjIdentifier = KISAObjectIdentifiers.id_ActofSign;
            		  break;
            
            	  case 9:
              		kisaObjIdentifier = KISAObjectIdentifiers.id_PIN;
              		break;
            	
            	  default:
            		  kisaObjIdentifier = KISAObjectIdentifiers.id_PIN;
            		  break;
          }
          
          pkcs8.encrypt(password, kisaObjIdentifier);
          keyValue = pkcs8.getEncoded();
        }
      
        return this.keyValue;
    }

    public PrivateKey getPrivateKey(){
        return pkcs8.getPrivateKey();
    }
    
    public int getUseType() {
        return useType;
    }

    public String getPassword(){
        return password;
    }
    
    public boolean getIsEncPassword() {
      return isEncPassword;
    }
        
    public String getKeyType(){
        return "NPKI";
    }
    
    public byte[] getRandom() {
   	    return pkcs8.getRandom();
    }
    
    /**
     * Any decoding or decryption failure, not only a wrong password, is rethrown as
     * SGCryptoException with the invalidPassword message key, and the cause is kept.
     */
    private void doDecode() throws SGCryptoException {
        try{
            pkcs8 = new PKCS8Util(keyValue);
            pkcs8.decrypt(password);
        }catch(InvalidKeySpecException e){
            throw new SGCryptoException("sg.certificate.invalidPassword", e);
        }catch(Exception e){
            throw new SGCryptoException("sg.certificate.invalidPassword", e);
        }
    }
}
