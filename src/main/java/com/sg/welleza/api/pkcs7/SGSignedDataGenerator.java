/*
 * Produces a DER-encoded CMS SignedData inside a ContentInfo. Type 0 embeds the content along with
 * a digest, type 1 carries only the digest, type 2 embeds the content along with real signatures,
 * and type 3 carries only the signatures. For types 2 and 3, addSignerCertificate creates one
 * initialised SGSigner per certificate set, and init(2 or 3) rebuilds the signers for any sets
 * added earlier, so signers and init may be called in either order. update streams content into
 * the buffer, the digester or the signers, and getEncoded builds the structure once from
 * everything gathered and caches it.
 */
package com.sg.welleza.api.pkcs7;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class SGSignedDataGenerator extends SignedDataCommon implements DataGenerator{
	// 0: attached digest, 1: detached digest, 2: signed with content, 3: signed without content
	private int type = 0;
	private String digestAlgorithm;
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private List signerCerts = new ArrayList();
	private SGMessageDigest digester = null;
	/**
	 * The entry at index i belongs to the set at index i of signerCerts, and doEncode relies on
	 * that pairing.
	 */
	private List signers = null;
	
	private byte[] encodedBytes = null;
	private byte[] timeStampTokenBytes = null;
	private byte[] orgbytes = null;
	
	/**
	 * Keeps the signer sets, signers and digester, and resets the type to 0, so init must be
	 * called again before another run.
	 */
	public void reset()
	{
		type = 0;
		contents.reset();
		encodedBytes = null;
	}
	
	public SGSignedDataGenerator() {
		this("SHA1");
	}
	
	public SGSignedDataGenerator(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
	
	public void addSignerCertificate(SGCertificateSet certs) throws SGCryptoException
	{
		signerCerts.add(certs);
		
		if (this.type == 2 || this.type == 3) {
			if (signers == null) {
				signers = new ArrayList();
			}
			
			SGSigner signer = null;
			signer = new SGSigner(digestAlgorithm + "with" + certs.getSignCertificate().getKeyAlgorithm());
			
			signer.init(certs.getSignPrivateKey(), certs.getSignCertificate());
			
			signers.add(signer);
		}
	}
	
	
	public void addSignerCertificate(SGCertificate signCert, SGPrivateKey privKey) throws SGCryptoException
	{
		if (signCert == null || privKey == null)
			throw new SGCryptoException("Certificate is NULL");
		
		SGCertificateSet certs = new SGCertificateSet();
		certs.setSignCertificate(signCert);
		certs.setSignPrivateKey(privKey);
		addSignerCertificate(certs);
	}
	
	/**
	 * Wraps a bare public key as a "RAW" certificate; doEncode leaves such certificates out of the
	 * certificates set.
	 */
	public void addSignerCertificate(PublicKey pubKey, SGPrivateKey privKey) throws SGCryptoException
	{
		if (pubKey == null || privKey == null)
			throw new SGCryptoException("Certificate is NULL");
		
		SGCertificateFactory factory = null;
		SGCertificate sgCert = null;
		
		factory = SGCertificateFactory.getInstance("RAW");
		
		sgCert = factory.generateCertificate(pubKey.getEncoded());
		addSignerCertificate(sgCert, privKey);
	}
	
	
	public void init(int type) throws SGPkcs7Exception
	{
		this.type = type;
		
		
		if (type == 0 || type == 1){
			try {
				digester = new SGMessageDigest(digestAlgorithm);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
		}
		// signerCerts is emptied before the loop so that re-adding each set does not duplicate it,
		// which keeps signers aligned with signerCerts.
		if (type == 2 || type == 3) {
			// A new SGSigner for each signer certificate added so far.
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
	
	public void init() throws SGPkcs7Exception
	{
		init(0);
	}
	
	public byte[] update(byte[] b) throws SGPkcs7Exception
	{
		orgbytes = b;
		return update(b, 0, b.length);
	}
	
	public byte[] update(byte[] b, int off, int len) throws SGPkcs7Exception
	{
		// Only the types that embed content keep a copy of it.
		if (type == 0 || type == 2)
			contents.write(b, off, len);
		
		
		if (type == 2 || type == 3)
		{
			try {
				for (int i = 0; i < signers.size(); i++)
					((SGSigner)signers.get(i)).update(b,off,len);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			}
		} else {
			System.out.println("++++++++++++++++++++++++");
			digester.update(copyBytes(b, off, len));
		}
		
		byte[] t = new byte[len];
		System.arraycopy(b, off, t, 0, len);
		return t;
	}
	
	/**
	 * Only signals the end of input; the structure is produced by getEncoded.
	 */
	public byte[] doFinal() throws SGPkcs7Exception
	{
		return new byte[0];
	}
	
	public byte[] doFinal(byte[] b) throws SGPkcs7Exception
	{
		return update(b);
	}
	
	public byte[] doFinal(byte[] b, int off, int len) throws SGPkcs7Exception
	{
		return update(b, off, len);
	}
	
	
	
	/**
	 * After the first call the bytes are cached, so later update calls do not change the output
	 * until reset.
	 */
	public byte[] getEncoded() throws SGPkcs7Exception
	{
		if (encodedBytes == null) encodedBytes = doEncode();
		return encodedBytes;
	}

	byte[] doEncode() throws SGPkcs7Exception
	{
		// The digest is taken once here and shared by every signer.
		byte[] digest = (digester == null) ? null : digester.digest();
		
		byte[] contentBytes = contents.toByteArray();
		
		try {
			ASN1EncodableVector certs = new ASN1EncodableVector();
			ASN1EncodableVector signerInfos = new ASN1EncodableVector();
			
			
			for (int i = 0; i < signerCerts.size(); i++) {
				SGCertificateSet cs = (SGCertificateSet)signerCerts.get(i);
				if(!cs.getSignCertificate().getType().equalsIgnoreCase("RAW")) {
					certs.add(ASN1Object.fromByteArray(cs.getSignCertificate().getEncoded()));
				}
				
				try {
					// Types 0 and 1 pass null signature bytes, so the inherited getSignerInfo
					// works from the shared digest instead.
					byte[] signedBytes = (
							type != 2 && 
							type != 3
						) ? null : ((SGSigner)signers.get(i)).sign();
					
					if (this.timeStampTokenBytes != null) {
						signerInfos.add(
								getSignerInfo(
											null, 
											cs.getSignCertificate(), 
											cs.getSignPrivateKey(), 
											digestAlgorithm, 
											digest,
											signedBytes,
											this.timeStampTokenBytes
											)
									);
					} else {

						signerInfos.add(
								getSignerInfo(
									null, 
									cs.getSignCertificate(), 
									cs.getSignPrivateKey(), 
									digestAlgorithm, 
									digest, 
									signedBytes
									)
								);
					}
					
					
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}
			
			
			DERSet _digestAlgorithms = new DERSet();
			
			// Only the generator's own digest algorithm is listed, with NULL parameters.
			AlgorithmIdentifier algID = new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm)), new DERNull());
	        _digestAlgorithms = new DERSet(algID);
			
			ContentInfo contentInfo = null;
			
			
			
			// Types 1 and 3 leave out the encapsulated content, giving a detached signature.
			if (type == 0 || type == 2) {
				contentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(contentBytes));
			} else {
				contentInfo = new ContentInfo(CMSObjectIdentifiers.data, null);
			}
			
			SignedData sd = new SignedData(_digestAlgorithms, contentInfo, new DERSet(certs), null, new DERSet(signerInfos));
			
			return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getDEREncoded();
		} catch (IOException ex) {
			throw new SGPkcs7Exception(ex.getMessage());
		}
	}

	public String getEncodedString() throws SGPkcs7Exception
	{
		return P7Utillities.toPEM(this.getEncoded());
	}
	
	
	public void setTimeStampToken(byte[] tst)
	{
		this.timeStampTokenBytes = tst;
	}
}
