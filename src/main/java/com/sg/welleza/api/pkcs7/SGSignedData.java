/*
 * Parses a CMS SignedData (PKCS#7) structure, verifies its signers over attached or detached
 * content, and can append further signers. In attached mode (type 0) update only buffers the whole
 * encoding; verify then decodes it, pulls out the encapsulated content, builds digesters and
 * verifiers for the signers, and feeds them that content. In detached mode, setDetachedData or
 * initDetached must decode the signature structure first, so that content streamed through update
 * reaches the digesters and verifiers as it arrives. verify hands digestMap, verifierMap, the
 * certificates and the signer infos to the inherited verifySign. addSigner rebuilds signedData
 * with one more SignerInfo and certificate, and getEncoded and toString wrap the current
 * signedData again.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class SGSignedData extends SignedDataCommon implements DataParser{
	private static Logger log = LoggerFactory.getInstance().getLogger(SGSignedData.class);
	
	// 0: attached, 1: detached
	protected int type = 0;
	
	/**
	 * Set by doDecode and replaced by addSigner; while null, getEncoded throws, and the methods
	 * that read it fail.
	 */
	private SignedData signedData = null;
	/**
	 * Holds the encoded SignedData in attached mode until verify decodes it and empties the
	 * buffer.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private SGMessageDigest[] digesters = null;
	/**
	 * Maps digest algorithm name to digester for signers with authenticated attributes, so signers
	 * sharing an algorithm share one digester.
	 */
	private HashMap digestMap = null;
	/**
	 * Maps each SignerIdentifier to a signature verifier for signers without authenticated
	 * attributes, which are checked over the raw content.
	 */
	private HashMap verifierMap = null;
	private SGSignVerifier[] signVerifiers = null;
	
	
	public void init(int type)
	{
		this.init(type, null);
	}
	
	/**
	 * Only stores the type and the inherited customSignerCerts; it does not clear buffered data or
	 * decoded state.
	 */
	public void init(int type, SGCertificate customSignCerts[])
	{
		this.type = type;
		this.customSignerCerts = customSignCerts;
	}
	
	
	/**
	 * The argument is the encoded signature structure, not the content, and the type must already
	 * be 1; the content is then streamed with update.
	 */
	public void setDetachedData(byte[] data) throws SGPkcs7Exception
	{
		if (this.type != 1)
			throw new IllegalStateException("Not detached type!");
		doDecode(data);
		initDigesters();
	}
	
	public void initDetached(byte[] data) throws SGPkcs7Exception
	{
		this.type = 1;
		doDecode(data);
		initDigesters(); 
	}
	
	/**
	 * Unwraps the ContentInfo through the inherited getContentInfo. An OCTET STRING content yields
	 * its raw octets, and any other content yields its DER encoding. If there is no encapsulated
	 * content, as in detached data, contentData keeps its earlier value.
	 */
	public void doDecode(byte[] data) throws SGPkcs7Exception
	{ 
		ContentInfo cInfo = super.getContentInfo(data);
		
		this.signedData = SignedData.getInstance(cInfo.getContent());
		
		if (this.signedData.getEncapContentInfo().getContent() != null) {
			if (this.signedData.getEncapContentInfo().getContent() instanceof ASN1OctetString) {
				contentData = DEROctetString.getInstance(this.signedData.getEncapContentInfo().getContent()).getOctets();
			} else {
				try {
					contentData = 
						this.signedData.getEncapContentInfo().getContent().getDERObject().getEncoded();					
				} catch (IOException e) {
					throw new SGPkcs7Exception("Failed to parse the content data in the signed data.", e);
				}
			}
		}
	}

	public void initAttached()
	{
		this.type = 0;
	}

	public byte[] update(byte[] b) throws SGPkcs7Exception
	{
		return update(b, 0, b.length);
	}
	
	/**
	 * Attached input is only buffered and yields an empty array. Detached input goes to every
	 * digester and verifier, and a copy of the slice is returned, so update(b, 2, 3) returns b[2],
	 * b[3] and b[4].
	 */
	public byte[] update(byte[] b, int off, int len) throws SGPkcs7Exception
	{
		if (this.type == 0) {
			// attached data is buffered until verify()
			contents.write(b, off, len);
			return new byte[0];
		} else {
			// Before initDigesters has run, detached input is passed through without being hashed.
			if (this.digesters != null) {
				for (int i = 0; i < this.digesters.length; i++)
					this.digesters[i].update(b, off, len);
			}
			
			if (this.signVerifiers != null) {
				try {
					for (int i = 0; i < this.signVerifiers.length; i++) {
						this.signVerifiers[i].update(b, off, len);			
					}
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}
		}
		
		byte[] tmp = new byte[len];
		System.arraycopy(b, off, tmp, 0, len);
		return tmp;
	}
	
	public byte[] doFinal() throws SGPkcs7Exception
	{
		return verify();
	}
	
	public byte[] doFinal(byte[] b) throws SGPkcs7Exception
	{
		return doFinal(b, 0, b.length);
	}
	
	public byte[] doFinal(byte[] b, int off, int len) throws SGPkcs7Exception
	{
		byte[] out = update(b, off, len);
		byte[] content = verify();
		// attached: the content comes from verify(); detached: the last block just taken in
		return (this.type == 0) ? content : out;
	}
	
	/**
	 * In attached mode the buffer is decoded before it is reset, and initDigesters must follow
	 * doDecode because it reads signedData's signer infos. A decode failure leaves the buffer
	 * intact. Attached returns the content and detached returns an empty array.
	 */
	public byte[] verify() throws SGPkcs7Exception
	{
		if (this.type == 0) {
			this.doDecode(contents.toByteArray());
			contents.reset();
			initDigesters();
			
			
			// Attached data must carry content, or there is nothing for the digests to cover.
			if (this.contentData == null)
				throw new IllegalArgumentException("Illegal SignedData: Content is null!!");
			
			
			if (digesters != null) {
				for (int i = 0; i < this.digesters.length; i++)
					this.digesters[i].update(contentData);		
			}
			
			if (this.signVerifiers != null) {
				try {
					for (int i = 0; i < this.signVerifiers.length; i++) {
						this.signVerifiers[i].update(contentData);					
					}
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}
		}
			
			// Runs in both modes, so detached verification depends on all content having passed
			// through update beforehand.
			this.verifySign(null, digestMap, this.verifierMap, this.signedData.getCertificates(), this.signedData.getSignerInfos());
			
			return (this.type == 0) ? this.contentData : new byte[0];
	}
	
	
	/** @return the set with one more element */
	private static ASN1Set add(ASN1Set set, DEREncodable obj) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; set != null && i < set.size(); i++) v.add(set.getObjectAt(i));
		v.add(obj);
		return new DERSet(v);
	}

	/**
	 * Takes the messageDigest value from the first signer that has authenticated attributes. If no
	 * such signer exists, it signs the content directly, using the first listed digest algorithm
	 * when one exists and ignoring digestAlgName. Otherwise it reuses that digest, recomputing it
	 * only when digestAlgName names another algorithm. The signer's certificate is then appended,
	 * and signedData is rebuilt with its CRLs set to null.
	 */
	public void addSigner(SGCertificate signCert, SGPrivateKey signPrivKey, String digestAlgName) throws SGPkcs7Exception
	{
		try{
			ASN1Set crls = null;
			
			ASN1Set digestAlgorithms = this.signedData.getDigestAlgorithms();
			ASN1Set certSet = this.signedData.getCertificates();
			ASN1Set signerInfos = this.signedData.getSignerInfos();
			
			
			Enumeration en = this.signedData.getSignerInfos().getObjects();
			SignerInfo si = null;
			
			byte[] digestData = null;
			
			for (;en.hasMoreElements();) {
				si = SignerInfo.getInstance(en.nextElement());
				if (si.getAuthenticatedAttributes() != null) {
					for (Enumeration atrs = si.getAuthenticatedAttributes().getObjects(); atrs.hasMoreElements();) {
						Attribute atr = Attribute.getInstance(atrs.nextElement());
						if (atr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
							digestData = DEROctetString.getInstance(atr.getAttrValues().getObjectAt(0)).getOctets();
						}
					}
					
					// Only the first signer with authenticated attributes is read; if it has
					// several messageDigest attributes, the last one wins.
					break;
				}
			}
			
			if (digestData == null) {
				if (this.contentData == null)
					throw new IllegalStateException("Detached Message is not support!");
				
				if (digestAlgorithms.size() > 0) {
					// already SignedData exists.
					
					String digestAlg = AlgorithmIdentifier.getInstance(digestAlgorithms.getObjectAt(0)).getObjectId().getId();
					digestAlgName = OID.getAlgName(digestAlg);
				}
				
				// For example, digest "SHA1" and key algorithm "RSA" give "SHA1withRSA".
				SGSigner signer = new SGSigner(digestAlgName + "with" + signCert.getKeyAlgorithm());
				
				signer.init(signPrivKey, signCert);
				signer.update(contentData);
				
				// The signature bytes are passed with a null digest, so the inherited
				// getSignerInfo builds a SignerInfo without the precomputed digest.
				signerInfos = add(signerInfos, getSignerInfo(null, signCert, signPrivKey, digestAlgName, null, signer.sign()));
				
			} else {
				if (digestAlgName != null) {
					if (!digestAlgName.equals(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()))) {
						if (this.contentData == null) {
							throw new IllegalStateException("Detached Message is not support!");
						} else {
							// Different digest algorithm: recompute the digest from the content
							SGMessageDigest md = new SGMessageDigest(digestAlgName);
							md.update(contentData);
							digestData = md.digest();
						}
					}
				} else {
					// use same digest algorithm !!!
					digestAlgName = OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId());
				}
				
				// The digest is passed with null signature bytes, so the inherited getSignerInfo
				// works from the digest instead.
				signerInfos = add(signerInfos, getSignerInfo(null, signCert, signPrivKey, digestAlgName, digestData, null));
			}
			
			
			// The certificate is appended without any check for duplicates, so adding the same
			// signer twice stores its certificate twice.
			certSet = add(certSet, ASN1Object.fromByteArray(signCert.getEncoded()));
			
			this.signedData = new SignedData(digestAlgorithms, this.signedData.getEncapContentInfo(), certSet, crls, signerInfos);
		}		
		catch(Exception ex)
		{
			Object[] args = {"SGSignedData"};
			throw new SGPkcs7Exception("sg.pkcs7.verificationFail",args,ex);
		}
	}
	
	public void addSigner(SGCertificate signCert, SGPrivateKey signPrivKey) throws SGPkcs7Exception
	{
		addSigner(signCert, signPrivKey, null);
	}
	
	
	
	public byte[] getEncoded()
	{
		if (signedData == null) throw new IllegalStateException("is not verified SignedData.");
		return new ContentInfo(CMSObjectIdentifiers.signedData, this.signedData).getDEREncoded();
	}
	
	public String toString()
	{
		return P7Utillities.toPEM(getEncoded());
	}
	
	/**
	 * Clears the buffer, the decoded structure, the digesters and the digest map, so signedData
	 * must be decoded again before verify or getEncoded.
	 */
	public void reset()
	{
		contents.reset();
		signedData = null;
		digesters = null;
		digestMap = null;
	}
	
	/**
	 * For each SignerInfo it builds either a verifier named "<digest>with<key algorithm>", keyed
	 * by SignerIdentifier and initialised with the certificate found through the inherited
	 * findCertificate, or a digester keyed by algorithm name. A later signer with the same
	 * algorithm replaces the earlier map entry. The arrays are snapshots of the map values that
	 * update and verify iterate over.
	 */
	private void initDigesters() throws SGPkcs7Exception
	{
		this.verifierMap = new HashMap();
		digestMap = new HashMap();
		
		
		ASN1Set signerInfosSet = this.signedData.getSignerInfos();
		Enumeration en = signerInfosSet.getObjects();
		
		try {
			for (; en.hasMoreElements();) {
				SignerInfo si = SignerInfo.getInstance(en.nextElement());
				
				if (si.getAuthenticatedAttributes() == null) {
					// no authenticated Attributes: verify the signature over the content directly
					SGCertificate cert = findCertificate(this.signedData.getCertificates(), si);
					
					if (cert == null)
						throw new SGPkcs7Exception("cannot find certificate with (issuer = "
							+ IssuerAndSerialNumber.getInstance(si.getSID().getId()).getName().toString()
							+ ", sn = "
							+ IssuerAndSerialNumber.getInstance(si.getSID().getId()).getSerialNumber().getValue().intValue()
							);
					
					
					SGSignVerifier verifier = new SGSignVerifier(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()) + "with" + cert.getKeyAlgorithm());
					
					try {
						verifier.init(cert);
					} catch (SGException e) {
						throw new SGPkcs7Exception(e);
					}
					
					verifierMap.put(si.getSID(), verifier);
				} else {
					// Authenticated Attributes
					SGMessageDigest digester = new SGMessageDigest(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()));					
					digestMap.put(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()), digester);
				}				
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
		}
		
		this.digesters = new SGMessageDigest[digestMap.size()];
		digestMap.values().toArray(this.digesters);
		
		this.signVerifiers = new SGSignVerifier[verifierMap.size()];
		verifierMap.values().toArray(this.signVerifiers);
	}

	public SignedData getSignedData() {
		return signedData;
	}

	public byte[] getContent() {
		return contentData;
	}
	
	/**
	 * Requires a decoded signedData. The signing time comes from the authenticated signingTime
	 * attribute, and the timestamp token is read only when a signing time was found. Each signer
	 * yields one entry, with a null time when no signing time is present.
	 */
	public List getSignatureInfos() throws SGPkcs7Exception
	{
		ASN1Set signerInfosSet = this.signedData.getSignerInfos();
		Enumeration en = signerInfosSet.getObjects();
		List results = new ArrayList();
		
		while(en.hasMoreElements()) {
			SignerInfo si = SignerInfo.getInstance(en.nextElement());
			
			// A tagged SignerIdentifier is the subjectKeyIdentifier choice; only
			// IssuerAndSerialNumber is accepted.
			if (si.getSID().isTagged())
				throw new SGPkcs7Exception("not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
			
			
			SGCertificate cert;
			try {
				cert = findCertificate(this.signedData.getCertificates(), si);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("Failed to find the certificate to have signed.", e);
			}
			
			SGSignatureInfo info = null;
			
			if (si.getAuthenticatedAttributes() != null) {
				for(Enumeration eatr = si.getAuthenticatedAttributes().getObjects(); eatr.hasMoreElements();){
					AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(eatr.nextElement());
					if (attr.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime))
						info = new SGSignatureInfo(cert, DERUTCTime.getInstance(DERSet.getInstance(attr.getValue()).getObjectAt(0)).getTime());
				}
			}
			
			if (si.getUnauthenticatedAttributes() != null && info != null) {
				for(Enumeration eatr = si.getUnauthenticatedAttributes().getObjects(); eatr.hasMoreElements();){
					AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(eatr.nextElement());
					if (attr.getType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken))
						info.setUnAuthenticatedAttr(DEROctetString.getInstance(DERSet.getInstance(attr.getValue()).getObjectAt(0)).getOctets());
				}
			}
			
			results.add((info == null) ? 
								(new SGSignatureInfo(cert, null)) : 
								(info)
								);
		}
		
		
		return results;
	}
	
	/**
	 * Treats the data as attached, so signer details are returned only after the signatures have
	 * been verified over the embedded content.
	 */
	public static List getSignatureInfos(byte[] data) throws SGPkcs7Exception
	{
		SGSignedData signedData = new SGSignedData();
		
		signedData.initAttached();
		signedData.update(data);
		signedData.verify();
		
		return signedData.getSignatureInfos();
	}
}
