/*
 * Parses a CMP certification response by checking each CertResponse status and then extracting its
 * certificate. An encrypted certificate is decrypted with the KM private key, and an enclosed
 * encrypted private key with the signing private key. Decryption first recovers a symmetric key
 * with RSA, then decrypts the payload with SEED, AES or DES depending on the symmetric algorithm.
 * Results are kept in fields and read through the getters after parse.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CertRepMessageParser extends CertRepMessageCommon{
	protected SGPrivateKey signPriKey;
	protected SGPrivateKey kmPriKey;
	/**
	 * Accumulates across parse calls and is never cleared.
	 */
	protected List certs = new ArrayList();
	protected byte[] caPubs = null;
	/**
	 * Holds the symmetric key from the latest decrypt call, so after a response with both an
	 * encrypted private key and an encrypted certificate it is the certificate's key.
	 */
	protected byte[] symmKey;
	/**
	 * Overwritten for each response that carries a private key, so only the last one remains.
	 */
	protected byte[] kmPriKeyBytes;

	public CertRepMessageParser(SGPrivateKey signPriKey, SGPrivateKey kmPriKey) throws IOException{
		this.signPriKey = signPriKey;
		this.kmPriKey = kmPriKey;
	}
	
	public void parse(ASN1Encodable obj) throws SGCryptoException, SGException, IOException {
		CertRepMessage certRepMsg = CertRepMessage.getInstance(obj);
		// The CA certificates are re-wrapped into a DER SEQUENCE, or left null when the response
		// has none.
		caPubs = certRepMsg.getCaPubs() == null ? null : new DERSequence(certRepMsg.getCaPubs()).getDEREncoded();
		CertResponse[] responses = certRepMsg.getResponse();
		for(int i=0;i<responses.length;i++){
			// A status other than granted or grantedWithMods throws and stops the loop, leaving
			// certificates from earlier responses in the list.
			checkPKIStatusInfo( responses[i].getStatus() );
			certs.add( getCertificate(responses[i].getCertifiedKeyPair()) );
		}
	}

	public byte[] getCaPubs() {
		return caPubs;
	}
	
	public List getCertificates(){
		return certs;
	}

	public byte[] getKMPrivateKey(){
		return kmPriKeyBytes;
	}
	
	public byte[] getSessionKey(){
		return symmKey;
	}

	void setEncPrivateKey(CertifiedKeyPair keyPair) throws SGException {
		if (keyPair.getPrivateKey() != null) {
			kmPriKeyBytes = decrypt(keyPair.getPrivateKey(), signPriKey);
		}
	}
	
	public byte[] getCertificate(CertifiedKeyPair keyPair) throws SGCryptoException, SGException {
		// Runs before the certificate branch, so on the encrypted-certificate path symmKey is then
		// replaced by the certificate's key.
		setEncPrivateKey(keyPair);
		if (keyPair.getCertOrEncCert().getCertificate() != null) {
			return keyPair.getCertOrEncCert().getCertificate().getX509v3PKCert().getDEREncoded();
		}else{
			EncryptedValue encCert = keyPair.getCertOrEncCert().getEncryptedCert();
			if (encCert == null){
				throw new IllegalStateException("Invalid CertOrEncCert data.");
			}
			return decrypt(encCert, kmPriKey);
		}
	}

	byte[] decrypt(EncryptedValue encValue, SGPrivateKey privKey) throws SGException{

		if(encValue.getEncValue() == null){
			throw new IllegalStateException("cannot get Km Certificate!");
		}

		if (encValue.getKeyAlg() != null) {
			if (encValue.getKeyAlg().getObjectId().
					equals(PKCSObjectIdentifiers.rsaEncryption)) {
				symmKey = CipherFuncs.decryptRSA(privKey, encValue.getEncSymmKey().getBytes());
			}
		}else{
			symmKey = CipherFuncs.decryptRSA(privKey, encValue.getEncSymmKey().getBytes());			
		}
		
		if (encValue.getSymmAlg() != null){
			ASN1OctetString params = ASN1OctetString.getInstance(encValue.getSymmAlg().getParameters());
			// When the symmetric algorithm has no octet-string parameters, the bytes of this fixed
			// literal serve as the IV.
			byte[] iv = (params != null ? params.getOctets() : "012345678901245".getBytes());
			if(encValue.getSymmAlg().getObjectId().equals(KISAObjectIdentifiers.id_seedCBC)){
				return CipherFuncs.decryptSEED_CBC(symmKey, iv, encValue.getEncValue().getBytes());
			}else if( encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes128_CBC) ||
					encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes192_CBC) ||
					encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes256_CBC)) {
				return CipherFuncs.decryptAES_CBC(symmKey, iv, encValue.getEncValue().getBytes());
			}else{
				throw new SGCryptoException("Not Supported Algorithm OID: "+ encValue.getSymmAlg().getObjectId().getId());
			}
		}else{
			// With no symmetric algorithm, DES in OFB mode with the same fixed literal IV is used.
			return CipherFuncs.decryptDES_OFB(symmKey, "012345678901245".getBytes(), encValue.getEncValue().getBytes());
		}
	}
}
