/*
 * Reads the CertValidation element of the configuration into certificate path validation options:
 * four boolean flags, an optional LDAP address and port, trust anchor file names, initial
 * policies, and a cache flag and path. Each flag keeps its field default unless its attribute is
 * present. Trust anchor file names and the cache path pass through GlobalProperties, so any
 * ${name} placeholders defined before this section is read are replaced. All values are read once
 * in the constructor and are only exposed through getters afterward.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CertValidation {
	/**
	 * Defaults kept when an attribute is absent: revocation checking is on and the three policy
	 * flags are off.
	 */
	private boolean revocationEnabled = true;
	private boolean policyMappingInhibited = false;
	private boolean explicitPolicyRequired = false;
	private boolean anyPolicyInhibited = false;
	
	private boolean cacheEnabled = false;
	private String  cachePath = null;
	
	/**
	 * Both lists hold plain strings: resolved trust anchor file names and the text of each
	 * InitialPolicies element.
	 */
	private ArrayList trustAnchors = new ArrayList();
	private ArrayList initialPolicies = new ArrayList();
	
	private String ldapAddress = null;
	/**
	 * 389 stays in effect only when there is no LDAP child element.
	 */
	private int    ldapPort = 389;
	
	public CertValidation(Element current)
	{
		//비정상 태그인 경우 에러 발생
		if ( !current.getTagName().equals("CertValidation")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not CertValidation Element");
		}
		
		// An attribute that is present but not "true" in any letter case yields false; for
		// example, "yes" gives false rather than the default.
		revocationEnabled = (current.hasAttribute("revocationEnabled")) ? 
				getBoolean(current.getAttribute("revocationEnabled")) : revocationEnabled;
		
		policyMappingInhibited = (current.hasAttribute("policyMappingInhibited")) ? 
				getBoolean(current.getAttribute("policyMappingInhibited")) : policyMappingInhibited;
		
		explicitPolicyRequired = (current.hasAttribute("explicitPolicyRequired")) ? 
				getBoolean(current.getAttribute("explicitPolicyRequired")) : explicitPolicyRequired;
														
		anyPolicyInhibited = (current.hasAttribute("anyPolicyInhibited")) ? 
				getBoolean(current.getAttribute("anyPolicyInhibited")) : anyPolicyInhibited;
														
		//Ldap
		Element element = XmlUtils.getFirstChildElement(current, "LDAP");
		if ( element != null ) {
			ldapAddress = element.getAttribute("address");
			// The port attribute must be numeric; an empty or non-numeric value makes
			// Integer.parseInt throw NumberFormatException out of the constructor.
			ldapPort = Integer.parseInt(element.getAttribute("port"));			
		}
		
		//trustAnchors
		element = XmlUtils.getFirstChildElement(current, "TrustAnchor");
		List list = XmlUtils.getChildElements(element, "X509Certificate");
		for ( int i = 0; i < list.size(); i++ ) {
			// Each file name is resolved through global variables; for example,
			// "${home.dir}/ca.der" with home.dir set to /opt/app becomes "/opt/app/ca.der".
			trustAnchors.add(GlobalProperties.getInstance().getGlobalValue(((Element)list.get(i)).getAttribute("filename")));
		}
		
		//Initial Policies
		list = XmlUtils.getChildElements(current, "InitialPolicies");
		for ( int i = 0; i < list.size(); i++ ) {
			initialPolicies.add(XmlUtils.getNodeValue((Element)list.get(i)));
		}

		//cache
		element = XmlUtils.getFirstChildElement(current, "Cache");
		// The cache flag changes only when a Cache element exists and carries an enable attribute.
		cacheEnabled = (element != null && element.hasAttribute("enable")) ? 
				getBoolean(element.getAttribute("enable")) : cacheEnabled;
		
		element = XmlUtils.getFirstChildElement(element, "Path");
		cachePath = GlobalProperties.getInstance().getGlobalValue(XmlUtils.getNodeValue(element));
	}

	boolean getBoolean(String value) {
		// The comparison ignores case, so "TRUE" and "True" give true and every other string gives
		// false.
		return (value.equalsIgnoreCase("true")) ? true : false; 
	}
	
	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}

	public boolean isPolicyMappingInhibited() {
		return policyMappingInhibited;
	}

	public boolean isExplicitPolicyRequired() {
		return explicitPolicyRequired;
	}

	public boolean isAnyPolicyInhibited() {
		return anyPolicyInhibited;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public String getCachePath() {
		return cachePath;
	}

	/**
	 * Returns the field itself, so changes made by callers are seen by every later reader.
	 */
	public ArrayList getTrustAnchors() {
		return trustAnchors;
	}

	public ArrayList getInitialPolicies() {
		return initialPolicies;
	}

	public String getLdapAddress() {
		return ldapAddress;
	}

	public int getLdapPort() {
		return ldapPort;
	}
}
