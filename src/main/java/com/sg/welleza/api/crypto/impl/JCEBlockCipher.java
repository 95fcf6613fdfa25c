package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.StringTokenizer;

import signgate.core.javax.crypto.BadPaddingException;
import signgate.core.javax.crypto.Cipher;
import signgate.core.javax.crypto.IllegalBlockSizeException;
import signgate.core.javax.crypto.SecretKey;
import signgate.core.javax.crypto.SecretKeyFactory;
import signgate.core.javax.crypto.spec.IvParameterSpec;
import signgate.core.javax.crypto.spec.SecretKeySpec;

/**
 * Wraps one provider Cipher per instance. The cipher is created at construction and re-initialized
 * by each engineInit.
 */
public class JCEBlockCipher implements SGBlockCipher.SPI {
    public static final int ENCRYPT_MODE    = Cipher.ENCRYPT_MODE;      // 암호화 모드
    public static final int DECRYPT_MODE    = Cipher.DECRYPT_MODE;      // 복호화 모드
    private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);

    /** Cipher 알고리즘 정보를 저장한다. */
    protected String algorithm = "SEED/CBC/PKCS5";
    protected Cipher cipher = null;
    protected int blockSize = 0;

    /**
     * 블럭 암호 클래스를 생성한다.
     * CryptoConfig 가 존재한다면
     * 해당 설정으로 부터 알고리즘을 얻어온다.
     */
    public JCEBlockCipher() {
    	// config에서 읽은 대칭형 암호 알고리즘이 있는경우
    	if(CryptoConfig.getInstance()!=null) algorithm = CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
    	// Creating the cipher here makes an unknown algorithm fail at construction with a
    	// RuntimeException, and caches the block size.
    	initCipher();
    }

    /**
     * 지정한 알고리즘으로 블럭 암호를 생성한다.
     */
    public JCEBlockCipher(String algorithm) {
        this.algorithm = algorithm;
        initCipher();
    }
    
    private void initCipher() {
        try {
            cipher = Cipher.getInstance(algorithm,"SignGATE_advance");
            blockSize = cipher.getBlockSize();
        } catch (Exception ex) {
            throw new RuntimeException("Illegal Cipher Algorithm String", ex);
        }
    }

    public void engineInit(int type, SGSecretKey key) throws SGCryptoException {
        byte[] keyBytes = key.getKey();
        // Only the first "/" token names the key algorithm, for example "SEED" from
        // "SEED/CBC/PKCS5".
        StringTokenizer st = new StringTokenizer(algorithm, "/");
        String algName = st.nextToken();

        try {
            KeySpec keySpec
                = new SecretKeySpec(keyBytes, algName);

            SecretKeyFactory keyFactory
                = SecretKeyFactory.getInstance(algName, "SignGATE_advance");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Object[]  exceptionArgs  = new Object[1];

            // A type other than the two modes leaves the message argument null.
            if(type==Cipher.ENCRYPT_MODE)
                exceptionArgs[0]    = "Encryption";
            else if(type==Cipher.DECRYPT_MODE)
                exceptionArgs[0]    = "Decryption";
                
            if(cipher==null)
                throw new SGCryptoException("sg.blockcipher.failModuleInitialization", exceptionArgs );

            byte[] iv = key.getIv();
            // Without an IV the cipher is initialized with the key alone. Any IV the provider
            // chooses can be read back through getIV, and it is needed to decrypt later.
            if(iv==null) {
                cipher.init( type, secretKey );
            } else {
                IvParameterSpec ivp = new IvParameterSpec(iv);
                cipher.init(type, secretKey, ivp);
            }
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            throw new SGCryptoException("sg.common.noSuchAlgorithm", noSuchAlgorithm);
        } catch (NoSuchProviderException noSuchProvider) {
            throw new SGCryptoException("sg.common.noSuchProvider", noSuchProvider);
        } catch (InvalidKeySpecException invalidKeySpec) {
            throw new SGCryptoException("sg.common.invalidKeySpec", invalidKeySpec);
        } catch (Exception e) {
            // Failures not caught above, such as an unsuitable key, are reported as
            // sg.blockcipher.wrongSymmetricKey.
            throw new SGCryptoException("sg.blockcipher.wrongSymmetricKey", e);
        }
    }

    /**
     * KMSecretKey 를 이용한 초기화.
     * 지원하지 않으므로 아무 기능이 없다.
     *
     * @param type Cipher 구동 알고리즘 (암호화/복호화) 설정 값 ENCRYPT_MODE 또는 DECRYPT_MODE
     * @param key  BlockCIpher 알고리즘 초기화 정보 (대칭키, 초기화 벡터)
     */
    public void init(int type, KMSecretKey key) throws SGCryptoException {
        // NA
    }

    /**
     * 암호화/복호화 대상 데이터와 업데이트할 데이터가 있는경우 추가한다.
     * 이후 모든 데이터의 업데이트 작업이 끝났다는 판단이 되면 EngineDoFinal 함수를
     * 호출하여 복호화 작업을 완료한다.
     *
     * @param data 암호화/복호화 대상 데이터 정보
     * @return byte[] 암호화/복호화된 값 배열
     */
    public byte[] engineUpdate(byte[] data) throws SGCryptoException {
        // Null data throws NullPointerException.
        return engineUpdate(data, 0, data.length);
    }

    /**
     * 암호화/복호화 대상 데이터와 업데이트할 데이터가 있는경우 추가한다.
     * 이후 모든 데이터의 업데이트 작업이 끝났다는 판단이 되면 EngineDoFinal 함수를
     * 호출하여 복호화 작업을 완료한다.
     *
     * @param data   암호화/복호화 대상 데이터 정보, length 만큼만 업데이트 된다.
     * @param offset 입력 데이터 배열 내 실제 데이터 위치 추출 시작 index
     * @param length 입력 데이터 배열 내 실제 데이터 길이
     */
    public byte[] engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
    	checkState();
        // Exceptions from update pass through unwrapped.
        return cipher.update(data,offset,length);
    }

    /**
     * 초기화 상태, Update() 호출 상태에서 전달받은 데이터 블럭을
     * 암호화/복호화 한다.
     *
     * @param  data 라스트 데이터 블럭 데이터 정보
     * @return 암호화/복호화된 값 배열
     * @exception SGCryptoException
     *                          해당 Ciper 모듈이 DoFinal() 할수 없는 경우
     */
    public byte[] engineDoFinal(byte[] data) throws SGCryptoException {
        // Null data throws NullPointerException.
        return engineDoFinal(data, 0, data.length);
    }

    /**
     * 초기화 상태, Update() 호출 이후 전달받은 데이터 블럭을
     * 암호화/복호화 한다.
     *
     * @param  data   라스트 데이터 블럭 데이터 정보, offset + length 만큼만 최종 업데이트 된다.
     * @param  offset 입력 데이터 배열 내 실제 데이터 위치 추출 시작 index
     * @param  length 입력 데이터 배열 내 실제 데이터 길이
     * @return 암호화/복호화된 값 배열
     * @exception SGCryptoException
     *                          해당 Ciper 모듈이 DoFinal() 할수 없는 경우
     *                          Length가 블록 사이즈의 배열이 아닌 경우.
     */
    public byte[] engineDoFinal(byte[] data, int offset, int length) throws SGCryptoException {
    	checkState();
        byte[] resultbytes = null;

        try {
            resultbytes = cipher.doFinal(data, offset, length);
        } catch(IllegalBlockSizeException illegalBlockSize) {
            throw new SGCryptoException("sg.blockcipher.wrongBlockSize", illegalBlockSize);
        } catch(BadPaddingException badPadding) {
            throw new SGCryptoException("sg.common.noSuchPadding", badPadding);
        } catch (Exception e) {
        	throw new SGCryptoException(e);
		}

        return resultbytes;
    }

    /**
     * 지금까지 업데이트된 데이터의 암호화/복호화 작업을 완료한다.
     *
     * @return 암호화/복호화된 값 배열
     * @exception SGCryptoException
     *                          해당 Ciper 모듈이 DoFinal() 할수 없는 경우
     *                          Length가 블록 사이즈의 배열이 아닌 경우.
     */
    public byte[] engineDoFinal() throws SGCryptoException {
    	checkState();
        byte[] resultbytes = null;

        try {
            resultbytes = cipher.doFinal();
        } catch(IllegalStateException e) {
            throw new SGCryptoException(e);
        } catch(IllegalBlockSizeException e) {
            throw new SGCryptoException("sg.blockcipher.wrongBlockSize", e);
        } catch (BadPaddingException e) {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
		}

        return resultbytes;
    }

    /**
     * 해당 Cipher 모듈 (Engine) 클래스를 초기 상태로 환원한다.
     */
    public void reset() {
        try {
            // Finishing the operation discards any buffered partial block. Errors are swallowed so
            // that reset never throws.
            if( this.cipher != null) this.cipher.doFinal();
        } catch(Exception ignore){}

    }

    /**
     * Block Size를 확인한다.
     *
     * @return int Block size를 Return한다. byte단위
     */
    public int getBlockSize() {
        // Uses the size cached at construction. The cipher is asked again only when that value was
        // 0.
        if(this.blockSize > 0) return this.blockSize;
        checkState();
        return this.cipher.getBlockSize();
    }

    /**
     * 해당 Block Cipher 에 데이터를 추가할 때 예상되는 출력 배열의 크기를 반환한다.
     * 현재 진행중인 Block Cipher 의 초기화 및 Padding 설정에 따라 출력 데이터 길이는 변경될 수 있다.
     *
     * @param  inputLen 추가할 데이터 길이
     * @return int output size(Byte단위)
     */
    public int getOutputSize(int inputLen) {
    	// The result depends on the mode, the padding and bytes already buffered. For example,
    	// SEED has 16-byte blocks, so 20 new bytes with PKCS5 padding and nothing buffered give 32
    	// bytes on encryption.
    	checkState();
        return cipher.getOutputSize(inputLen);
    }

    /**
     * 알고리즘의 IV 값을 반환.
     *
     * @return IV Bytes, 없을경우 null 리턴.
     */
    public byte[] getIV() {
    	// Returns null when the cipher uses no IV.
    	checkState();
        return cipher.getIV();
    }

    /**
     * 알고리즘 스트링을 가져온다.<br>
     * @return algorithm 알고리즘 스트링
     */
    public String getAlgorithm() {
        return algorithm;
    }
    
    
    private void checkState() {
    	if(cipher==null) throw new IllegalStateException("not initialized!!");
    }

	

}
