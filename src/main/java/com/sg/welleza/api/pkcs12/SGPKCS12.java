package com.sg.welleza.api.pkcs12;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Attribute;
import com.ellazo.security.certpath.CertPathCollector;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.util.PEMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.List;

import signgate.core.provider.rsa.RSAPrivateCrtKey;

/**
 * PKCS12 PrivateKey & Certificate Parser
 */
public class SGPKCS12 {

	public static final int SIGN_CERT = 0;
	public static final int KM_CERT = 1;

	KeyFactory keyFactory = null;

	private KeyStore store = null;

	/**
	 * Password of the last load or store; getAlias probes entries with it, not with the password
	 * given to getKey.
	 */
	private char[] password = null;

	/**
	 *  SGPKCS12 constructor
	 *
	 * @throws SGCryptoException
	 */
	public SGPKCS12() throws SGCryptoException {
		try {
			store = KeyStore.getInstance("PKCS12-3DES-40RC2", "KICA");
			// Loading from null creates an empty store; a KeyStore must be loaded before entries
			// can be read or set.
			store.load(null, null);

			// setCertificate rebuilds keys through this factory so they come from the KICA
			// provider and accept bag attributes.
			keyFactory = KeyFactory.getInstance("RSA", "KICA");
		} catch (NoSuchAlgorithmException e) {
			throw new SGCryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new SGCryptoException(e);
		} catch (KeyStoreException e) {
			throw new SGCryptoException(e);
		} catch (CertificateException e) {
			throw new SGCryptoException(e);
		} catch (IOException e) {
			throw new SGCryptoException(e);
		}
	}

	/**
	 *  SGPKCS12 constructor
	 *  PKCS12 파일을 읽어서 KeyStore에 저장함
	 *
	 * @param filename 파일명
	 * @param password Password
	 * @throws SGCryptoException
	 * @throws IOException
	 */
	public SGPKCS12(String filename, String password) throws SGCryptoException, IOException {
		// The empty store from this() is replaced by the file's contents.
		this();
		load(filename, password);
	}

