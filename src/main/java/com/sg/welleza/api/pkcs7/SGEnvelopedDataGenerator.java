/*
 * Builds a CMS EnvelopedData message. init sets up a block cipher in encrypt mode with a supplied
 * or newly generated session key. update and doFinal encrypt data; in ATTACHED mode the ciphertext
 * is collected in contents and null is returned, and in DETACHED mode it is handed back to the
 * caller. getEncoded then writes the cipher OID and IV, the embedded ciphertext when attached, and
 * one RSA-encrypted copy of the session key per recipient added with addRecipient. Calls must run
 * in the order init, data calls, getEncoded.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SGEnvelopedDataGenerator implements DataGenerator {

	public static final int ATTACHED = 0;
	public static final int DETACHED = 1;
	
	private int type = ATTACHED;
	
	private String algorithm;
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private SGBlockCipher cipher = null;
	/**
	 * Holds SGCertificate objects in the order added; that order becomes the order of recipient
	 * infos.
	 */
	private List recipients;
	
	private SGSecretKey secretKey;
	
	private EncryptedContentInfo encryptedContentInfo;
	
	private ASN1Set recipientInfos;
	
	/**
	 * Installs a new recipient list and clears the session key, so a list obtained earlier from
	 * getRecipientList is no longer used, and init must run again before encoding.
	 */
	public void reset() {
		type = ATTACHED;
		recipients = new ArrayList();
		contents.reset();
		
		cipher.reset();
		secretKey = null;
		encryptedContentInfo = null;
		recipientInfos = null;
	}
	
	/**
	 * The algorithm name comes from the block cipher's default.
	 */
	public SGEnvelopedDataGenerator() {
		cipher = new SGBlockCipher();
		algorithm = cipher.getAlgorithm();
		recipients = new ArrayList();
	}
	
	public SGEnvelopedDataGenerator(String algorithm) {
		cipher = new SGBlockCipher(algorithm);
		this.algorithm = algorithm;
		recipients = new ArrayList();
	}
	
	/**
	 * Duplicates are not checked; adding one certificate twice yields two recipient infos.
	 */
	public void addRecipient(SGCertificate cert) throws IllegalArgumentException {

		recipients.add(cert);

	}
	
	/**
	 * Returns the live list, so changes made through it change the recipients of the next
	 * getEncoded.
	 */
	public List getRecipientList() {
		return recipients;
	}
	
	public SGCertificate getRecipient(int index) {
		return (SGCertificate)recipients.get(index);
	}
	
	/**
	 * The key is kept because getEncoded later needs its IV and raw key bytes.
	 */
	public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception {
		this.type = type;
		this.secretKey = secretKey;

		try {
			cipher.init(SGBlockCipher.ENCRYPT_MODE, secretKey);
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} 

	}
	
	/**
	 * A fresh session key is generated for each call, so each message gets its own key.
	 */
	public void init(int type) throws SGPkcs7Exception {
		SGSecretKeyFactory factory = SGSecretKeyFactory.getInstance();
			
		SGSecretKey secretKey = factory.generate(16, 16);
		
		init(type, secretKey);
	}
	
	public void init() throws SGPkcs7Exception {
		
		init(ATTACHED);
	}

	public byte[] update(byte[] input) throws SGPkcs7Exception {
		return update(input, 0, input.length);
	}
	
	/**
	 * Attached mode returns null, not an empty array; callers must handle null.
	 */
	public byte[] update(byte[] input, int offset, int length) throws SGPkcs7Exception {

		try {
			byte[] result = cipher.update(input, offset, length);
			
			if (type != ATTACHED)
				return result;
			else {
				contents.write(result);
				
				return null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
	}

	public byte[] doFinal() throws SGPkcs7Exception {
		try {
			byte[] result = cipher.doFinal();
			
			if (type != ATTACHED)
				return result;
			else {
				contents.write(result);
				
				return null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} 
	}
	
	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return doFinal(input, 0, input.length);
	}
	
	public byte[] doFinal(byte[] input, int offset, int length) throws SGPkcs7Exception {
		try {
			byte[] result = cipher.doFinal(input, offset, length);

			if (type != ATTACHED)
				return result;
			else {
				contents.write(result);

				return null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} 
	}
	
	/**
	 * Needs init to have run, since secretKey supplies both the IV and the key bytes.
	 */
	public byte[] getEncoded() throws SGPkcs7Exception {

		AlgorithmIdentifier algoId = null;
		
		try {
			algoId = new AlgorithmIdentifier(
					new DERObjectIdentifier(cipher.getAlgorithmOID()),
					new DEROctetString(secretKey.getIv())
			);
			
		} catch (Exception e) {
			Object[] exArgs = { "SGEnvelopedData" };
			throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", exArgs, e);
		}
		
		// In detached mode the encrypted content is omitted and only the algorithm and recipient
		// infos describe it.
		encryptedContentInfo = new EncryptedContentInfo(CMSObjectIdentifiers.data,
				algoId, 
				type == ATTACHED ? new DEROctetString(contents.toByteArray()) : null
		);
		
		// The session key is RSA-encrypted again on every call, including each toString and
		// getEncodedString.
		recipientInfos = getRecipientInfos(secretKey.getKey());
		
		EnvelopedData envelopedData = new EnvelopedData(
				null, 
				recipientInfos, 
				encryptedContentInfo, 
				null);

		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData);

		return contentInfo.getDEREncoded();
	}
	
	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	}
	
	/**
	 * toString runs the full encoding and converts a failure into IllegalStateException.
	 */
	public String toString() {
		try {
			return P7Utillities.toPEM(getEncoded());
		} catch (SGPkcs7Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}
	
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
	
	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}
	
	/**
	 * Encrypts the raw session key with each recipient certificate in list order; an empty list
	 * gives an empty set.
	 */
	private ASN1Set getRecipientInfos(byte[] keyBytes) throws SGPkcs7Exception {
		
		ASN1EncodableVector set = new ASN1EncodableVector();
		
		try {
			SGRsaCipher cipher = new SGRsaCipher("RSA");
			
			for (int i = 0; i < recipients.size(); i++) {
				AlgorithmIdentifier encAlgo = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.rsaEncryption
				);
				
				SGCertificate cert = (SGCertificate)recipients.get(i);
						
				cipher.init(cert);
				
				byte[] encryptedKey = cipher.doFinal(keyBytes);
				
				// A null RSA result is treated as failure rather than being encoded as empty.
				if (encryptedKey == null) {
					throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
				}

				set.add(new RecipientInfo(
					
						new KeyTransRecipientInfo(
								getRecipientIdentifier((SGCertificate)recipients.get(i)), 
								encAlgo, 
								new DEROctetString(encryptedKey))
					)
				);
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
		}
		
		return new DERSet(set);
	}

	/**
	 * RAWCertificate encodings are parsed as SubjectPublicKeyInfo and identified by subject key
	 * identifier; all other certificates fall through to issuer and serial number.
	 */
	RecipientIdentifier getRecipientIdentifier(SGCertificate cert) throws SGCryptoException {
		
		if (cert instanceof RAWCertificate) {
			
			try {
				return RecipientIdentifier.getInstance(
					ASN1OctetString.getInstance(
						SubjectKeyIdentifier.getInstance(
						SubjectPublicKeyInfo.getInstance(
								ASN1Object.fromByteArray(cert.getEncoded()))
								).getDERObject()));
			} catch (IOException e) {
				throw new SGCryptoException("Failed to parse the certificate of recipient.", e);
			}
		}

		// The issuer DN is cast to X509Name, so this path requires the certificate's issuer object
		// to be of that type.
		return RecipientIdentifier.getInstance(
			new IssuerAndSerialNumber(
				(X509Name) cert.getX509Certificate().
				getIssuerDN(), cert.getX509Certificate().getSerialNumber()));
	}
}
