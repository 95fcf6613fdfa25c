package com.ellazo.security.certpath;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import org.bouncycastle.x509.NoSuchStoreException;

/**
 * Collects the issuer certificates of a certificate up to its self-signed root, and the CRLs of
 * the chain, from an LDAP directory through JNDI: the CA entries named by the issuer DNs hold
 * "cACertificate;binary", "certificateRevocationList;binary" and "authorityRevocationList;binary".
 * The directory is the configured one, or else the one of the certificate's own ldap CRL
 * distribution point. With a cache path, downloaded CRLs are kept there as files and used again
 * until their nextUpdate.
 */
public class CertPathCollector {
	private static final String CA_CERT = "cACertificate;binary";
	private static final String CRL = "certificateRevocationList;binary";
	private static final String ARL = "authorityRevocationList;binary";
	private static final int MAX_PATH = 10;

	private final CollectorParameter param;
	private final List chain = new ArrayList();
	private final List crls = new ArrayList();

	/**
	 * Uses the LDAP server and CRL cache of the configuration's CertValidation, if any.
	 */
	public CertPathCollector() {
		param = new CollectorParameter();
		CertValidation cv = CryptoConfig.getInstance() == null ? null : CryptoConfig.getInstance().getCertValidation();
		if (cv != null) {
			param.setLdapAddress(cv.getLdapAddress());
			param.setLdapPort(cv.getLdapPort());
			if (cv.isCacheEnabled()) param.setCachePath(cv.getCachePath());
		}
	}

	public CertPathCollector(CollectorParameter param) throws NoSuchProviderException, NoSuchStoreException {
		this.param = param;
	}

	/** @return the certificates collected, the given certificate first and the root last */
	public List getCertificateChain() {
		return chain;
	}

	/** @return the CRLs collected (X509CRL) */
	public List getCRLs() {
		return crls;
	}

	/**
	 * @param mode 0 collects the CRLs of the chain too, 1 only the certificates
	 * @return the chain, the given certificate first
	 */
	public List downloadCertPath(int mode, X509Certificate cert) throws CertPathBuilderException {
		List certs = new ArrayList();
		certs.add(cert);
		return collect(certs, mode == 0);
	}

	/**
	 * @param certs certificates in issuing order, the end entity first; the rest of the chain
	 *              and the CRLs are collected
	 */
	public List downloadCertPath(List certs) throws CertPathBuilderException {
		return collect(certs, true);
	}

	private List collect(List certs, boolean withCRLs) throws CertPathBuilderException {
		chain.clear();
		crls.clear();
		chain.addAll(certs);
		X509Certificate last = (X509Certificate)chain.get(chain.size() - 1);
		while (!isSelfSigned(last)) {
			if (chain.size() > MAX_PATH) throw new CertPathBuilderException("certificate path too long");
			last = downloadIssuerCert(last);
			chain.add(last);
		}
		if (withCRLs) {
			for (int i = 0; i < chain.size() - 1; i++) {
				crls.add(downloadCRL((X509Certificate)chain.get(i)));
			}
		}
		return chain;
	}

	/**
	 * @return the certificate of the issuer, from the directory entry of the issuer DN
	 */
	public X509Certificate downloadIssuerCert(X509Certificate cert) throws CertPathBuilderException {
		String issuer = cert.getIssuerX500Principal().getName();
		byte[][] values = fetch(ldapUrl(cert), issuer, CA_CERT);
		for (int i = 0; i < values.length; i++) {
			try {
				X509Certificate ca = (X509Certificate)CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(values[i]));
				if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) continue;
				cert.verify(ca.getPublicKey());
				return ca;
			} catch (Exception e) {
				// not the issuer of this certificate: try the next value
			}
		}
		throw new CertPathBuilderException("issuer certificate of '" + cert.getSubjectX500Principal() + "' not found in " + issuer);
	}

	private X509CRL downloadCRL(X509Certificate cert) throws CertPathBuilderException {
		String url = new CRLDistPointUtillities(cert).getLdapLocation();
		String dn = cert.getIssuerX500Principal().getName();
		String attr = cert.getBasicConstraints() >= 0 ? ARL : CRL;
		if (url != null) {
			String[] parts = parse(url);
			dn = parts[1];
			if (parts[2] != null) attr = parts[2];
		}
		File cached = null;
		try {
			if (param.getCachePath() != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				cached = new File(param.getCachePath(), StringUtils.bin2str(md.digest((dn + "?" + attr).getBytes("UTF-8"))) + ".crl");
				if (cached.exists()) {
					X509CRL crl = toCRL(Files.readAllBytes(cached.toPath()));
					if (crl.getNextUpdate() == null || crl.getNextUpdate().after(new Date())) return crl;
				}
			}
			byte[][] values = fetch(url != null ? url : ldapUrl(cert), dn, attr);
			if (values.length == 0) throw new CertPathBuilderException("no CRL in " + dn);
			X509CRL crl = toCRL(values[0]);
			if (cached != null) {
				cached.getParentFile().mkdirs();
				Files.write(cached.toPath(), values[0]);
			}
			return crl;
		} catch (CertPathBuilderException e) {
			throw e;
		} catch (Exception e) {
			throw new CertPathBuilderException("CRL download failure: " + e.getMessage(), e);
		}
	}

	private static X509CRL toCRL(byte[] der) throws Exception {
		return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}

	/** @return the certificate's ldap URL, to find its directory when none is configured */
	private String ldapUrl(X509Certificate cert) throws CertPathBuilderException {
		return new CRLDistPointUtillities(cert).getLdapLocation();
	}

	/** @return host:port, DN and attribute (or null) of "ldap://host:port/dn?attribute" */
	private static String[] parse(String url) throws CertPathBuilderException {
		try {
			String rest = url.substring("ldap://".length());
			int slash = rest.indexOf('/');
			String host = rest.substring(0, slash);
			String path = rest.substring(slash + 1);
			int q = path.indexOf('?');
			String dn = URLDecoder.decode((q < 0 ? path : path.substring(0, q)).replace("+", "%2B"), "UTF-8");
			String attr = q < 0 ? null : path.substring(q + 1).split("\\?")[0];
			return new String[] { host, dn, attr == null || attr.length() == 0 ? null : attr };
		} catch (Exception e) {
			throw new CertPathBuilderException("invalid ldap URL: " + url);
		}
	}

	/**
	 * Reads the values of an attribute of an entry, from the configured directory or else from
	 * the host of the URL.
	 */
	private byte[][] fetch(String url, String dn, String attr) throws CertPathBuilderException {
		String server;
		if (param.getLdapAddress() != null && param.getLdapAddress().length() > 0) {
			server = param.getLdapAddress() + ":" + param.getLdapPort();
		} else if (url != null) {
			server = parse(url)[0];
		} else {
			throw new CertPathBuilderException("no LDAP server for " + dn);
		}
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + server);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				NamingEnumeration all = ctx.getAttributes(new LdapName(dn), new String[] { attr }).getAll();
				if (!all.hasMore()) return new byte[0][];
				Attribute a = (Attribute)all.next();
				byte[][] values = new byte[a.size()][];
				for (int i = 0; i < values.length; i++) values[i] = (byte[])a.get(i);
				return values;
			} finally {
				ctx.close();
			}
		} catch (Exception e) {
			throw new CertPathBuilderException("LDAP failure on " + server + " for " + dn + ": " + e.getMessage(), e);
		}
	}

	private static boolean isSelfSigned(X509Certificate cert) {
		if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