	/**
	 * Unlike getEncoded, this leaves the recorded password unchanged. If the store cannot be
	 * written, an IOException is thrown.
	 */
	public byte[] encode(String password) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			store.store(out, password.toCharArray());
		} catch (KeyStoreException e) {
			throw new IOException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		} catch (CertificateException e) {
			throw new IOException(e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 *  Load method
	 *
	 * @param filename
	 * @param password
	 * @throws IOException
	 */
	public void load(String filename, String password) throws IOException {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filename);
			load(fin, password);
		} finally {
			// Close errors are ignored, so an exception from load is the one seen.
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *  Load method
	 *
	 * @param encoded encoded
	 * @param password password
	 * @throws IOException
	 */
	public void load(byte[] encoded, String password) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(encoded);
		load(in, password);
	}

	/**
	 *  Store method
	 *
	 * @param filename
	 * @param password
	 * @throws IOException
	 */
	public void store(String filename, String password) throws IOException {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(filename);
			store(fout, password);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *  PKCS12 Binary data를 가져오기.
	 *
	 * @param password PKCS12 Password
	 * @return PKCS12 Binary Data
	 * @throws IOException
	 */
	public byte[] getEncoded(String password) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store(out, password);
		return out.toByteArray();
	}

	/**
	 *  PKCS12 Binary + PEM Base64 데이터 가져오기
	 *
	 * @param password
	 * @throws IOException
	 */
	public String toString(String password) throws IOException {
		return PEMUtil.toPEM(getEncoded(password), "-----BEGIN PKCS12-----", "-----END PKCS12-----");
	}

	/**
	 *  load method
	 *
	 * @param in
	 * @param password
	 * @throws IOException
	 */
	public void load(InputStream in, String password) throws IOException {
		// Recorded before loading, so it is kept even if the load fails.
		this.password = password.toCharArray();

		try {
			store.load(in, password.toCharArray());
		} catch (CertificateException e) {
			throw new IOException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 *  store method
	 *
	 * @param out
	 * @param password
	 * @throws IOException
	 */
	public void store(OutputStream out, String password) throws IOException {
		// Also becomes the password getAlias uses for later lookups.
		this.password = password.toCharArray();
		try {
			store.store(out, password.toCharArray());
		} catch (KeyStoreException e) {
			throw new IOException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		} catch (CertificateException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 *  private key 추출.
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @param password 해당 private key에 대한 password
	 * @return PrivateKey
	 * @throws SGCryptoException
	 */
	public SGPrivateKey getPrivateKey(int type, String password) throws SGCryptoException {
		byte[] b = getPrivateKeyBytes(type, password);

		// Null when no entry matches the type or its key cannot be recovered.
		return (b == null) ? null : new NPKIPrivateKey(b ,type, password);
	}

	/**
	 *  Get PrivateKey Bytes
	 *
	 * @param type type
	 * @param password PBE Password
	 * @return PrivateKey
	 * @throws SGCryptoException
	 */
	public byte[] getPrivateKeyBytes(int type, String password) throws SGCryptoException {
		PrivateKey priv = getKey(type, password);

		if (priv == null) {
			return null;
		} else {
			// The key is re-encrypted under the same password it was opened with.
			return toEncryptedPrivateKey(priv, password);
		}
	}

	/**
	 *  PKCS12에서 하나의 PrivateKey를 추출함
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @param password 해당하는 type의 PKCS12 Password
	 * @return PrivateKey
	 */
	public PrivateKey getKey(int type, String password) {
		String alias = getAlias(type);

		if (alias == null) {
			return null;
		}
		try {
			// A wrong password or missing key yields null, not an exception.
			return (PrivateKey) store.getKey(alias, password.toCharArray());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 *  alias 가져오기.
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @return Store의 Alias
	 */
	public String getAlias(int type) {
		// Returns the first entry, in store order, whose certificate has key usage bit 0
		// (digitalSignature) for type 0 or bit 2 (keyEncipherment) for type 1; any other type
		// gives null. Each certificate must carry a key usage extension.
		try {
			Enumeration e = store.aliases();
			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				X509Certificate cert = (X509Certificate) store.getCertificate(alias);
				boolean[] keyUsage = cert.getKeyUsage();
				if (type == SIGN_CERT && keyUsage[0]) {
					// A certificate-only entry yields the alias of the first entry holding the
					// same certificate, which may be a key entry.
					if (!store.isKeyEntry(alias)) {
						return store.getCertificateAlias(cert);
					} else {
						return alias;
					}
				} else if (type == KM_CERT && keyUsage[2]) {
					if (!store.isKeyEntry(alias)) {
						return store.getCertificateAlias(cert);
					} else {
						return alias;
					}
				}
			}
			return null;
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e.getMessage());
		}

	}

	/**
	 *  인증서를 가져옴.
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @return Certificate
	 * @throws SGPKCS12Exception
	 * @throws SGCertificateException
	 */
	public SGCertificate getCertificate(int type) throws SGPKCS12Exception, SGCertificateException {

		byte[] b = getCertificateBytes(type);
		return (b == null) ? null : new NPKICertificate(b);

	}

	/**
	 * getCertificateBytes method
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @return bytes of Certificate
	 * @throws SGPKCS12Exception
	 * @throws SGCertificateException
	 */
	public byte[] getCertificateBytes(int type) throws SGPKCS12Exception, SGCertificateException {

		String alias = getAlias(type);
		if (alias == null) {
			return null;
		}
		try {
			Certificate cert = store.getCertificate(alias);
			if (cert == null) {
				return null;
			} else {
				return store.getCertificate(alias).getEncoded();
			}
		} catch (CertificateEncodingException e) {
			throw new SGPKCS12Exception(e);
		} catch (KeyStoreException e) {
			throw new SGPKCS12Exception(e);
		}
	}

	/**
	 *  get CertificateChain method
	 *
	 * @param type
	 * @throws SGCertificateException
	 */
	public SGCertificate[] getCertificateChain(int type) throws SGCertificateException {

		String alias = getAlias(type);
		if (alias == null) {
			return null;
		}
		Certificate[] certs;
		try {
			// KeyStore returns the chain with the end-entity certificate first.
			certs = store.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new SGCertificateException(e);
		}
		if (certs == null) {
			return null;
		}

		try {
			SGCertificate[] chain = new SGCertificate[certs.length];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = new NPKICertificate(certs[i].getEncoded());
			}
			return chain;
		} catch (CertificateEncodingException e) {
			throw new SGCertificateException(e);
		}

	}

	/**
	 *  인증서 체인의 CA Cert List를 가져옴.
	 *
	 * @return byte array of CA Certificate List
	 * @throws SGCertificateException
	 */
	public byte[] getCaPubs() throws SGCertificateException {

		// CA certificates always come from the signing entry's chain, whatever KM entry exists.
		String alias = getAlias(SIGN_CERT);
		if (alias == null) {
			return null;
		}
		Certificate[] certs;
		try {
			certs = store.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new SGCertificateException(e);
		}
		if (certs == null) {
			return null;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			// Walks from the last element down to index 1, skipping the end-entity certificate at
			// 0. Example: chain [user, subCA, root] gives SEQUENCE {root, subCA}; a chain of one
			// gives an empty SEQUENCE.
			for (int i = certs.length - 1; i > 0; --i) {
				v.add(ASN1Object.fromByteArray(certs[i].getEncoded()));
			}
		} catch (CertificateEncodingException e) {

			throw new SGCertificateException("CertificateEncodingException", e);
		} catch (IOException e) {
			throw new SGCertificateException("IOException", e);
		}
		return new DERSequence(v).getDEREncoded();
	}

	/**
	 *  인증서, 개인키 설정.
	 *
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @param certChain cert chain
	 * @param priv private key
	 * @throws SGPKCS12Exception
	 * @throws SGCryptoException
	 */
	public void setCertificate(int type, SGCertificate[] certChain, SGPrivateKey priv) throws SGPKCS12Exception,
			SGCryptoException {

		// KM entries use alias "01000000" and signing entries "02000000"; setKeyEntry replaces any
		// entry under the same alias. Other types throw before anything is stored.
		String alias = "01000000";

		if (type == KM_CERT) {
			alias = "01000000";
		} else if (type == SIGN_CERT) {
			alias = "02000000";
		} else {
			throw new IllegalArgumentException("Illegal Certificate Type: type(" + type + ")");
		}
		// The chain is stored in the given order; the end-entity certificate matching the key must
		// come first.
		Certificate[] chain = new Certificate[certChain.length];
		for (int i = 0; i < certChain.length; ++i) {
			chain[i] = ((SGCertificate) certChain[i]).getX509Certificate();
		}

		try {
			PrivateKey key;
			try {
				// priv must be an NPKIPrivateKey; its PKCS#8 encoding is re-parsed so the key
				// object accepts bag attributes.
				key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
						((NPKIPrivateKey) priv).getPrivateKey().getEncoded()));
				// The random value travels as an id_randomNum bag attribute, which
				// toEncryptedPrivateKey reads back when the key is extracted.
				if ((priv.getRandom() != null))
					((PKCS12BagAttributeCarrier) key).setBagAttribute(KISAObjectIdentifiers.id_randomNum,
							new DERBitString(priv.getRandom()));
			} catch (InvalidKeySpecException e) {
				throw new SGPKCS12Exception(e);
			}
			// The entry is protected by the key's own password, which may differ from the store
			// password.
			store.setKeyEntry(alias, key, priv.getPassword().toCharArray(), chain);
		} catch (KeyStoreException e) {
			throw new SGPKCS12Exception(e);
		}
	}

	/**
	 *  인증서, 개인키 설정.
	 * 
	 * @param type SIGN_CERT(0) / KM_CERT(1)
	 * @param cert end entity certificate
	 * @param priv priv
	 * @throws SGPKCS12Exception
	 * @throws SGCryptoException
	 */
	public void setCertificate(int type, SGCertificate cert, SGPrivateKey priv) throws SGPKCS12Exception,
			SGCryptoException {

		String alias = "01000000";

		if (type == KM_CERT) {
			alias = "01000000";
		} else if (type == SIGN_CERT) {
			alias = "02000000";
		} else {
			throw new IllegalArgumentException("Illegal Certificate Type: type(" + type + ")");
		}

		try {
			NPKICertificate targetCert = (NPKICertificate) cert;
			// Here the chain is obtained by CertPathCollector from the certificate alone; a
			// CertPathBuilderException becomes SGPKCS12Exception.
			List certs = new CertPathCollector().downloadCertPath(1, targetCert.getX509Certificate());
			Certificate[] chain = new Certificate[certs.size()];
			certs.toArray(chain);

			PrivateKey key;
			try {
				key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
						((NPKIPrivateKey) priv).getPrivateKey().getEncoded()));
				if ((priv.getRandom() != null))
					((PKCS12BagAttributeCarrier) key).setBagAttribute(KISAObjectIdentifiers.id_randomNum,
							new DERBitString(priv.getRandom()));
			} catch (InvalidKeySpecException e) {
				throw new SGPKCS12Exception(e);
			}
			store.setKeyEntry(alias, key, priv.getPassword().toCharArray(), chain);

		} catch (CertPathBuilderException e) {
			throw new SGPKCS12Exception(e);
		} catch (KeyStoreException e) {
			throw new SGPKCS12Exception(e);
		}
	}

	/**
	 *  Private Key를 Encrypted PrivateKey로 변환
	 *
	 * @param prikey private key
	 * @param password password
	 * @return Encrypted PrivateKey
	 * @throws SGCryptoException
	 */
	private byte[] toEncryptedPrivateKey(PrivateKey prikey, String password) throws SGCryptoException {
		// Reads the id_randomNum bag attribute that setCertificate stored, else the first one of
		// the key's PKCS#8 attributes; with it the key is regenerated using that random value,
		// without it from the password only. The key must parse as an RSA CRT key; any parse
		// failure becomes SGCryptoException.
		RSAPrivateCrtKey crtkey = null;
		byte[] random = null;
		try {
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(prikey.getEncoded()));
			if (prikey instanceof PKCS12BagAttributeCarrier
					&& ((PKCS12BagAttributeCarrier) prikey).getBagAttribute(KISAObjectIdentifiers.id_randomNum) != null) {
				random = DERBitString.getInstance(((PKCS12BagAttributeCarrier) prikey).getBagAttribute(KISAObjectIdentifiers.id_randomNum)).getBytes();
			} else if (pki.getAttributes() != null) {
				Enumeration en = pki.getAttributes().getObjects();
				while (en.hasMoreElements()) {
					Attribute a = Attribute.getInstance(en.nextElement());
					if ((a.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) && (a.getAttrValues() != null)
							&& (a.getAttrValues().getObjectAt(0) != null)) {
						random = DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getBytes();
						break;
					}
				}
			}
			crtkey = new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded());
		} catch (Exception ex) {
			throw new SGCryptoException(ex);
		}

		SGPrivateKeyGenerator keyGen = new SGPrivateKeyGenerator(crtkey);

		return (random != null) ? keyGen.generate(password, random).getEncoded() : keyGen.generate(password)
				.getEncoded();
	}

}
