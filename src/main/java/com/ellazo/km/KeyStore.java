/*
 * Loads the configured certificate sets, each holding a sign certificate, a KM certificate and
 * their private keys, and serves them by id or from the first-loaded set. At startup it keys an
 * HMAC from the first set's sign private key and creates a random ARIA key that encrypts secret
 * keys. The ARIA key is wrapped with RSA for the first set's certificate, and every ciphertext
 * carries that wrapped key. Decryption uses the local cipher when the wrapped key matches this
 * instance's own; otherwise it unwraps the key with the first set's KM private key. The singleton
 * must be created through initStore before getInstance is called.
 */
package com.ellazo.km;

import com.ellazo.crypto.config.CertificateInfo;
import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.kd.KDParametersGenerator;
import com.ellazo.km.kd.KDParamsGeneratorFactory;
import com.ellazo.km.kd.KeyParameter;
import com.ellazo.km.kd.ParametersWithIV;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGHMac;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGEnvCipher;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Key Manager Service 서버 에서 인증서와 개인키로 구성된 인증서셋을 로딩하고, 
 * 각종 Crypto Object의 생성 및 연산을 담당한다.
 * */

final class KeyStore extends CipherFunctions{	
	/**
	 * Fallback input for the HMAC key when no certificate set is loaded; init hashes it with
	 * SHA-1.
	 */
	static final byte[] salt=new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
	public static final int SIGN_CERT = 0;
	public static final int KM_CERT = 1;
	
	private static Logger log =LoggerFactory.getInstance().getLogger(KeyStore.class);
	/**
	 * Stays null until initStore runs, so getInstance throws IllegalStateException before then.
	 */
	private static KeyStore instance = null;
	public static KeyStore getInstance(){
		if(instance==null) throw new IllegalStateException(
				"Key manager is not initialized!");
		return instance;
	}
	
	/**
	 * Synchronized and guarded by the null check, so only the first config is used and later calls
	 * are ignored.
	 */
	protected static synchronized void initStore(
			CryptoConfig config)throws IOException, ConfigException, SGCryptoException{
		if(instance== null) instance = new KeyStore(config);
	}
	
	/**
	 * Both ciphers are set up by initCipher with the same key and IV, one per direction.
	 */
	SGBlockCipher encrypter=null;
	SGBlockCipher decrypter=null;
	SGHMac kmMac = null;
	
	/**
	 * Certificate ids in load order; index 0 is the default set used by every overload that takes
	 * no id, and those overloads throw if nothing was loaded.
	 */
	ArrayList ordering = new ArrayList();
	/**
	 * Maps certificate id to its SGCertificateSet; a repeated id overwrites the earlier set but
	 * appears twice in ordering.
	 */
	HashMap certMap = new HashMap();
	
	private KeyStore(CryptoConfig config) 
		throws  IOException, SGCryptoException, ConfigException {
		// init must run first, because initCipher reads ordering and certMap to pick the
		// certificate that wraps the cipher key.
		init(config);
		initCipher();		
	}

	public SGCertificate getCertificate(String certId, int type) {
		SGCertificateSet certSet =
			(SGCertificateSet)certMap.get(certId);
		if(certSet==null) return null;
		// Any type other than SIGN_CERT returns the KM certificate.
		return (type==SIGN_CERT)?certSet.getSignCertificate():certSet.getKmCertificate();
	}

	public SGCertificate getCertificate(int type) {
		return getCertificate((String)ordering.get(0), type);
	}

	public KMPrivateKey getPrivateKey(String certId, int type) {
		// Builds only an alias, for example ("srv", 1) becomes "srv_1"; the id is checked later in
		// transform, where an unknown id yields null.
		return new KMPrivateKey(new Alias(certId,type).toString());
	}
	
	public KMPrivateKey getPrivateKey(int type) {
		return getPrivateKey((String)ordering.get(0),type);
	}

