/*
 * Validates X.509 certificate chains with a PKIX CertPathBuilder from the KICA provider. The
 * constructor reads settings from the CryptoConfig certificate-validation section, and init can
 * then overwrite all of them with a CRLValidateParameter. Each public validate overload converts
 * its input to X509Certificate and asks a CertPathCollector, built from the LDAP and cache fields,
 * to download the chain and CRLs. It then selects the target by the subject of the first or only
 * certificate. Both overloads funnel into validate(X509CertSelector, CertPathCollector), which
 * wraps every builder failure in CertValidatorException and, on success, keeps the built path for
 * getCertPath.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.ExtendedPKIXBuilderParameters;
import org.bouncycastle.x509.ExtendedPKIXParameters;
import org.bouncycastle.x509.X509Store;
import com.sg.welleza.api.crypto.CRLValidateParameter;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * {@link CertPathCollector}와 {@link CertPathBuilder}를 이용하여 유효성 검사를
 * 수행하는 구현 클래스.
 * 
 */
public class NPKICertValidator implements CertValidatorSPI {
	private boolean initialPolicyMappingInhibit = false;
	private boolean initialExplcitPolicy = false;
	private boolean initialAnyPolicyInhibit = false;
	/**
	 * Stays null unless the configuration or init sets it; under PKIXParameters a null or empty
	 * initial policy set means any policy is acceptable.
	 */
	private Set initialPolicySet = null;
	
	private String cachePath = "crl_cache";
	private boolean cacheUse = false;
	/**
	 * When on, the builder also consults the CRL store filled from the collector.
	 */
	private boolean revocationEnabled = true;
	
	private String address = null;
	/**
	 * 389 is the standard LDAP port; it reaches the collector only when address is non-null.
	 */
	private int port = 389;
	
	/**
	 * Null means init supplied no anchors, and getTrustAnchors then falls back to
	 * DefaultTrustAnchor.
	 */
	private HashSet trustAnchor = null;

    /**
     * Set only after a successful build, so it is null before the first success and keeps the
     * previous result after a failure.
     */
    private CertPath path;
    
    public NPKICertValidator() {
        super();
        
        // Without a CryptoConfig instance or validation section, the field initializers above stay
        // in force.
        if(CryptoConfig.getInstance() != null && 
        		CryptoConfig.getInstance().getCertValidation() != null) {
        	CertValidation cvi = CryptoConfig.getInstance().getCertValidation();
        	
        	initialAnyPolicyInhibit = cvi.isAnyPolicyInhibited();
        	initialPolicyMappingInhibit = cvi.isPolicyMappingInhibited();
        	initialExplcitPolicy = cvi.isExplicitPolicyRequired();
        	revocationEnabled = cvi.isRevocationEnabled();
        	
        	initialPolicySet = new HashSet( cvi.getInitialPolicies() );
        	
        	cachePath = cvi.getCachePath();
        	cacheUse = cvi.isCacheEnabled();
        	
        	address = cvi.getLdapAddress();
        	port = cvi.getLdapPort();
        }
    }

