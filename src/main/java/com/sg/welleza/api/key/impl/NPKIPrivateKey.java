package com.sg.welleza.api.key.impl;

import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/**
 * NPKI 개인키를 담기 위한 클래스로서 사인게이트 개인키 인터페이스를 구현하고 있다.<br><br>
 */
public class NPKIPrivateKey implements SGPrivateKey {
    /**
     * keyValue is null only after the PrivateKey constructor, until getEncoded builds it. Every
     * constructor sets pkcs8.
     */
    private byte[]        keyValue;
    private int           useType;
    private String        password;
    private PKCS8Util        pkcs8 = null;

    /**
     * Only stored and returned; decoding never reads it. The three-argument constructors leave it
     * false.
     */
    private boolean       isEncPassword = false;


    /**
     * 파일로 저장된 개인키를 읽어 생성한다.
     *
     * @param filePath 개인키 파일 경로
     * @param useType  개인키의 용도, 서명용 : 0x80, 암호용 : 0x40
     * @param password 개인키를 보호하기 위한 비밀번호
     * @throws SGCryptoException 파일 읽기나 개인키 복호화가 실패한 경우 발생
     */
    public NPKIPrivateKey(String filePath, int useType, String password) throws SGCryptoException {
    	
        byte[] privKey = null;
    	try {
    		privKey = SGFile.readBytes(filePath);
    	} catch (IOException e) {
    		// The string is a message key, not display text.
    		throw new SGCryptoException("sg.common.ioexception", e);
    	}
    	
        this.keyValue = SGUtil.isDerKey(privKey) ? privKey : SGUtil.pemToDerKey(privKey);
        this.useType       = useType;
        this.password      = password;    	
    	
        // Must run after the fields are set, because it reads keyValue and password.
        doDecode();
    }
    
    /**
     * 파일로 저장된 개인키를 읽어 생성한다.
     *
     * @param filePath 개인키 파일 경로
     * @param useType  개인키의 용도, 서명용 : 0x80, 암호용 : 0x40
     * @param password 개인키를 보호하기 위한 비밀번호
     * @param isEncPassword 비밀번호 암호화 여부
     * @throws SGCryptoException 파일 읽기나 개인키 복호화가 실패한 경우 발생
     */    
    public NPKIPrivateKey(String filePath, int useType, String password, boolean isEncPassword) throws SGCryptoException {
        byte[] privKey = null;
    	try {
    		privKey = SGFile.readBytes(filePath);
    	} catch (IOException e) {
    		throw new SGCryptoException("sg.common.ioexception", e);
    	}
    	
        this.keyValue = SGUtil.isDerKey(privKey) ? privKey : SGUtil.pemToDerKey(privKey);
        this.useType       = useType;
        this.password      = password; 
        this.isEncPassword = isEncPassword;    
    	
        doDecode();        
    }
    
    /**
     * 개인키를 생성한다.
     *
     * @param keyValue 개인키의 DER 또는 PEM 인코딩 값
     * @param useType  개인키의 용도, 서명용 : 0x80, 암호용 : 0x40
     * @param password 개인키를 보호하기 위한 비밀번호
     * @throws SGCryptoException 개인키 복호화가 실패한 경우나 비밀번호가 유효하지 않은 경우 발생
     */
    public NPKIPrivateKey(byte[] keyValue, int useType, String password) throws SGCryptoException {
        // PEM input is converted to DER before decoding. DER input is kept as given.
        if (SGUtil.isDerKey(keyValue)) {
            this.keyValue = keyValue;
        } else {
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        }

        this.useType       = useType;
        this.password      = password;
        doDecode();
    }
    
    /**
     * 개인키를 생성한다.
     *
     * @param keyValue 개인키의 DER 또는 PEM 인코딩 값
     * @param useType  개인키의 용도, 서명용 : 0x80, 암호용 : 0x40
     * @param password 개인키를 보호하기 위한 비밀번호
     * @param isEncPassword 비밀번호 암호화 여부
     * @throws SGCryptoException 개인키 복호화가 실패한 경우나 비밀번호가 유효하지 않은 경우 발생
     */
    public NPKIPrivateKey(byte[] keyValue, int useType, String password, boolean isEncPassword) throws SGCryptoException {
        if (SGUtil.isDerKey(keyValue)) {
            this.keyValue = keyValue;
        } else {
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        }

        this.useType       = useType;
        this.password      = password;
        this.isEncPassword = isEncPassword;
        doDecode();
    }    

    /**
     * Java 개인키 객체와 랜덤값으로 생성한다. 인코딩 값은 getEncoded() 호출 시 만들어진다.
     */
    public NPKIPrivateKey(PrivateKey privKey, String password, byte[] random)  {
        pkcs8      = new PKCS8Util(privKey);
        // The random value is set before getEncoded can encrypt pkcs8. Keys built this way keep
        // useType 0 and isEncPassword false.
        pkcs8.setRandom(random);
        this.password   = password;
    }    

    /**
     * DER 인코딩된 개인키 바이트를 반환한다.
     * 인코딩 값이 없는 경우 비밀번호로 암호화를 하고 인코딩된 바이트 배열 반환
     *
     * @return DER 인코딩된 개인키 바이트 배열
     */
    public byte[] getEncoded() {
        // The first call encrypts with the stored password and caches the result. Later calls
        // return the same array without encrypting again.
        if(keyValue == null) {
            pkcs8.encrypt(password);
            keyValue = pkcs8.getEncoded();
        }
        return keyValue;
    }


    /**
     * Java 개인키 객체를 반환한다.
     *
     * @return 개인키 객체
     */
    public PrivateKey getPrivateKey() {
        return pkcs8.getPrivateKey();
    }


    /**
     * 개인키의 용도를 반환한다.
     */
    public int getUseType() {
        return useType;
    }

    /**
     * 개인키를 보호하고 있는 비밀번호를 반환한다.
     *
     * @return 비밀번호
     */
    public String getPassword() {
        return password;
    }

    /**
     * 비밀번호 암호화 여부를 반환한다.
     */
    public boolean getIsEncPassword() {
        return isEncPassword;
    }

    /**
     * 개인키의 종류(예, NPKI, RAW, KEYAI, GPKI)를 반환한다.
     *
     * @return 개인키 종류
     */
    public String getKeyType() {
        return "NPKI";
    }

    /**
     * 개인키에 포함된 랜덤값을 반환한다.
     */
    public byte[] getRandom() {
        return pkcs8.getRandom();
    }

    
    
    /**
     * 개인키를 복호화
     */
    private void doDecode() throws SGCryptoException {

        // Any failure here, including malformed key bytes, is reported under the invalid-password
        // message key.
        try {
            pkcs8 = new PKCS8Util(keyValue);
            pkcs8.decrypt(password);
        } catch (InvalidKeySpecException e) {
            throw new SGCryptoException("sg.certificate.invalidPassword", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.certificate.invalidPassword", e);
        }
    }
}
