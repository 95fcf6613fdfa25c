/*
 * Decrypts a CMS EnvelopedData message for one recipient. In attached mode, update and the doFinal
 * variants only buffer the DER-encoded message. doFinal then parses it with doDecode, recovers the
 * content key through initBlockCipher and decrypts the embedded content in one step. In detached
 * mode, the message holding recipient infos and the algorithm is supplied first through
 * setDetachedData or initDetached, and update and doFinal then stream separately carried
 * ciphertext through the prepared block cipher. Mode, key material and cipher are instance state,
 * so an init call must come before any data call.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.Enumeration;

public class SGEnvelopedData extends SGPKCS7Data implements DataParser {

	private AlgorithmIdentifier encAlg;
	
	ASN1Set recipientInfos;
	
	ContentInfo contentInfo;
	
	EncryptedContentInfo encryptedContentInfo;
	
	/**
	 * Selects buffering of the whole message (ATTACHED) or streaming of ciphertext through the
	 * cipher (DETACHED); it is compared only against those two constants.
	 */
	private int type = SGEnvelopedDataGenerator.ATTACHED;
	private SGBlockCipher cipher = null;
	/**
	 * Collects attached-mode message bytes across update calls until doFinal decodes them.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private SGCertificate recipientCert = null;
	private SGPrivateKey recipientKey = null;
	private SGSecretKey secretKey = null;
	
	/**
	 * Only records mode and keys; nothing is decoded and no cipher is built, so in detached mode
	 * setDetachedData must follow before update is called.
	 */
	public void init(int type, SGCertificate cert, SGPrivateKey privKey) throws SGPkcs7Exception {
		this.type = type;
		this.recipientCert = cert;
		this.recipientKey = privKey;
	}
	
	/**
	 * Both checks run before decoding, so calling this before init, or in attached mode, fails
	 * without touching the decoded state.
	 */
	public void setDetachedData(byte[] encoded) throws SGPkcs7Exception  {
		if (type != SGEnvelopedDataGenerator.DETACHED)
			throw new IllegalStateException("Not detached type!");
		
		if (recipientKey == null)
			throw new IllegalStateException("Not initialized. call the init() function");
		
		doDecode(encoded);
		
		initBlockCipher();
	}
	
	/**
	 * Unlike init followed by setDetachedData, this skips the mode and key checks and leaves the
	 * cipher ready for update and doFinal in one call.
	 */
	public void initDetached(SGCertificate cert, SGPrivateKey privKey, byte[] encoded) throws SGPkcs7Exception {
		this.type = SGEnvelopedDataGenerator.DETACHED;
		this.recipientCert = cert;
		this.recipientKey = privKey;
		
		doDecode(encoded);
		
		initBlockCipher();
	}

	/**
	 * Nothing is decoded here; the message arrives through update or doFinal, and the key is
	 * recovered only inside doFinal.
	 */
	public void initAttached(SGCertificate cert, SGPrivateKey privKey) {
		this.type = SGEnvelopedDataGenerator.ATTACHED;
		this.recipientCert = cert;
		this.recipientKey = privKey;
	}
	
	/**
	 * recipientCert and recipientKey are left as they were; on a fresh object they are null, which
	 * is what routes initBlockCipher to the secret-key branch.
	 */
	public void initAttached(SGSecretKey key) {
		this.type = SGEnvelopedDataGenerator.ATTACHED;
		secretKey = key;
	}
	
	/**
	 * getContentInfo is inherited; a ContentInfo whose content is not EnvelopedData surfaces here
	 * as an SGPkcs7Exception.
	 */
	public void doDecode(byte[] encoded) throws SGPkcs7Exception {
		
		contentInfo = getContentInfo(encoded);

		EnvelopedData envData = null;
		try {
			envData = EnvelopedData.getInstance(contentInfo.getContent());
		} catch (Exception e) {
			Object[] exArgs = { "SGEnvelopedData" };
			throw new SGPkcs7Exception("sg.pkcs7.decodeingFail", exArgs, e);
		}
		
		encryptedContentInfo = envData.getEncryptedContentInfo();
		encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
		
		recipientInfos = envData.getRecipientInfos();
	}
	
	private void initBlockCipher() throws SGPkcs7Exception {
		
		// The RSA branch runs if a certificate or private key is set, or if no secret key is set;
		// only a secret key with neither certificate nor private key reaches the else branch. For
		// example, after initAttached(cert, key) followed by initAttached(secretKey), the RSA
		// branch still runs.
		if (recipientCert != null || recipientKey != null || secretKey == null) {
			SGRsaCipher sgCipher = new SGRsaCipher("RSA");

			byte[] decryptKey = null;

			try {
				sgCipher.init(recipientKey);
				// The encrypted session key is chosen by matching the certificate's issuer and
				// serial number, then decrypted with the private key; any failure, including no
				// match, is rethrown under one message key.
				decryptKey = sgCipher.doFinal(getEncryptedSessionKey(recipientCert));

			} catch (Exception e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyDecryptionFail", e);
			}

			if (decryptKey == null) {
				throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
			}

			// The cipher name is the algorithm name looked up from the content-encryption OID with
			// "/PKCS5" appended.
			cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5");

			try {
				// The IV is read from the algorithm parameters as an octet string, the same form
				// SGEnvelopedDataGenerator.getEncoded writes.
				byte[] iv = DEROctetString.getInstance(encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();
				cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(decryptKey, iv));
			} catch (SGException e) {
				Object[] exArgs = { "SGEnvelopedData" };
				throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", exArgs, e);
			}
		}
		else {
			// only a secret key was given: decrypt the content with it directly
			cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5");

			try {
				cipher.init(SGBlockCipher.DECRYPT_MODE, secretKey);
			} catch (SGException e) {
				Object[] exArgs = { "SGEnvelopedData" };
				throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", exArgs, e);
			}
		}
		
	}
	
	public byte[] update(byte[] input) throws SGPkcs7Exception {
		
		return update(input, 0, input.length);
	}
	
	public byte[] update(byte[] input, int offset, int length) throws SGPkcs7Exception {
		// Attached input is only buffered, so an empty array is returned rather than plaintext.
		if (type == SGEnvelopedDataGenerator.ATTACHED) {
			contents.write(input, offset, length);
			
			return new byte[0];
		}
		else {
			byte[] result = null;;
			try {
				result = cipher.update(input, offset, length);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			} catch (SGException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			} 

			return result;
		}
		
	}
	
	public byte[] doFinal() throws SGPkcs7Exception {

		if (type == SGEnvelopedDataGenerator.ATTACHED) {
			// The buffer is cleared before decoding, so a failure in decoding or in the key or
			// cipher setup below still leaves it empty for the next message.
			byte[] encoded = contents.toByteArray();
			
			contents.reset();
			
			doDecode(encoded);
			
			initBlockCipher();
			
			// The local contents shadows the buffer field; it holds the encrypted octets, and a
			// message without embedded content raises IllegalArgumentException, not
			// SGPkcs7Exception.
			byte[] contents = (encryptedContentInfo.getEncryptedContent() == null) ? null
					: encryptedContentInfo.getEncryptedContent().getOctets();
					
			if (contents == null)
				throw new IllegalArgumentException("Invalid EnvelopedData: Content is null!!");
			
			try {
				// The decrypted plaintext is stored in contentData and also returned.
				contentData = cipher.doFinal(contents);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
			
			return contentData;
		}
		else {
			try {
				return cipher.doFinal();
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			} catch (SGException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
		}
	}
	
	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return doFinal(input, 0, input.length);
	}
	
	/**
	 * In attached mode the last chunk is appended and the whole buffer is then decoded and
	 * decrypted, so the input must complete the DER message.
	 */
	public byte[] doFinal(byte[] input, int offset, int length) throws SGPkcs7Exception {
		if (type == SGEnvelopedDataGenerator.ATTACHED) {
			contents.write(input, offset, length);
			return doFinal();
		}
		else {
			try {
				return cipher.doFinal(input, offset, length);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			} catch (SGException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
		}
	}
	
	/**
	 * encAlg is set only by doDecode, so this and getEncryptionAlgParams need a decoded message
	 * first.
	 */
	public String getEncryptionAlgOID() {
		return encAlg.getObjectId().getId();
	}
	
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
	
	/**
	 * Builds JCA parameters for the content cipher from the encoded algorithm parameters, using a
	 * named provider; any failure becomes an unchecked RuntimeException.
	 */
	public AlgorithmParameters getEncryptionAlgParams() {
		
		try {
			AlgorithmParameters params = 
				AlgorithmParameters.getInstance(OID.getAlgName(getEncryptionAlgOID()), "SignGATE_advance");
			
			params.init(encAlg.getParameters().getDERObject().getDEREncoded());
			
			return params;
			
		} catch (Exception e) {
			throw new RuntimeException("exception getting encryption parameters " + e);
		}
	}
	
	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}
	
	public ContentInfo getContentInfo() {
		return contentInfo;
	}
	
	public byte[] getEncoded() {
		return contentInfo.getDEREncoded();
	}
	
	/**
	 * Returns the PEM text of the decoded ContentInfo, so it also needs a decoded message.
	 */
	public String toString() {
		return P7Utillities.toPEM(getEncoded());
	}
	
	/**
	 * Scans the recipient infos in order and returns the first encrypted key whose issuer and
	 * serial number equal the certificate's; with no match it throws.
	 */
	private byte[] getEncryptedSessionKey(SGCertificate cert) throws SGPkcs7Exception  {
		
		IssuerAndSerialNumber issuerAndSerial = P7Utillities.getIssuerAndSerialNumber(cert);
		
		for (Enumeration en = recipientInfos.getObjects(); en.hasMoreElements();) {
			RecipientInfo recipientInfo = RecipientInfo.getInstance(en.nextElement());
			
			// The cast assumes every recipient info is key transport; any other kind raises
			// ClassCastException.
			KeyTransRecipientInfo encInfo = (KeyTransRecipientInfo)recipientInfo.getInfo();
			
			IssuerAndSerialNumber iss = 
				IssuerAndSerialNumber.getInstance(encInfo.getRecipientIdentifier().getId());
			
			if (iss.equals(issuerAndSerial)) {
				return KeyTransRecipientInfo.getInstance(recipientInfo.getInfo()).
					getEncryptedKey().getOctets();
			}
		}

		throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
	}
	
}