	public SGPrivateKey transform(KMPrivateKey kmKey) {
		return getPrivateKey(kmKey.getAlias());
	}
	public SGSecretKey transform(KMSecretKey kmSecretKey) {
		// Unwraps the DER EncryptedKey through decrypt and rebuilds the key from offset 0 with the
		// stored key length.
		return SGSecretKeyFactory.getInstance().generate(
				decrypt(kmSecretKey.getEncoded()), 
				0,
				kmSecretKey.getKeyLength());
	}
		
	public KMSecretKey transform(SGSecretKey secretKey) {
		// Encrypts the encoded key but keeps the IV in clear and records the raw key length for
		// transform back.
		return new KMSecretKey(
				encrypt(secretKey.getEncoded()),
				secretKey.getIv(),
				secretKey.getKey().length);
	}
	
	public byte[] digest(byte[] payload){
		// Uses the single shared kmMac, so the result depends on the first set's sign private key.
		kmMac.update(payload);
		return kmMac.digest();
	}
	
	public String getPassword(CertificateInfo.Certificate cert) 
		throws IOException, ConfigException{
		String password = null;
		String passwordData = null;
		
		// A configured file name takes precedence over inline text; file bytes are turned into a
		// String with the platform default charset.
		if(cert.getPassword().getFileName()!=null){
			// password가 file로 저장되어 있는 경우
			passwordData =
				new String(SGFile.readBytes(cert.getPassword().getFileName()));
		}else{
			// password string이 설정값으로 들어가 있는 경우
			passwordData =  cert.getPassword().getTextData();
		}
		if(passwordData==null) throw new ConfigException(
				"cannot find password in '"+cert.getId()+"' certficate");
		
		final String encodeType = cert.getPassword().getEncodeType();
		// Only "encpasswd" (decrypted by SGEnvCipher) and "plain" are accepted,
		// case-insensitively; any other encode type is a ConfigException.
		if(encodeType.equalsIgnoreCase("encpasswd")){
			try{
				password = SGEnvCipher.decrypt(passwordData);
			}catch(Exception ex){
				throw new ConfigException(
						"password decrypt failure:", ex);
			}
		}else if(encodeType.equalsIgnoreCase("plain")) {
			password = passwordData;
		}else throw new ConfigException(
				"Unknown password type in '"+cert.getId()+"' certficate !");
		return password;
	}

