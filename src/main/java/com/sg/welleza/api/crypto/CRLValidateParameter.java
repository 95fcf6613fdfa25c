package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The CRLValidateParameter class describes parameters for CRL certificate validation.
 * <p>
 * 각 필드의 기본값은 {@link com.ellazo.crypto.config.CryptoConfig#getCertValidation()}에서 가져온다.
 * <br>
 * (default values are taken from {@link com.ellazo.crypto.config.CryptoConfig#getCertValidation()})
 * <p>
 * See {@link ValidateParameter}, {@link SGCertValidator}, {@link CertValidatorSPI}
 */
public class CRLValidateParameter extends ValidateParameter {
	/**
	 * specifies where CRLs are collected from.
	 */
	public static final int CRL_FROM_CACHE	= 0;
	/**
	 * Neither constant is read anywhere in this class.
	 */
	public static final int CRL_FROM_LDAP	= 1;

	private boolean initialPolicyMappingInhibit = false ;
	private boolean initialExplcitPolicy = false ;
	private boolean initialAnyPolicyInhibit = false ;
	/**
	 * Stays null unless a configuration is present or setUserInitialPolicySet is called, so
	 * getInitialPolicySet may return null.
	 */
	private Set initialPolicySet = null ;
	private boolean revocationEnabled = true ;

	private String cachePath = "crl_cache";
	private boolean cacheUse = false;

	/**
	 * Only ever grows: setTrustAnchor and addTrustAnchor both add and never replace. Being a
	 * HashSet, equal certificates are kept once.
	 */
	private HashSet trustAnchors = new HashSet() ;

	private boolean isMPKI = false;

	/**
	 * Constructs with the default parameter set.
	 * <p>
	 * If a certificate validation configuration is present, the policy flags, initial policy set,
	 * revocation flag, cache settings and <b>LDAP</b> address and port are taken from it.
	 */
	public CRLValidateParameter() {
		// Starts with no address and port -1. The configuration block below replaces both when a
		// configuration exists.
		super(null, -1);

		// With no configuration every field keeps its initialiser: cache off, path "crl_cache",
		// revocation on, all policy flags false, policy set null.
		if (CryptoConfig.getInstance() != null && CryptoConfig.getInstance().getCertValidation() != null) {
			CertValidation cvi = CryptoConfig.getInstance().getCertValidation() ;

			this.initialAnyPolicyInhibit = cvi.isAnyPolicyInhibited();
			this.initialPolicyMappingInhibit = cvi.isPolicyMappingInhibited();
			this.initialExplcitPolicy = cvi.isExplicitPolicyRequired();
			// Copied into a new set, so later changes to the configuration's collection do not
			// reach this parameter. A null collection here throws NullPointerException.
			this.initialPolicySet = new HashSet(cvi.getInitialPolicies());
			this.revocationEnabled = cvi.isRevocationEnabled();
			this.cachePath = cvi.getCachePath();
			this.cacheUse = cvi.isCacheEnabled();

			this.setAddress(cvi.getLdapAddress());
			this.setPort(cvi.getLdapPort());
		}
	}

	/**
	 * Constructs CRLValidateParameter with a cache directory path and enables the cache.
	 * Other fields are set as in {@link #CRLValidateParameter()}.
	 *
	 * @param			crlPath CRL cache directory
	 */
	public CRLValidateParameter(String crlPath) {
		// this() applies the configuration first, so the given path and cacheUse = true override
		// whatever the configuration held.
		this();
		this.cachePath = crlPath;
		this.cacheUse = true;
	}

	/**
	 * Constructs CRLValidateParameter with the following parameter.
	 *
	 * @param			crlPath CRL cache directory
	 * @param			specifiedIP LDAP server IP Address
	 * @param			specifiedPort LDAP server port
	 */
	public CRLValidateParameter(String crlPath, String specifiedIP, int specifiedPort) {
		// Does not read the configuration. Policy flags, policy set and revocation keep their
		// field initialisers, and the cache stays disabled even though a path is given.
		super(specifiedIP, specifiedPort);
		this.cachePath = crlPath;
	}

	/**
	 * Sets up cache directory.
	 *
	 * @param			cachePath cache 경로 (cache directory)
	 */
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public void setCacheUse(boolean cacheUse) {
		this.cacheUse = cacheUse;
	}

	public void setMPKI(boolean isMpki) {
		this.isMPKI = isMpki;
	}

	/**
	 * Returns 1 for true and 0 for false, not a boolean.
	 */
	public int isMPKI() {
		return (isMPKI?1:0);
	}

	public boolean getCacheUse() {
		return this.cacheUse;
	}

	public String getCachePath() {
		return this.cachePath;
	}

	/**
	 * <i>Policy Mapping</i> 을 금지할 것인지 아닌지를 결정한다.
	 * (Determines whether <i>policy mapping</i> is inhibited in certificate path validation.)
	 * 기본값은 <i>FALSE</i> (default value is <i>FALSE</i>)
	 *
	 * @param			flag policy mapping 금지 여부
	 */
	public void setInitialPolicyMappingInhibit(boolean flag) {
		this.initialPolicyMappingInhibit = flag;
	}

	/**
	 * 해당 flag 가 true 이면 Certificate Path Validation 에서 Explicit Policy 가 요구된다.
	 * (if flag is <i>true</i>, an explicit policy is required in certificate path validation.)
	 * <br>기본값은 <i>FALSE</i> (default value is <i>FALSE</i>)<br>
	 *
	 * @param			flag Explicit policy 요구 여부
	 */
	public void setInitialExplcitPolicy(boolean flag) {
		this.initialExplcitPolicy = flag;
	}

	/**
	 * 해당 flag 는 Certificate Path Validation 에서 anyPolicy 를 금지할 것인지를 결정한다.
	 * (Determines whether anyPolicy is inhibited in certificate path validation.)
	 * <br>기본값은 <i>FALSE</i> (default value is <i>FALSE</i>).<br>
	 *
	 * @param			flag anyPolicy 금지 여부
	 */
	public void setInitialAnyPolicyInhibit(boolean flag) {
		this.initialAnyPolicyInhibit = flag;
	}

	/**
	 * 사용자가 신뢰하는 Policy OID 집합을 설정한다.
	 * (Sets the policy OIDs trusted by the user.)
	 *
	 * @param			policySet 초기 policy set
	 */
	public void setUserInitialPolicySet(Set policySet) {
		// Stored by reference, so later changes the caller makes to the set are seen here.
		this.initialPolicySet = policySet;
	}

	/**
	 * @return			<i>TRUE</i> if policy mapping is inhibited
	 */
	public boolean isInitialPolicyMappingInhibit() {
		return this.initialPolicyMappingInhibit;
	}

	/**
	 * @return			<i>TRUE</i> if an explicit policy is required
	 */
	public boolean isInitialExplcitPolicy() {
		return this.initialExplcitPolicy;
	}

	/**
	 * @return			<i>TRUE</i> if anyPolicy is inhibited
	 */
	public boolean isInitialAnyPolicyInhibit() {
		return this.initialAnyPolicyInhibit;
	}

	/**
	 * 초기 policy set 을 반환한다.
	 * (Returns the initial policy set.)
	 *
	 * @return	User defined policy set, or the set taken from the configuration
	 */
	public Set getInitialPolicySet() {
		return this.initialPolicySet;
	}

	/**
	 * 단말 인증서를 검증하기 위한 신뢰앵커 인증서들을 추가한다.
	 * Adds the certificates of the collection as trust anchors.
	 *
	 * @param			col trust anchor certificates
	 */
	public void setTrustAnchor(Collection col) {
		// Adds to the existing anchors. A null collection throws NullPointerException.
		trustAnchors.addAll(col);
	}

	/**
	 * Certificate Path validation 에서 신뢰앵커 인증서를 추가한다.
	 * 신뢰앵커는 Certificate Path 의 시작지점이 된다.
	 * (Adds a trust anchor certificate; the trust anchor is the starting point of the certificate path.)
	 *
	 * @param			rootCert 신뢰앵커로 사용할 Root Certificate
	 *
	 * @see com.sg.welleza.api.crypto.SGCertValidator#init(ValidateParameter)
	 */
	public void addTrustAnchor(SGCertificate rootCert) {
		trustAnchors.add(rootCert);
	}

	/**
	 * 신뢰앵커 인증서들을 반환한다.
	 * Returns the trust anchor certificates; the returned collection cannot be modified.
	 *
	 * @return			Unmodifiable collection (Type: SGCertificate)
	 */
	public Collection getTrustAnchor() {
		// A read-only view, not a copy, so anchors added later appear in it.
		return Collections.unmodifiableCollection(trustAnchors);
	}

	public boolean isRevocationEnabled() {
		return this.revocationEnabled;
	}

	public void setRevocationEnabled(boolean revocationEnabled) {
		this.revocationEnabled = revocationEnabled ;
	}
}