    /**
     * 인증서 유효성 검사의 매개변수를 초기화 한다.
     * {@link CRLValidateParameter}을 이용하여 초기화 가능하다.
     * 만약 널값 인 경우에는 환경설정 파일을 이용하여 초기화 된다.
     */
    public void init(ValidateParameter param) throws CertValidatorException {
    	// A null parameter keeps whatever the constructor read from the configuration.
    	if(param == null)
    		return;
    	
    	if(!(param instanceof CRLValidateParameter)) {
    		// Unchecked, so callers see IllegalArgumentException rather than
    		// CertValidatorException.
    		throw new IllegalArgumentException(
    				"Parameter must be instance of CRLValidateParameter!");
    	}
    	
    	CRLValidateParameter cvp = (CRLValidateParameter)param;
    	// Every setting is overwritten, even with null, so a parameter without an address clears
    	// an address taken from the configuration.
    	this.address = cvp.getAddress();
    	this.port = cvp.getPort();
    	this.initialAnyPolicyInhibit = cvp.isInitialAnyPolicyInhibit();
    	this.initialExplcitPolicy = cvp.isInitialExplcitPolicy();
    	this.initialPolicyMappingInhibit = cvp.isInitialPolicyMappingInhibit();
    	this.initialPolicySet = cvp.getInitialPolicySet();
    	this.revocationEnabled = cvp.isRevocationEnabled();
    	this.cacheUse = cvp.getCacheUse();
    	this.cachePath = cvp.getCachePath();
    	
    	// Anchors are replaced only when the parameter lists at least one; a null or empty list
    	// leaves the earlier anchors, or null, in place.
    	if(cvp.getTrustAnchor() != null && cvp.getTrustAnchor().size() > 0) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance(
						"X.509", KICAProvider.PROVIDER_NAME);
				// The set is assigned before parsing, so a failure partway leaves it holding only
				// the anchors converted so far.
				this.trustAnchor = new HashSet();
				Iterator it = cvp.getTrustAnchor().iterator();
				while(it.hasNext()) {
					// Each SGCertificate is re-parsed from its encoding through the KICA X.509
					// factory, and each anchor is built with no name constraints.
					X509Certificate x509 = (X509Certificate)cf.generateCertificate(
							new ByteArrayInputStream(
									((SGCertificate)it.next()).getEncoded()));
					this.trustAnchor.add(new TrustAnchor(x509, null));
				}					
			} catch (CertificateException e) {
				throw new CertValidatorException(e);
			} catch (NoSuchProviderException e) {
				throw new CertValidatorException(e);
			}
    	}
    }
    
    /**
     * {@link CertPathCollector}를 생성한다. 매개변수가 있는 경우에는 매개변수를 이용하는데,
     * 만약 널값인 경우면 환경설정의 값을 이용해 생성한다. 
     * @return
     * @throws NoSuchProviderException
     * @throws NoSuchStoreException
     */
    CertPathCollector getCertPathCollector() 
    	throws NoSuchProviderException, NoSuchStoreException {
        CollectorParameter cp = new CollectorParameter();
        // A port is applied only together with an address, so a port set alone has no effect.
        if(this.address != null) {
        	cp.setLdapAddress(this.address);
        	cp.setLdapPort(this.port);
        }
        // The cache path is passed only when caching is enabled and a path is present.
        if(this.cacheUse && this.cachePath != null) {
        	cp.setCachePath(this.cachePath);
        }
        return new CertPathCollector(cp);
    }
    
    /**
     * 인증서들의 유효성 검사를 수행한다. 초기화 되어있지 않을경우에는 환경설정 파일을 이용해 초기화 된다.
     */
    public void validate(List certs)
            throws CertValidatorException {
    	
    	// Each element must be an SGCertificate, or a ClassCastException escapes unwrapped.
    	List x509s = new ArrayList(certs.size());
    	for(int i=0; i<certs.size(); i++) {
    		x509s.add(((SGCertificate)certs.get(i)).getX509Certificate());
    	}

	    try {
	    	CertPathCollector collector = getCertPathCollector();
	        
	        // 발급 순으로 나열되어 있어야 한다.
	        collector.downloadCertPath(x509s);
	        
	        // The target is matched by the subject name of element 0, so the list must be
	        // non-empty and its first entry is the certificate being validated.
	        X509CertSelector selector = new X509CertSelector();
	        selector.setSubject(
	        		((X509Certificate)x509s.get(0)).getSubjectX500Principal().getEncoded() );

	        this.validate(selector, collector);
	    } 
	    catch (NoSuchProviderException ex) {
	    	throw new CertValidatorException("ProviderError!", ex);
	    }
	    catch (NoSuchStoreException ex) {
	    	throw new CertValidatorException("StoreError!", ex);
	    }
        catch (CertPathBuilderException ex) {
        	// Since the selector overload declares only CertValidatorException, this clause and
        	// the IOException one can only be reached from downloadCertPath.
        	throw new CertValidatorException(
        			"Certificate Or CRL download failure!", ex);
        }
        catch (IOException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
    }

    public void validate(SGCertificate cert) 
    	throws CertValidatorException {
		try {
	        X509Certificate x509Cert = cert.getX509Certificate();
	        CertPathCollector collector = getCertPathCollector();
	        
	        // Same steps as the list overload, with the collector given one certificate to fetch
	        // the chain for.
	        collector.downloadCertPath(0, x509Cert);

	        X509CertSelector selector = new X509CertSelector();
	        selector.setSubject( x509Cert.getSubjectX500Principal().getEncoded() );

	        this.validate(selector, collector);
		} 
		catch (NoSuchProviderException ex) {
			throw new CertValidatorException("ProviderError!", ex);
		}
	    catch (NoSuchStoreException ex) {
	    	throw new CertValidatorException("StoreError!", ex);
	    }
        catch (CertPathBuilderException ex) {
        	throw new CertValidatorException(
        			"Certificate Or CRL download failure!", ex);
        }
        catch (IOException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
        
    }

    Set getTrustAnchors(CertPathCollector collector) {
    	// Anchors from init take priority over the shared DefaultTrustAnchor set.
    	if(this.trustAnchor != null) {
    		return this.trustAnchor;
    	}
    	else if(DefaultTrustAnchor.getInstance().getTrustAnchors().size() > 0) {
    		return DefaultTrustAnchor.getInstance().getTrustAnchors();
    	}
    	// No anchor is configured: the downloaded chain's own root is not trusted, so the empty
    	// set makes the path builder refuse the certificate.
    	return new HashSet();
    }
    
    void validate(X509CertSelector selector, CertPathCollector collector) 
    	throws CertValidatorException {
        try {
	        // An empty anchor set makes the PKIXBuilderParameters constructor throw
	        // InvalidAlgorithmParameterException, reported below as a validation failure.
	        ExtendedPKIXParameters buildParams = 
	        	ExtendedPKIXBuilderParameters.getInstance(
	        			new PKIXBuilderParameters(
	        					getTrustAnchors(collector), selector));
	        
	        // Keeps the builder to the stores added below instead of stores for locations named
	        // inside certificates or CRLs.
	        buildParams.setAdditionalLocationsEnabled(false);
	        
	        buildParams.setAnyPolicyInhibited(initialAnyPolicyInhibit);
	        buildParams.setExplicitPolicyRequired(initialExplcitPolicy);
	        buildParams.setPolicyMappingInhibited(initialPolicyMappingInhibit);
	        buildParams.setInitialPolicies(this.initialPolicySet);
	        
	        // Validity periods are checked against the moment of the call.
	        buildParams.setDate(new Date());
	        buildParams.setRevocationEnabled(revocationEnabled);
	        
	        // Both stores hold only what the collector downloaded, so the builder works from those
	        // certificates and CRLs plus the anchors.
	        buildParams.addStore(
	                X509Store.getInstance("CERTIFICATE/COLLECTION", 
	                        new X509CollectionStoreParameters(
	                        		collector.getCertificateChain()), KICAProvider.PROVIDER_NAME));
	        
	        buildParams.addStore(
	                X509Store.getInstance("CRL/COLLECTION", 
	                        new X509CollectionStoreParameters(
	                        		collector.getCRLs()), KICAProvider.PROVIDER_NAME));
	        
	        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", KICAProvider.PROVIDER_NAME);
	        
	        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) 
	        	builder.build( buildParams );
	        
	        // Under the PKIX contract this path runs from the target toward the anchor and does
	        // not contain the anchor itself.
	        path = result.getCertPath();
        }
        catch (NoSuchProviderException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
        catch (NoSuchAlgorithmException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
        catch (NoSuchStoreException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
        catch (InvalidAlgorithmParameterException ex) {
        	throw new CertValidatorException(
        			"Certificate validation failure.", ex);
        }
        catch (CertPathBuilderException ex) {
        	// Only this failure carries the builder's message in the text; the others share one
        	// fixed message.
        	throw new CertValidatorException(
        			"Certificate validation failure: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Null until a validation has succeeded on this instance.
     */
    public CertPath getCertPath() {
    	return this.path;
    }
}
