package com.ellazo.security.certpath;

/**
 * Where CertPathCollector looks: the LDAP directory (address and port; none means the ldap URLs
 * of the certificates themselves) and the folder of the CRL file cache (none: no cache).
 */
public class CollectorParameter {
	private String ldapAddress = null;
	private int ldapPort = 389;
	private String cachePath = null;

	public String getLdapAddress() {
		return ldapAddress;
	}

	public void setLdapAddress(String ldapAddress) {
		this.ldapAddress = ldapAddress;
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
}
