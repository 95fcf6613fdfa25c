package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import org.bouncycastle.x509.NoSuchStoreException;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps CertPathCollector to fetch issuer certificates and certificate chains, returning each
 * certificate as an NPKICertificate.
 */
public class SGCertPath {
	private CertPathCollector collector = null;

	/**
	 * Constructs with default parameters taken from the certificate validation configuration.
	 *
	 */
	public SGCertPath() {
		try {
			// Checked collector errors become IllegalStateException carrying only the message
			// text.
			this.collector = new CertPathCollector(getDefaultParameter()) ;
		}
		catch (NoSuchProviderException e) {
			throw new IllegalStateException(e.getMessage()) ;
		}
		catch (NoSuchStoreException e) {
			throw new IllegalStateException(e.getMessage()) ;
		}
	}

	/**
	 * Constructs with user defined LDAP server.
	 * Other argument values are retrieved from the certificate validation configuration
	 *
	 * @param ldapAddress Address of the LDAP server
	 * @param ldapPort Port number of the LDAP server
	 * @exception CertPathBuilderException Exception message type
	 */
	public SGCertPath(String ldapAddress, int ldapPort) throws CertPathBuilderException {
		// Configuration defaults are applied first, then the given LDAP address and port replace
		// them. Any configured cache path is kept.
		CollectorParameter param = getDefaultParameter() ;
		param.setLdapAddress(ldapAddress);
		param.setLdapPort(ldapPort);

		try {
			this.collector = new CertPathCollector(param) ;
		} catch (NoSuchProviderException e) {
			throw new CertPathBuilderException(e) ;
		}
		catch (NoSuchStoreException e) {
			throw new CertPathBuilderException(e) ;
		} 

	}

	/**
	 * With no configuration the parameter keeps CollectorParameter's own defaults. The cache path
	 * is set only when caching is enabled.
	 */
	CollectorParameter getDefaultParameter() {
		CollectorParameter param = new CollectorParameter() ;

		if (CryptoConfig.getInstance()  != null &&
			CryptoConfig.getInstance().getCertValidation() != null) {
			CertValidation cvi = CryptoConfig.getInstance().getCertValidation() ;
			param.setLdapAddress(cvi.getLdapAddress());
			param.setLdapPort(cvi.getLdapPort());

			if(cvi.isCacheEnabled())
			param.setCachePath(cvi.getCachePath());
		}

		return param ;
	}

	/**
	 * Round-trips through the DER encoding so the result is built by the KICA provider's X.509
	 * factory.
	 */
	X509Certificate getKICACertificate(SGCertificate sgCert) throws CertPathBuilderException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sgCert.getX509Certificate().getEncoded()));
		} catch(CertificateException e) {
			throw new CertPathBuilderException(e);
		} catch(NoSuchProviderException e) {
			throw new CertPathBuilderException(e);
		}
	}
	/**
	 * Get issuer of the passed certificate
	 * 
	 * @param cert Certificate used to get the issuer certificate
	 * @return Issuer certificate
	 * @exception CertPathBuilderException Exception message of the Certification Path Builder operation
	 */
	public SGCertificate getIssuerCert(SGCertificate cert) throws CertPathBuilderException {
		try {
			// The issuer is always wrapped as NPKICertificate, whatever type the input certificate
			// has.
			return new NPKICertificate(collector.downloadIssuerCert(cert.getX509Certificate()).getEncoded()) ;
		}
		catch (CertificateEncodingException e) {
			throw new CertPathBuilderException(e);
		} catch (SGCertificateException e) {
			throw new CertPathBuilderException(e);
		}
	}

	/**
	 * Downloads the certificate path of the passed certificate and returns it as a List of
	 * SGCertificate objects, in the order given by the collector.
	 *
	 * @param cert certificate whose path is downloaded
	 * @return SGCertificate List
	 * @exception CertPathBuilderException Exception message of the Certification Path Builder operation
	 */
	public List getCertficateChain(SGCertificate cert) throws CertPathBuilderException {
		try {
			List x509s = collector.downloadCertPath(1, cert.getX509Certificate());
			List chain = new ArrayList() ;

			Iterator it = x509s.iterator() ;
			X509Certificate x509 = null ;
			while(it.hasNext()) {
				x509 = (X509Certificate) it.next() ;
				// One certificate that fails to encode or wrap aborts the whole chain; no partial
				// list is returned.
				chain.add(new NPKICertificate(x509.getEncoded())) ;
			}
			return chain ;
		}
		catch (CertificateEncodingException e) {
			throw new CertPathBuilderException(e);
		} catch (SGCertificateException e) {
			throw new CertPathBuilderException(e) ;
		}
	}

	/**
	 * Builds the LDAP URL for the specified server; attribute download is not performed.
	 *
	 * @param addr LDAP server address.
	 * @param port LDAP server port.
	 * @param dn Object DN.
	 * @param attrs Attribute type.
	 * @return always null.
	 */
	public static List getLdapAttribute(String addr, int port, String dn, String[] attrs) {
		StringBuilder url = new StringBuilder("ldap://");
		url.append(addr).append(":").append(port) ;

		return null ;
	}
}
