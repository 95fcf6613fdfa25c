/*
 * Reads the Crypto element into a provider name, three algorithms and a CRL save path. Each
 * algorithm, for encryption, signature and message digest, comes from the first Algorithm child of
 * its section, with its name taken from an attribute and its OID from the element text. The CRL
 * path passes through global variables, so it must be read after Properties has been loaded.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import org.w3c.dom.Element;

public class CryptoInfo {
	/**
	 * The init method always overwrites this default with the JCEProvider value.
	 */
	private String providerName = "SignGATE_advance";

	private AlgorithmName encryptionAlg;
	private AlgorithmName signatureAlg;
	private AlgorithmName messageDigestAlg;
	private String crlSavePath = null;
	
	public CryptoInfo(Element e) {
		init(e);
	}
	
	private void init(Element parent) {
		if ( !parent.getTagName().equals("Crypto")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not Crypto Element");
		}
		
		//provider
		providerName = XmlUtils.getChildElementValue(parent, "JCEProvider");

		//Encryption
		Element encryption = XmlUtils.getFirstChildElement(parent, "Encryption");
		// AlgorithmName rejects any element that is not tagged Algorithm, so each section needs an
		// Algorithm child.
		encryptionAlg = new AlgorithmName(XmlUtils.getFirstChildElement(encryption, "Algorithm"));
		
		//Signature
		Element signature = XmlUtils.getFirstChildElement(parent, "Signature");
		signatureAlg = new AlgorithmName(XmlUtils.getFirstChildElement(signature, "Algorithm"));

		//MessageDigest
		Element messageDigest = XmlUtils.getFirstChildElement(parent, "MessageDigest");
		messageDigestAlg = new AlgorithmName(XmlUtils.getFirstChildElement(messageDigest, "Algorithm"));
		
		// Placeholders are substituted; for example, "${home.dir}/crl" with home.dir set to
		// /opt/app becomes "/opt/app/crl".
		crlSavePath = GlobalProperties.getInstance().getGlobalValue(XmlUtils.getChildElementValue(parent, "CrlSavePath"));
	}
	
	/**
	 * @return The JCEProvider
	 */
	public String getProviderName() {
		return providerName;
	}

	/**
	 * @return The EncryptionAlg
	 */
	public AlgorithmName getEncryptionAlg() {
		return encryptionAlg;
	}

	/**
	 * @return The SignatureAlg
	 */
	public AlgorithmName getSignatureAlg() {
		return signatureAlg;
	}

	/**
	 * @return The MessageDigestAlg
	 */
	public AlgorithmName getMessageDigestAlg() {
		return messageDigestAlg;
	}
	
	/**
	 * @return Returns the crlSavePath.
	 */
	public String getCrlSavePath() {
		return (crlSavePath);
	}
	
	public static class AlgorithmName {
		private String name;
		private String oid;
		
		/**
		 * Builds an algorithm description directly, without XML.
		 */
		public AlgorithmName(String name, String oid) {
			this.name = name;
			this.oid = oid;
		}
		
		public AlgorithmName (Element current) {
			if ( !current.getTagName().equals("Algorithm"))
				throw new IllegalArgumentException(
						"Illegal Configuration Data, Not Algorithm Element"
						+ " ,TagName="+current.getTagName());
		
			name = current.getAttribute("name");
			// The OID is the element's text content, while the name comes from its attribute.
			oid = XmlUtils.getNodeValue(current);
		}

		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return Returns the oid.
		 */
		public String getOid() {
			return oid;
		}
	}
}