	void init(CryptoConfig config) 
		throws  ConfigException, IOException, SGCryptoException{
		byte[] certInfoSpkiHash = null;
		if(config.getCertificateInfo()!=null){
			List certIds = config.getCertificateInfo().getCertificateIds();
			for(int i=0; i < certIds.size(); i++){
				String certId = (String)certIds.get(i);
				log.info("Loading Certificate: id="+certId);
				CertificateInfo.Certificate cert = config.getCertificateInfo().getCertificate(certId);
				SGCertificateSet certSet = new SGCertificateSet();
				// A missing, empty or "pkcs8" store type reads four separate files from the
				// certificate directory; both private keys are opened with the same password.
				if(cert.getKeyStoreType()==null || cert.getKeyStoreType().length()==0
						|| cert.getKeyStoreType().equalsIgnoreCase("pkcs8")){
					// certificate directory 에서 로딩하여 인증서 셋을 구성한다. 
					SGCertificate signCert = SGCertificateFactory.getInstance()
						.generateCertificate(SGFile.readBytes(
								cert.getDir()+SGFile.separator+cert.getSignCertFileName()));
					SGPrivateKey signPriKey = SGKeyFactory.getInstance()
						.generatePrivate(0, 
							SGFile.readBytes(
								cert.getDir()+SGFile.separator+cert.getSignKeyFileName()),
								getPassword(cert));
					log.info("Loading Certificate: "+"Sign Certificate loaded!");
					SGCertificate kmCert = SGCertificateFactory.getInstance()
						.generateCertificate(SGFile.readBytes(
								cert.getDir()+SGFile.separator+cert.getKmCertFileName()));
					SGPrivateKey kmPriKey = SGKeyFactory.getInstance()
						.generatePrivate(0, 
							SGFile.readBytes(
								cert.getDir()+SGFile.separator+cert.getKmKeyFileName()),
								getPassword(cert));
					log.info("Loading Certificate: "+"Km Certificate loaded!");
					certSet.setSignCertificate(signCert);
					certSet.setSignPrivateKey(signPriKey);
					certSet.setKmCertificate(kmCert);
					certSet.setKmPrivateKey(kmPriKey);
				}else if (cert.getKeyStoreType().equalsIgnoreCase("pkcs12")){
					SGPKCS12 pkcs12= new SGPKCS12();
					final String password =getPassword(cert);
					
					pkcs12.load(cert.getDir()+SGFile.separator+cert.getKeyStoreName(),
							password);
					try{
						// The sign pair and the KM pair, each found by its key usage.
						certSet.setSignCertificate(pkcs12.getCertificate(SGPKCS12.SIGN_CERT));
						certSet.setSignPrivateKey(pkcs12.getPrivateKey(SGPKCS12.SIGN_CERT, password));
						certSet.setKmCertificate(pkcs12.getCertificate(SGPKCS12.KM_CERT));
						certSet.setKmPrivateKey(pkcs12.getPrivateKey(SGPKCS12.KM_CERT, password));
					}catch(SGCertificateException cex) {
						// Certificate and PKCS#12 failures are rewrapped so init reports only
						// SGCryptoException for key material problems.
						throw new SGCryptoException(cex);
					}catch(SGPKCS12Exception pex){
						throw new SGCryptoException(pex);
					}
				}else continue;
				ordering.add(cert.getId());
				certMap.put(cert.getId(),certSet);
			}
			if(ordering.size()>0){
				SGPrivateKey priKey = getDefaultPrivateKey(SIGN_CERT);
				// For NPKIPrivateKey the inner key's encoding is hashed rather than the wrapper's.
				if(priKey instanceof NPKIPrivateKey){
					certInfoSpkiHash = getSHA1Digest(
							((NPKIPrivateKey)priKey).getPrivateKey().getEncoded());	
				}else{
					certInfoSpkiHash = getSHA1Digest(priKey.getEncoded());
				}				
			}
		}
		if(certInfoSpkiHash==null){
			// 인증서 없는 환경에서는 key manager default key로 salt로 정의된값을 
			// 사용한다. 잘 알려진 salt를 사용하는 시점에서 보안은 저하된다.
			certInfoSpkiHash = getSHA1Digest(salt);
		}
		// SHA-1 gives 20 bytes, so the last 12 bytes of this 32-byte HMAC key stay zero.
		final byte[] hashData = new byte[32];
		System.arraycopy(certInfoSpkiHash, 0, hashData, 0, certInfoSpkiHash.length);
		initMac(SGSecretKeyFactory.getInstance().generate(hashData));
	}
	
	private void initMac(SGSecretKey hmacKey) throws SGCryptoException{
		kmMac= new SGHMac("HMACwithSHA1");
		kmMac.init(hmacKey);
	}
	
