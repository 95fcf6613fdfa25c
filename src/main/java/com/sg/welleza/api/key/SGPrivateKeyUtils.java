package com.sg.welleza.api.key;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

/**
 * 개인키 관련한 유틸성 메소드를  모아놓은 클래스.
 */

public class SGPrivateKeyUtils {
	
	/**
	 * 개인키의 비밀번호를 변경한다.
	 * <p>Note: 
	 * <br>NPKI만 가능하다.
	 * </p>
	 * 
	 * @param encoded				키 번들
	 * @param oldpass				기존 비밀번호
	 * @param newpass				새로운 비밀번호
	 * @return						변경된 키 번들
	 * @throws SGCryptoException	실패시 예외처리
	 */
	public static byte [] changePassword(byte [] encoded, String oldpass, String newpass) 
	throws SGCryptoException
	{
		// The bundle is always parsed as NPKI with usage 0. A key that is not an NPKIPrivateKey
		// fails in the SGPrivateKeyGenerator constructor.
		SGPrivateKey priv = SGKeyFactory.getInstance().generatePrivate(encoded, oldpass);
		SGPrivateKeyGenerator gen = new SGPrivateKeyGenerator(priv);
		SGPrivateKey newPriv = gen.generate(newpass); 
		return newPriv.getEncoded();
	}
	
	/**
	 * 개인키의 random 값을 변환한다.
	 * <p>Note : 
	 * <br>NPKI만 가능하다.
	 * </p>
	 * 
	 * @param encoded 				키 번들
	 * @param keyPass 				비밀번호
	 * @param random 				사용자 랜덤
	 * @return						변경된 키 번들
	 * @throws SGCryptoException	실패시 예외처리
	 */
	public static byte [] mergeRandom(byte [] encoded, String keyPass, byte [] random)
	throws SGCryptoException  
	{
		SGPrivateKey priv = SGKeyFactory.getInstance().generatePrivate(encoded, keyPass);
		SGPrivateKeyGenerator gen = new SGPrivateKeyGenerator(priv);
		// The given random replaces the one held in the bundle.
		SGPrivateKey newPriv = gen.generate(keyPass, random);
		return newPriv.getEncoded();
	}
	
	/**
	 * SG private key로 부터 JVM에서 사용 가능한 java.security.PrivateKey 객체를 생성한다.
	 * <p>Note : RAW 타입이 아니면 암호화된 PrivateKey를 복호화하여 사용한다.</p>
	 * 
	 * @param privateKey			키 번들
	 * @param cryptoType			사용되지 않는다
	 * @return						PrivateKey
	 * @throws SGCryptoException	실패시 예외처리
	 */
	public static PrivateKey getPrivateKey(SGPrivateKey privateKey,String cryptoType)
			throws SGCryptoException
	{
		// toUpperCase lets "raw" match. A RAW-typed key must be a RAWPrivateKey instance, or the
		// cast fails.
		if(privateKey.getKeyType().toUpperCase().equals( SGPrivateKey.RAW_TYPE )) {
			return ((RAWPrivateKey)privateKey).getPrivateKey();
		} else {
			byte[] derEncKeyBytes = null;
	
			byte[] encKeyBytes = privateKey.getEncoded();// PEM(base64) || DER
			String password = privateKey.getPassword();
	
			// PEM->DER 변환
			if (!SGUtil.isDerKey(encKeyBytes)) {
				derEncKeyBytes = SGUtil.pemToDerKey(encKeyBytes);
			} else {
				derEncKeyBytes = encKeyBytes;
			}
	
			try {
				// PKCS#8 복호화
				PKCS8Util pkcs8 = new PKCS8Util(derEncKeyBytes);

				
				// Decrypts with the key's own stored password. A bad key spec maps to the message
				// key sg.common.invalidKeySpec; every other failure is wrapped unchanged.
				pkcs8.decrypt(password);
				return pkcs8.getPrivateKey();
				
			} catch (InvalidKeySpecException e) {
				throw new SGCryptoException("sg.common.invalidKeySpec", e);
			} catch (Exception e) {
				throw new SGCryptoException(e);
			}
		}

	}
	
	/**
	 * java.security.PrivateKey를 사용하여 PrivateKeyInfo 번들을 생성한다. 
	 * <p>Note : 
	 * <br>기존 randomNum 속성은 주어진 random 값으로 교체된다.
	 * </p>
	 * 
	 * @param priv	개인키
	 * @param random random값
	 * @return		PrivateKeyInfo 번들
	 */
	public static byte[] getPrivateKeyInfo(PrivateKey priv, byte[] random)
	{
		try{
			// getEncoded() 로 얻은 것은 Unencrypted PKCS#8 이다.
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(
					ASN1Object.fromByteArray(priv.getEncoded()));
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			ASN1Set attrs = pki.getAttributes();
			
			if (attrs != null) {
				// 기존 속성 복사
				for (Enumeration en = attrs.getObjects(); en.hasMoreElements();) {
					DEREncodable attribute = (DEREncodable) en.nextElement();
					DERObjectIdentifier oid = Attribute.getInstance(attribute).getAttrType();
					
					if (oid != null && ! oid.equals(KISAObjectIdentifiers.id_randomNum)) {
						// Add previous attribute
						v.add(attribute);
					}
				}
			}
			
			// 저장할 randomNum 속성 생성
			Attribute randomNum = new Attribute(
				KISAObjectIdentifiers.id_randomNum,
				new DERSet(new DERBitString(random)) );
			
			v.add(randomNum);
			return new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), new DERSet(v)).getEncoded();
			
		} catch (Exception e) {
			// Every failure becomes an unchecked IllegalArgumentException with the original cause
			// attached.
			IllegalArgumentException ex =
				new IllegalArgumentException("Failed to encode the private key.");
			ex.initCause(e);
			throw ex;
		}
		
	}
	
}
