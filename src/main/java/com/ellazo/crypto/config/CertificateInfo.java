/*
 * Parses the Certificates element into one Certificate per child element. Each Certificate records
 * where its signing and key-management key and certificate files, or a keystore, can be found, and
 * how its password is supplied. Certificates are kept both in a map keyed by id and in a list of
 * ids in document order, and the first listed id selects the default. For a duplicate id, the
 * later element replaces the map entry while the id list keeps both entries.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CertificateInfo {
	/**
	 * Maps each id attribute to its Certificate; a later duplicate id overwrites the earlier one.
	 */
	HashMap certMap = new HashMap();
	/**
	 * Holds ids in document order; its first entry decides getDefaultCertificate.
	 */
	ArrayList ordering = new ArrayList();
	
	public CertificateInfo (Element parent) {
		if ( !parent.getTagName().equals("Certificates")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not Crypto Element");
		}
		
		List certs = XmlUtils.getChildElements(parent, "Certificate");
		for (int i = 0; i < certs.size(); i++) {
			Certificate cert = new Certificate((Element)certs.get(i));
			ordering.add(cert.getId());
			certMap.put(cert.getId(), cert);
		}
	}
	
	public Certificate getCertificate (String id) {
		return (Certificate) certMap.get(id);
	}
	
	public Certificate getDefaultCertificate () {
		// With no Certificate children the list is empty, and get(0) throws
		// IndexOutOfBoundsException.
		return (Certificate) certMap.get(ordering.get(0));
	}
	
	/**
	 * Returns the live map rather than a copy.
	 */
	public Map CertificateMap() {
		return certMap;
	}
	
	public List getCertificateIds() {
		return ordering;
	}
	
	public static class Certificate {
		private String id;
		/**
		 * These defaults stand only until the constructor runs: type, dir and keyStoreType are
		 * always overwritten from attributes, and the file names are replaced only by a matching
		 * Resource.
		 */
		private String type = "NPKI";
		private String dir = ".";
		private String signKeyFileName = "signPri.key";
		private String signCertFileName = "signCert.der";
		private String kmKeyFileName = "kmPri.key";
		private String kmCertFileName = "kmCert.der";
		private String keyStoreType = "pkcs8";
		private String keyStoreName = null;
		private Password password;
		
		/**
		 * <Certificate type="NPKI" dir="${crypto.base.dir}" keystore="PKCS8">
		 *
		 * @param current
		 */
		public Certificate(Element current) {
			if ( !current.getTagName().equals("Certificate")) {
				throw new IllegalArgumentException("Illegal Configuration Data, Not Algorithm Element"
												   + " ,TagName="+current.getTagName());
			}
			
			id = current.getAttribute("id");
			type = current.getAttribute("type");
			keyStoreType = current.getAttribute("keystore");
			// The directory passes through global variables; for example, "${crypto.base.dir}"
			// becomes the value defined for that name.
			dir = GlobalProperties.getInstance().getGlobalValue(current.getAttribute("dir"));
			
			List resources = XmlUtils.getChildElements(current, "Resource");
			for (int j = 0; j < resources.size(); j++) {
				Element resource = (Element)resources.get(j);

				// This local variable shadows the field, so the Certificate's own type attribute
				// stays in the field.
				String type = resource.getAttribute("type");
				if(type != null) {
					// Resource types are matched without regard to case, and a Resource with any
					// other type is skipped. When several Resources share a type, the last one
					// wins.
					if(type.equalsIgnoreCase("sign")) {
						signCertFileName = resource.getAttribute("certFile");
						// Key and certificate file names are stored exactly as written, without
						// placeholder substitution.
						signKeyFileName = resource.getAttribute("keyFile");
					}
					else if(type.equalsIgnoreCase("km")) {
						kmCertFileName = resource.getAttribute("certFile");
						kmKeyFileName = resource.getAttribute("keyFile");
					}
					else if(type.equalsIgnoreCase("keystore")) {
						keyStoreName = resource.getAttribute("filename");
					}
				}
			}
			
			// The Password constructor rejects any element that is not tagged Password.
			password = new Password(XmlUtils.getFirstChildElement(current, "Password"));
		}
		
		public String getKeyStoreName() {
			return keyStoreName;
		}

		public String getKeyStoreType() {
			return keyStoreType;
		}

		public String getId() {
			return id;
		}
		public String getType() {
			return type;
		}

		public String getSignKeyFileName() {
			return signKeyFileName;
		}

		public String getSignCertFileName() {
			return signCertFileName;
		}
		public String getDir() {
			return dir;
		}

		public String getKmKeyFileName() {
			return kmKeyFileName;
		}

		public String getKmCertFileName() {
			return kmCertFileName;
		}
		
		public Password getPassword() {
			return password;
		}
	}
	
	public static class Password {
		private String encodeType;
		private String fileName;
		private String textData;
		
		public Password (Element current) {
			if ( !current.getTagName().equals("Password"))
				throw new IllegalArgumentException("Illegal Configuration Data, Not Algorithm Element"
											+ " ,TagName="+current.getTagName());
				
			
			// The encoding and the two possible sources, a file name and inline text, are stored
			// as read; choosing between them is left to callers.
			encodeType = current.getAttribute("encode");
			fileName = XmlUtils.getChildElementValue(current, "FileName");
			textData = XmlUtils.getChildElementValue(current, "TextData");
			
			
		}

		/**
		 * @return Returns the encodeType.
		 */
		public String getEncodeType() {
			return encodeType;
		}

		/**
		 * @return Returns the fileName.
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @return Returns the textData.
		 */
		public String getTextData() {
			return textData;
		}
	}
}