	private void initCipher() throws SGCryptoException{
		ParametersWithIV ivParams = null;
		try{
			// generate key and IV
			KDParamsGeneratorFactory kdfGen= KDParamsGeneratorFactory.getInstance();
			// PKCS#5 scheme 1 over SHA-1 with a null password, a fresh 32-byte random salt and
			// 1024 iterations, so each startup yields a different key and IV.
			KDParametersGenerator pbGen = kdfGen.getParameterGenerator(
				KDParamsGeneratorFactory.PKCS5S1,
				"SHA1",
				new KDParamsGeneratorFactory.DerivationParameters(
						null,
						SGRandom.generateRandom(32),
						1024));
			// The arguments 16 and 16 set the derived key and IV sizes; the result is cast to
			// ParametersWithIV.
			ivParams = (ParametersWithIV)pbGen.generateDerivedParameters(
					16,
					16);
		}catch(NoSuchAlgorithmException ex){
			throw new SGCryptoException(ex);
		}catch(NoSuchProviderException ex){
			throw new SGCryptoException(ex);
		}
		
		SGSecretKey key =new SGSecretKey(
				((KeyParameter)ivParams.getParameters()).getKey(),
				ivParams.getIV());
		encrypter = new SGBlockCipher("ARIA/CBC/PKCS5");
		encrypter.init(SGBlockCipher.ENCRYPT_MODE, key);
		decrypter = new SGBlockCipher("ARIA/CBC/PKCS5");
		decrypter.init(SGBlockCipher.DECRYPT_MODE, key);
		// With no certificate set loaded, encryptedKmKeyInfo stays null and encrypt later refuses
		// to run.
		if(ordering.size()>0){
			// The KM certificate is preferred; the sign certificate wraps the key only when the
			// set has no KM certificate.
			if(getCertificate(KM_CERT)!=null)
				encryptedKmKeyInfo=encryptRSA(
					getCertificate(KM_CERT)
					, key.getEncoded());
			else
				encryptedKmKeyInfo=encryptRSA(
						getCertificate(SIGN_CERT)
						, key.getEncoded());
		}

		// 키 정보 참조를 비우고 VM의 GC를 요청한다.
		key=null;
		System.gc();
		
	}
	
	/**
	 * Throws if ordering is empty, since it reads ordering.get(0) directly.
	 */
	SGPrivateKey getDefaultPrivateKey(
			int type){
		return
			(type==SIGN_CERT)?((SGCertificateSet)certMap.get((String)ordering.get(0))).
				getSignPrivateKey():
				((SGCertificateSet)certMap.get((String)ordering.get(0))).getKmPrivateKey();
	}
	
	SGPrivateKey getPrivateKey(String alias) {
		// Parses the alias written by getPrivateKey(String, int), so a foreign string may throw
		// IllegalArgumentException or NumberFormatException.
		final Alias obj = new Alias(alias);
		SGCertificateSet certSet =
			(SGCertificateSet)certMap.get(obj.getId());
		if(certSet==null) return null;
		return (obj.getType()==SIGN_CERT)?
				certSet.getSignPrivateKey():certSet.getKmPrivateKey();
	}
		
	/**
	 * Input must be the DER produced by encrypt(). A parse failure becomes
	 * IllegalArgumentException. The local decrypter is used when the data carries this module's
	 * wrapped key; otherwise the key is unwrapped with the default KM private key.
	 */
	byte[] decrypt(byte[] ciphertext){
		EncryptedKey encryptedKey=null;
		try{
			encryptedKey = new EncryptedKey(ciphertext);
		}catch(IOException ex){
			throw new IllegalArgumentException(
					"Illegal EncryptedKey data: " + ex.getMessage());
		}
		try{
			// 암호화를 수행한 module에서의 복호화인 경우. 그 module 의 SystemKey 로 알아본다:
			// 다른 key 로의 복호화는 padding 검사를 우연히 통과할 수 있다.
			if(!Arrays.equals(encryptedKey.getSystemKey(), encryptedKmKeyInfo))
				throw new SGCryptoException(new IllegalArgumentException("encrypted by another module"));
			// Reached only when the wrapped key in the data equals the one created at this
			// startup, so the local decrypter holds the right key.
			return decrypt(decrypter, encryptedKey.getSecretKey());
		}catch(SGCryptoException ex){
			// 암호화를 수행한 module 와는 다른 module 에 의해 복호화된 경우 SystemKey 를
			// RSA 로 암호화된 형태로 가지고 있다. 따라서, key manager 가 가지고 있는 privateKey
			// 를 이용하여, SecretKey를 추출한 후, Contents Data를 복호화한다.
			final SGSecretKey tmpKey = SGSecretKeyFactory.getInstance().generate(
					decryptRSA(					
							getDefaultPrivateKey(
									KM_CERT),
							encryptedKey.getSystemKey()));
			try{
				return decrypt(tmpKey, encryptedKey.getSecretKey());
			}catch(SGCryptoException cex){
				throw new IllegalArgumentException(
						"SecretKey Decryption Failure: "+cex.getMessage());
			}
		}
	}
	
