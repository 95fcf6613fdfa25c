package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * PKCS#7 형식의 SignedAndEnvelopedData를 복호화하고 서명을 검증한다.
 */
public class SGSignedAndEnvelopedData extends SignedDataCommon
	implements DataParser {
	private static Logger log = 
		LoggerFactory.getInstance().getLogger(SGSignedAndEnvelopedData.class);

	ASN1Set					recipientInfos;
	ContentInfo				contentInfo;
	SignedAndEnvelopedData	saeData;

	EncryptedContentInfo	encryptedContentInfo;
	
	private AlgorithmIdentifier		encAlg;
	
	/** SignedAndEnvelopedData 의 타입 (0: attached, 1: detached) */
	private int type = 0;
	/** 
	 * 내부적으로 복/암호를 하기 위한 
	 * context 정보를 유지하는 SGBlockCipher 객체 
	 */
	private SGBlockCipher cipher = null;
	/** 
	 * 복호화시에 데이터를 임시로 유지하기 위한 버퍼 
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	/** 키교환을 위한 자신의 공개키를 담은 인증서 */
	private SGCertificate recipientCert;
	/** 키교환을 위한 자신의 개인키 */
	private SGPrivateKey recipientKey;
	
	/**
	 * 서명 검증시에 사용될 다이제스터.
	 * <br> 단, AuthenticatedAttributes가 있는 SignerInfo에 대해서만 생성됨.
	 */
	private SGMessageDigest[] digesters = null;
	
	/**
	 * 서명 검증시에 사용될 MessageDigest 들의 맵.
	 * SignerInfo의 digest 알고리즘 이름을 키로 한다.
	 */
	private HashMap digestMap = null;
	
	/**
	 * 서명 검증시에 사용될 SGSignVerifier의 맵.
	 * SignerInfo의 SID(issuerAndSerialNumber 또는 key hash)를 키로 한다.
	 */
	private HashMap verifierMap = null;
	
	/**
	 * 서명 검증시에 사용될 SGSignVerifier 배열.
	 * <br> verifierMap에서 생성된다.
	 */
	private SGSignVerifier[] signVerifiers = null;
	
	/**
	 * Decode 목적으로, SGSignedAndEnvelopedData 객체를 초기화한다.
	 * @param encoded byte[] Encoded된 데이터
	 * @param cert SGCertificate Recipient의 인증서
	 * @param privKey SGPrivateKey Recipient의 개인키
	 * @throws SGPkcs7Exception 지정한 키에 대한 복호화 실패시
	 */
	public 
	void 
	initDetached( byte[] encoded, SGCertificate cert, SGPrivateKey privKey )
	    throws SGPkcs7Exception 
	{
		// Set before setDetachedData(), which rejects any type other than 1.
		type = 1;
		recipientCert = cert;
		recipientKey = privKey;
		setDetachedData( encoded );
	}
	
	/**
	 * 객체를 초기화한다.
	 * @param type 타입
	 * @param cert 수신자 인증서
	 * @param privKey 수신자 개인키
	 */
	public
	void
	init( int type, SGCertificate cert, SGPrivateKey privKey ){
		init( type, cert, privKey, null );
	}
	
	public
	void
	init( int type, SGCertificate cert,
	      SGPrivateKey privKey, SGCertificate[] customSignerCerts ){
		// Stores settings only. For type 1, setDetachedData() must still be called before
		// update(); the recipient key must be non-null by then.
		this.type = type;
		this.recipientCert = cert;
		this.recipientKey = privKey;
		this.customSignerCerts = customSignerCerts;
	}
	
	/**
	 * Detached type 의 데이터를 대상으로 decode한다.
	 */
	@Override
	public
	void
	setDetachedData(byte[] encoded)
	    throws SGPkcs7Exception 
	{
		// init() with type 0 or initAttached() makes this call fail; initDetached() sets type 1
		// and the recipient key first.
		if (type != 1 )
			throw new IllegalStateException("Not detached type!");
		    
		if (recipientKey == null )
			throw new IllegalStateException(
					"Not initialized. call the init() function");
				
		// Order matters: doDecode() sets recipientInfos, encAlg and saeData, which the cipher and
		// digester setup both read.
		doDecode(encoded);
		initBlockCipher();
		initDigesters();
	}
	
	/**
	 * 복호화 목적으로, SGSignedAndEnvelopedData 객체를 초기화한다.<br>
	 * 이 함수를 호출했다면, 복호화 되어지는 컨텐츠는 
	 * 최종 doFinal() 함수의 반환값으로 받을수 있다.
	 * @param cert 수신자 인증서
	 * @param privKey 수신자 개인키
	 */
	public 
	void 
	initAttached( SGCertificate cert, SGPrivateKey privKey ) 
	{
		type = 0;
		recipientCert = cert;
		recipientKey = privKey;
	}	
	
	/**
	 * 서명시간 정보를 반환한다.
	 * @return List of SGSignatureInfo
	 */
	public
    List
    getSignatureInfos()
        throws SGPkcs7Exception 
    {
    	// Needs a decoded message, so call only after setDetachedData() or an attached doFinal().
    	ASN1Set signers = saeData.getSignerInfos();  
    	Enumeration en = signers.getObjects();
    	List results = new ArrayList(); 
        while ( en.hasMoreElements() ) {
        	SignerInfo si = SignerInfo.getInstance(en.nextElement());
        	// if signer ID is not IssuerAndSerialNumber, reject.
        	if ( si.getSID().isTagged() ){
        		throw new SGPkcs7Exception(
        				"not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
        	}
    		SGCertificate cert = null;
    		try {
        		cert = findCertificate( saeData.getCertificates(), si );
            }
            catch (SGCryptoException e) {
                throw new SGPkcs7Exception( "Failed to find the certificate to have signed.", e );
            }
        	SGSignatureInfo info = null;
        	// loop signed attributes
        	if( si.getAuthenticatedAttributes() != null ){
        		Enumeration e = si.getAuthenticatedAttributes().getObjects();
        		while ( e.hasMoreElements() ) {
            		AttributeTypeAndValue atv = AttributeTypeAndValue.getInstance( e.nextElement() );
            		// If several signingTime attributes exist, the last one is kept.
            		if ( atv.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime) )
            			info = new SGSignatureInfo( cert, 
            					DERUTCTime.getInstance(DERSet.getInstance(atv.getValue()).getObjectAt(0)).getTime());
            	}
        	}
        	// Signers with no signingTime attribute still get an entry, with a null time, so the
        	// list has one entry per SignerInfo in set order.
        	results.add(( info == null )
        			? new SGSignatureInfo(cert, null)
        			: info);
        } // end of while( en.hasMoreElements() )
        return results;    
    }

	/**
	 * 데이터를 복호화 하여 검증한다.
	 * @param input byte[] 입력할 데이터
	 * @return byte[] 복호화된 데이터
	 * @throws SGPkcs7Exception 복호화 및 서명검증에 실패시
	 */
	@Override
	public byte[] update(byte[] input) throws SGPkcs7Exception {
		return update(input, 0, input.length);
	}

	/**
	 * 입력받은 데이터 중 처음 offset 번째부터 length 만큼 복호화하여 검증한다.
	 * @param input byte[] 입력할 데이터
	 * @param offset int 시작할 위치
	 * @param length int 복호화할 Data 길이
	 * @return byte[] 복호화된 데이터
	 * @throws SGPkcs7Exception 복호화 및 서명검증에 실패시
	 */
	@Override
	public
	byte[]
	update( byte[] input, int offset, int length )
		throws SGPkcs7Exception
	{
		// Attached mode only buffers the encoded message and returns nothing; decoding, decryption
		// and verification all wait for doFinal(), because the whole ContentInfo is needed first.
		if ( type == 0 ) {
			contents.write( input, offset, length );
			return (new byte[0]);
		} 
		try {
			byte[] result;
			// Detached mode: the encoded message was already decoded in setDetachedData(), so
			// input here is raw ciphertext and the returned plaintext feeds the digesters and
			// verifiers in arrival order.
			result = cipher.update( input, offset, length );
			// update for digests per each algorithm
			if( digesters != null ){
				for( int i = 0; i < digesters.length; i++ ){
					digesters[i].update( result );
				}
			}
			// update for signature verifier 
			if( signVerifiers != null ){
				try{
					for( int i = 0; i < signVerifiers.length; i++ ){
						signVerifiers[i].update( result );
					}
					return result;
				}catch(SGCryptoException e){
					throw new SGPkcs7Exception( e );
				}catch(SGException e){
					throw new SGPkcs7Exception( e );
				}
			}
			return result;
		}
		catch( SGCryptoException cipherEx ) {
			throw new SGPkcs7Exception(
					"sg.pkcs7.sysmetricKeyEncryptionFail", cipherEx);
		} catch (SGException ex) {
			throw new SGPkcs7Exception(
					"sg.pkcs7.sysmetricKeyEncryptionFail", ex);
		}
	}

	/**
	 * 복호화된 데이터의 마지막 부분을 얻는다.<br>
	 * 이 함수를 호출하기 전에 SGSignedAndEnvelopedData를 초기화하는 과정에서 
	 * 복호화 할 데이터를 반드시 주어야함.
	 * @return byte[] 복호화된 데이터
	 * @throws SGPkcs7Exception 복호화 및 서명검증에 실패시
	 */
	@Override
	public
	byte[]
	doFinal()
		throws SGPkcs7Exception
	{
		byte[] result = null;
		
		// Attached mode: the buffered bytes are the complete ContentInfo, so the decoding and key
		// setup that detached mode does in setDetachedData() happen here instead.
		if ( type == 0 ) {
			doDecode(contents.toByteArray());
			// The buffer is cleared once decoded, so later update() calls start a fresh message.
			contents.reset();
			initBlockCipher();
			initDigesters();
			
			byte[] encryptedContents =
				encryptedContentInfo.getEncryptedContent().getOctets();
			if (encryptedContents == null)
				throw new IllegalArgumentException(
					"Invalid EnvelopedData: Content is null!!");			
			try {
				contentData = cipher.doFinal( encryptedContents );
				result = contentData;
				// update for digests per each algorithm
				if( digesters != null ){
					for( int i = 0; i < digesters.length; i++ ){
						digesters[i].update( contentData );
					}
				}
				// update for signature verifier 
				if( signVerifiers != null ){
					try{
						for( int i = 0; i < signVerifiers.length; i++ ){
							signVerifiers[i].update( contentData );
						}
					}catch(SGCryptoException e){
						throw new SGPkcs7Exception( e );
					}catch(SGException e){
						throw new SGPkcs7Exception( e );
					}
				}
			}
			catch( SGCryptoException cipherEx ) {
				throw new SGPkcs7Exception(
						"sg.pkcs7.sysmetricKeyEncryptionFail", cipherEx);
			}
			catch (SGException ex) {
				throw new SGPkcs7Exception(
						"sg.pkcs7.sysmetricKeyEncryptionFail", ex);
			}
		} else {
			try {
				// Flushes the last block with PKCS5 padding removed; it fails if the ciphertext
				// length or padding is wrong.
				result = cipher.doFinal();
				// update for digests per each algorithm
				if( digesters != null ){
					for( int i = 0; i < digesters.length; i++ ){
						digesters[i].update( result );
					}
				}
				// update for signature verifier 
				if( signVerifiers != null ){
					try{
						for( int i = 0; i < signVerifiers.length; i++ ){
							signVerifiers[i].update( result );
						}
					}catch(SGCryptoException e){
						throw new SGPkcs7Exception( e );
					}catch(SGException e){
						throw new SGPkcs7Exception( e );
					}
				}				
			}
			catch( SGCryptoException cipherEx ) {
				throw new SGPkcs7Exception(
						"sg.pkcs7.sysmetricKeyEncryptionFail", cipherEx);
			}
			catch (SGException ex) {
				throw new SGPkcs7Exception(
						"sg.pkcs7.sysmetricKeyEncryptionFail", ex);
			}
		}
		// if completed to collect signature verifier,  verify signature.
		verifySign( cipher, digestMap, verifierMap,
					saeData.getCertificates(), saeData.getSignerInfos() );
		return result;		
	}

	/**
	 * 데이터를 복호화하고 서명을 검증한다.
	 * @param input byte[] 복호화할 데이터
	 * @return byte[] 복호화된 데이터
	 * @throws SGPkcs7Exception 복호화 및 서명검증에 실패시
	 */
	@Override
	public
	byte[]
	doFinal(byte[] input)
		throws SGPkcs7Exception
	{
		return doFinal(input, 0, input.length);
	}

	@Override
	public
	byte[]
	doFinal( byte[] input, int offset, int length )
		throws SGPkcs7Exception
	{
		// In attached mode update() returns an empty array, so the result is just what doFinal()
		// returns.
		byte[] out1 = update( input, offset, length );
		byte[] out2 = doFinal();
		byte[] result = new byte[ out1.length + out2.length ];
		System.arraycopy( out1, 0, result, 0, out1.length );
		System.arraycopy( out2, 0, result, out1.length, out2.length );
		return result;

	}	
	
	/**
	 * @return String 데이터 암호화 알고리즘의 OID
	 */
	public
	String
	getEncryptionAlgOID()
	{
		return (encAlg.getObjectId().getId());
	}
	
	/**
	 * @return EncryptedContentInfo  EncryptedContentInfo 객체
	 */
	public
	EncryptedContentInfo
	getEncryptedContentInfo()
	{
		return (encryptedContentInfo);
	}
	
	/**
	 * @return AlgorithmParameters 데이터 암호화 알고리즘의 파라메터
	 */
	public
	AlgorithmParameters
	getEncryptionAlgParams()
	{
		try {
			// The parameters are read through the named JCA provider "SignGATE_advance"; any
			// failure becomes an unchecked RuntimeException.
			AlgorithmParameters params = AlgorithmParameters.getInstance(
					OID.getAlgName( getEncryptionAlgOID() ),
					"SignGATE_advance" );
			params.init(encAlg.getParameters().getDERObject().getDEREncoded());
			return params;
		}
		catch (Exception ex) {
			throw new RuntimeException(
				"exception getting encryption parameters " + ex);
		}
	}
	
	/**
	 * @return ASN1Set 인증서 집합 객체를 추출
	 */
	public
	ASN1Set
	getCertifiateSet()
	{
		// Valid only after doDecode(); before that saeData is null.
		return saeData.getCertificates();
	}

	public
	ASN1Set
	getRecipientInfos()
	{
		return recipientInfos;
	}	

	@Override
	public
	byte[]
	getEncoded()
	{
		// Returns the ContentInfo as decoded, not the decrypted content.
		return contentInfo.getDEREncoded();
	}

	@Override
	public
	String
	toString()
	{
		return P7Utillities.toPEM( getEncoded() );
	}

	/**
	 * 주어진 인증서에 해당하는 암호화된 세션키를 찾는다.
	 * @param cert
	 * @return 암호화 세션키 
	 * @throws SGPkcs7Exception 인증서와 일치하는 세션키를 추출할 수 없는 경우
	 */
	private
	byte[]
	getEncryptedSessionKey( SGCertificate cert )
	    throws SGPkcs7Exception
	{
		Enumeration  	en = recipientInfos.getObjects();
		RecipientInfo 	recipientInfo;
		IssuerAndSerialNumber target = P7Utillities.getIssuerAndSerialNumber(cert);
		while (en.hasMoreElements()) {
			recipientInfo = RecipientInfo.getInstance(en.nextElement());
			IssuerAndSerialNumber isn =
				IssuerAndSerialNumber.getInstance(((KeyTransRecipientInfo)(
					recipientInfo.getInfo())).getRecipientIdentifier().getId());
			
			// The first RecipientInfo whose issuer and serial number equal the recipient
			// certificate's wins; later matches are ignored.
			if ( isn.equals(target) ) {
				return KeyTransRecipientInfo.getInstance(recipientInfo
						.getInfo()).getEncryptedKey().getOctets();
				
			} 
		}
		// Reached when no RecipientInfo names the recipient certificate.
		throw new SGPkcs7Exception(
				"sg.pkcs7.decryptedSysmetricKeyIsNull" );
	}
	
	public
	void
	doDecode(byte[] encoded)
	    throws SGPkcs7Exception 
	{
		contentInfo = getContentInfo(encoded);
		saeData = SignedAndEnvelopedData.getInstance(contentInfo.getContent());
		encryptedContentInfo = saeData.getEncryptedContentInfo();
		
		encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
		recipientInfos = saeData.getRecipientInfos();
	}
	
	private
	void
	initBlockCipher()
	    throws SGPkcs7Exception 
	{
		SGRsaCipher sgCipher = new SGRsaCipher("RSA");
		byte[] decryptKey = null;
		try {
		    sgCipher.init(recipientKey);
		    // The session key is RSA-decrypted with the recipient's private key. Any failure,
		    // including no matching RecipientInfo, becomes a decryption-fail exception.
		    decryptKey = sgCipher.doFinal( getEncryptedSessionKey(recipientCert) );
		}
		catch( Exception cipherEx ) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyDecryptionFail", cipherEx);
		}
		if( decryptKey == null )
			throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
	    // PKCS#7 Type of data encryption is always PKCS#5.
	    cipher = new SGBlockCipher( OID.getAlgName( encAlg.getObjectId().getId() )+"/PKCS5");
	    // The content-encryption algorithm parameters must be a single OCTET STRING, used as the
	    // IV.
	    byte[] iv = DEROctetString.getInstance(encryptedContentInfo
				.getContentEncryptionAlgorithm().getParameters()).getOctets();
	    try {
			// 2: decrypt mode
			cipher.init( SGBlockCipher.DECRYPT_MODE, new SGSecretKey( decryptKey, iv ) );
	    }catch( SGException e ){
	    	Object[] exArgs = { "SGEnvelopedData" };
	    	throw new SGPkcs7Exception( "sg.pkcs7.contentDecryptionFail", exArgs, e );
	    }
	}
	
	private
	void
	initDigesters()
	    throws SGPkcs7Exception 
	{
		// init multiple signature verifier
		verifierMap = new HashMap();
		// init digesters
		digestMap = new HashMap();
		// loop for SignerInfos(SignerInfo)
		ASN1Set signers = saeData.getSignerInfos();
    	Enumeration en = signers.getObjects();
    	try {
	    	while ( en.hasMoreElements() ) {
	    		SignerInfo si = SignerInfo.getInstance(en.nextElement());
	    		// Without authenticated attributes the signature covers the content directly, so a
	    		// per-signer verifier is fed the plaintext.
	    		if ( si.getAuthenticatedAttributes() == null ) {
	    			// if there is no authenticate attributes, then
	    			// prepare signature verifier
	    			SGCertificate 	cert = 
						findCertificate( saeData.getCertificates(), si );
					if( cert == null ){
						throw new SGPkcs7Exception(
							"cannot find certificate with (issuer = " +
							IssuerAndSerialNumber.getInstance( si.getSID().getId() ).getName().toString() +
							", sn = " + IssuerAndSerialNumber.getInstance( si.getSID().getId() ).getSerialNumber().getValue().intValue() );
					}
					SGSignVerifier verifier = 
						new SGSignVerifier(
								OID.getAlgName( si.getDigestAlgorithm().getObjectId().getId() ) +
								"with" + cert.getKeyAlgorithm() );
					try {
						verifier.init( cert );
					}catch( SGException e ){
						throw new SGPkcs7Exception( e );
					}
	    			// Keyed by the signer identifier, so two SignerInfos naming the same signer leave
	    			// only the last verifier.
	    			verifierMap.put( si.getSID(), verifier );
	    		}else{
	    			// if exists of signature in authenticate attributes
	    			// save prerequisite digest algorithm
	    			SGMessageDigest digester = new SGMessageDigest(
	    					OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()));
	    			// Keyed by algorithm name, so signers that share a digest algorithm share one
	    			// digester and the content is hashed once per algorithm.
	    			digestMap.put( OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()), digester );
	    		}
	    	}
    	}catch( SGCryptoException e ){
    		throw new SGPkcs7Exception( "sg.pkcs7.verifyFail", e );
    	}
	    // Arrays follow HashMap iteration order; order does not matter because every entry
	    // receives the same bytes.
	    digesters = new SGMessageDigest[ digestMap.size() ];
	    digestMap.values().toArray( digesters );
	    signVerifiers = new SGSignVerifier[ verifierMap.size() ];
	    verifierMap.values().toArray( signVerifiers );
	}
	
}
