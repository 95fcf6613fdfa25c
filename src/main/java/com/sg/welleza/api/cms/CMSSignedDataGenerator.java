package com.sg.welleza.api.cms;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.DataGenerator;
import com.sg.welleza.api.pkcs7.P7Utillities;
import com.sg.welleza.api.pkcs7.SignedDataCommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class CMSSignedDataGenerator extends SignedDataCommon implements DataGenerator{

	private int               	type = 0;					// 데이터의 종류
	private String            	digestAlgorithm;			// 사용자가 지정한 해쉬 알고리즘
	private ByteArrayOutputStream     contents = new ByteArrayOutputStream();
	private List signerCerts = new ArrayList();           // List of SGCertificateSet
	private SGMessageDigest         digester = null;            // 내부적으로 필요한 Hash 객체
	private List signers = null;                	// List of SGSigner

	public void reset() {
		type = 0;
		contents.reset();
		 
	}

	/**
	 * SignedDataGenerator 생성자
	 */
	public CMSSignedDataGenerator() {
		this("SHA1"); 	 
	}

	/**
	 * SignedDataGenerator 생성자
	 */ 
	public CMSSignedDataGenerator(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm; 
	}

	/**
	 * 서명자 인증서와 비밀키를 지원 받는다. 여러명의 서명자가 서명시에는 이 메쏘드를 가능 만큼 호출한다.
	 * @param                  cert      SGCertificateSet
	 * @exception com.sg.welleza.api.exception.SGCryptoException 서명 객체의 생성 또는 초기화에 실패할 경우 발생
	 * @see com.sg.welleza.api.key.SGCertificateSet
	 */
	public void addSignerCertificate(SGCertificateSet cert) throws SGCryptoException {
		signerCerts.add(cert);
		// 서명 모드(2, 3)에서는 서명자별 SGSigner를 준비한다
		if (type == 2 || type == 3) {
			if (signers == null) signers = new ArrayList();
			SGSigner signer = new SGSigner(digestAlgorithm+"with"+cert.getSignCertificate().getKeyAlgorithm());
			signer.init(cert.getSignPrivateKey(), cert.getSignCertificate());
			signers.add(signer);
		}
	}

	/**
	 * 서명자 인증서와 비밀키를 지원 받는다. 여러명의 서명자가 서명시에는 이 메쏘드를 가능 만큼 호출한다.
	 * @param                  cert    SGCertificate
	 * @param                  key     SGPrivateKey
	 * @exception com.sg.welleza.api.exception.SGCryptoException   서명자 인증서 또는 비밀키가 NULL일 경우 발생
	 * @see com.sg.welleza.api.key.SGCertificate
	 * @see com.sg.welleza.api.key.SGPrivateKey
	 */
	public void addSignerCertificate(SGCertificate cert, SGPrivateKey key)
	throws SGCryptoException {
		if (cert == null || key == null) {
			throw new SGCryptoException("Certificate is NULL");
		}
		SGCertificateSet sc = new SGCertificateSet();
		sc.setSignCertificate(cert);
		sc.setSignPrivateKey(key);
		addSignerCertificate(sc);
	}

	/**
	 * 서명자 인증서와 비밀키를 지원 받는다.
	 * @param                  pubKey  PublicKey
	 * @param                  key     SGPrivateKey
	 * @exception com.sg.welleza.api.exception.SGCryptoException   서명자 인증서 또는 비밀키가 NULL일 경우 발생
	 * @see com.sg.welleza.api.key.SGCertificate
	 * @see com.sg.welleza.api.key.SGPrivateKey
	 */
	public void addSignerCertificate(PublicKey pubKey, SGPrivateKey key)
	throws SGCryptoException {
		if (pubKey == null || key == null) {
			throw new SGCryptoException("Certificate is NULL");
		}
		SGCertificate cert = SGCertificateFactory.getInstance("RAW").generateCertificate(pubKey.getEncoded());
		addSignerCertificate(cert, key);
	}



	/**
	 * 지정 초기화 모드에 따라 서명을 위한 기초 클래스를 초기화한다.
	 * @param                  type        초기화 모드 0: 데이타 포함, 해쉬
	 *                                                 1: 데이타 미포함, 해쉬
	 *                                                 2: 데이타 포함, 서명
	 *                                                 3: 데이타 미포함, 서명
	 * @exception com.sg.welleza.api.exception.SGPkcs7Exception                 해쉬 객체 생성에 실패할 경우 발생
	 */
	public void init(int type) throws SGPkcs7Exception {
		this.type = type;
		if (type == 0 || type == 1) {
			try {
				digester = new SGMessageDigest(digestAlgorithm);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail",e);
			}
		}
		if (type == 2 || type == 3) {
			// 앞서 추가된 서명자 인증서마다 SGSigner를 새로 준비한다
			List added = signerCerts;
			signerCerts = new ArrayList();
			signers = null;
			try {
				for (int i = 0; i < added.size(); i++) addSignerCertificate((SGCertificateSet)added.get(i));
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			}
		}
	}


	/**
	 * DATA를 처리하기 위한 초기화 함수. init(0)과 같다.
	 */
	public void init() throws SGPkcs7Exception {
		init(0); 
	}


	/**
	 * DATA를 Update시킨다. init()이 먼저 수행된 후 호출되어야 한다.
	 * @param                  input    처리할 데이타
	 * @return                 data를 복사해서 넘긴다.
	 */
	public byte[] update(byte[] input) throws SGPkcs7Exception {
		return update(input, 0, input.length); 
	}



	/**
	 * DATA를 Update시킨다. init()이 먼저 수행된 후 호출되어야 한다.
	 * @param                  input    처리할 데이타
	 * @param                  offset    처리할 데이타에서의 시작 위치
	 * @param                  length    처리할 데이타의 길이
	 * @return                 data를 복사해서 넘긴다.
	 */
	public byte[] update(byte[] input, int offset, int length)
	throws SGPkcs7Exception {
		if (type == 0 || type == 2) {
			contents.write(input, offset, length); 
		}
		if (type == 2 || type == 3) {
			try {
				for (int i = 0; i < signers.size(); i++) {
					((SGSigner)signers.get(i)).update(input, offset, length);
				} 
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e); 
			} 
		} else {
			digester.update(copyBytes(input, offset, length)); 
		}

		byte[] b = new byte[length];
		System.arraycopy(input, offset, b, 0, length);
		return b;
	}

	/**
	 * 데이타를 마지막으로 Update합니다. update()들이 먼저 수행된 후 호출되어야 한다.
	 * @return                 빈 바이트 배열
	 */
	public byte[] doFinal() throws SGPkcs7Exception {
		return new byte[0];
	}

	/**
	 * 데이타를 마지막으로 Update합니다. update()들이 먼저 수행된 후 호출되어야 한다.
	 * @param                  input     - 처리할 데이타
	 * @return                 처리한 데이타의 복사본
	 */
	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return update(input);
	}

	/**
	 * 데이타를 마지막으로 Update합니다. update()들이 먼저 수행된 후 호출되어야 한다.
	 * @param                  input     - where the data to be processed is
	 * @param                  offset    - the offset within input where the data appears
	 * @param                  length    - the number of bytes of input that should be processed
	 * @return                 처리한 데이타의 복사본
	 */
	public byte[] doFinal(byte[] input, int offset, int length)
	throws SGPkcs7Exception {
		return update(input, offset, length);
	}

	/**
	 * 입력된 데이타를 기반으로 PKCS7(CMS) SignedData 메세지를 만들어 돌려준다.
	 * 단, 2^31 - 1 바이트 이상의 데이터를 처리한 직후에는 이 메쏘드를 호출하지 않는다.
	 * @return                 DER 인코딩된 PKCS7 메세지 데이타
	 */
	public byte[] getEncoded() throws SGPkcs7Exception {
		byte[] digest = digester == null?null:digester.digest();
		byte[] contentBytes = contents.toByteArray();
		try {
			ASN1EncodableVector certs = new ASN1EncodableVector();
			ASN1EncodableVector signerInfos = new ASN1EncodableVector();
			for (int i = 0; i < signerCerts.size(); i++) {
				SGCertificateSet certSet = (SGCertificateSet)signerCerts.get(i);
				if (!certSet.getSignCertificate().getType().equalsIgnoreCase("RAW")) {
					certs.add(ASN1Object.fromByteArray(certSet.getSignCertificate().getEncoded()));
				}
				byte[] sig = null;
				try {
					if (type == 2 || type == 3) sig = ((SGSigner)signers.get(i)).sign();

					
					signerInfos.add(getSignerInfo(null, certSet.getSignCertificate(), certSet.getSignPrivateKey(),
							digestAlgorithm, digest, sig));
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e); 
				} catch (SGException e) {
					throw new SGPkcs7Exception(e); 
				} 
			} 
			DERSet digestAlgos = new DERSet();
			AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier(
					OID.getAlgOid(digestAlgorithm)), new DERNull());
			digestAlgos = new DERSet(alg);
			ContentInfo ci = null;
			// 데이타 포함 모드(0, 2)에서만 내용을 넣는다
			if (type == 0 || type == 2) {
				ci = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(contentBytes));
			} else {
				ci = new ContentInfo(CMSObjectIdentifiers.data, null); 
			}
			SignedData sd = new SignedData(digestAlgos, ci, new DERSet(certs),
					null, new DERSet(signerInfos)); 

			ci = new ContentInfo(CMSObjectIdentifiers.signedData, sd); 

			return ci.getDEREncoded();
		} catch (IOException ex) {
			throw new SGPkcs7Exception(ex.getMessage()); 
		} 
	}

	/**
	 * 입력된 데이타를 기반으로 PKCS7(CMS) 메세지를 만들어 돌려준다.
	 * 단, 2^31 - 1 바이트 이상의 데이터를 처리한 직후에는 이 메쏘드를 호출하지 않는다.
	 * @return                 BASE64로 인코딩된 PKCS7(CMS) 메세지 데이타
	 */
	public String	getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	} 



}