	/**
	 * Set once in initCipher; it is both stored in every ciphertext and compared byte for byte in
	 * decrypt.
	 */
	byte[] encryptedKmKeyInfo;
	byte[] encrypt(byte[] plaintext){
		try{
			if(encryptedKmKeyInfo==null)
				throw new IllegalStateException("the certificate was not registed !");
			// The result is a DER SEQUENCE holding the ARIA ciphertext and the RSA-wrapped system
			// key, which lets decrypt choose its path.
			return new EncryptedKey(encrypt(encrypter,plaintext), encryptedKmKeyInfo).getDEREncoded();			
		}catch(SGCryptoException ex){
			throw new IllegalStateException("SystemKey Encryption Failure: "+ex.getMessage());
		}			
	}
	
	/**
	 * DER form is SEQUENCE { secretKey OCTET STRING, systemKey OCTET STRING }, with the encrypted
	 * data first and the wrapped key second.
	 */
	public class EncryptedKey extends ASN1Encodable {
		private ASN1OctetString secretKey;
		private ASN1OctetString systemKey;

		public EncryptedKey(ASN1Sequence seq) {
			// Rejects sequences that do not have exactly two elements before reading either field.
			if (seq.size() != 2) throw new IllegalArgumentException("Illegal EncryptedKey data!");		
			this.secretKey = DEROctetString.getInstance(seq.getObjectAt(0));
			this.systemKey = DEROctetString.getInstance(seq.getObjectAt(1));
		}
		
		public EncryptedKey(byte[] derData) throws IOException {
			// Parse errors surface as IOException, which decrypt turns into
			// IllegalArgumentException.
			this(DERSequence.getInstance(ASN1Object.fromByteArray(derData)));		
		}
		
		public EncryptedKey(byte[] secretKey, byte[] systemKey){
			this(new DEROctetString(secretKey),new DEROctetString(systemKey));
		}

		public EncryptedKey(ASN1OctetString secretKey, ASN1OctetString systemKey){
			this.secretKey=secretKey;
			this.systemKey=systemKey;
		}
		
		public byte[] getSecretKey(){
			return secretKey.getOctets();
		}
		
		public byte[] getSystemKey(){
			return systemKey.getOctets();
		}

		public DERObject toASN1Object() {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(secretKey);
			v.add(systemKey);
			return new DERSequence(v);
		}
	}
	
	/**
	 * Text form is id, "_", then the numeric type, and it round-trips through the string
	 * constructor.
	 */
	static class Alias {
		static final String alias_separator ="_";
		String id;
		int type;
		
		public Alias(String alias){
			// Splitting at the last separator lets ids contain "_": "srv_a_1" gives id "srv_a" and
			// type 1.
			final int idx = alias.lastIndexOf(alias_separator);
			if(idx <0 ) throw new IllegalArgumentException(
					"Illegal Alias String, value="+alias);
			id=alias.substring(0, idx);
			// A non-numeric suffix throws NumberFormatException from Integer.parseInt.
			type=Integer.parseInt(alias.substring(idx+1));
		}
		
		public Alias(String id, int type){
			this.id=id;
			this.type=type;
		}
		
		public String toString(){
			return id+alias_separator+type;
		}
		
		public String getId(){
			return id;
		}
		
		public int getType(){
			return type;
		}
		
	}

}
