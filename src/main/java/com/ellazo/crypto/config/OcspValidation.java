/*
 * Reads OCSP connection and authentication options from an OCSPValidation element once, in the
 * constructor, and then only hands them out through getters. Each field keeps its default (timeout
 * 0, url null, type "", the rest null) when the matching child element is absent.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import org.w3c.dom.Element;

/**
 * OCSP validation options read from an <OCSPValidation> element:
 * <pre>
 * &lt;OCSPValidation&gt;
 *   &lt;Connection url="http://127.0.0.1:8090/ocsp" timeout="10000"/&gt;
 *   &lt;Authentication type="sign" certificateId="server"/&gt;
 *   (or &lt;Authentication type="password" id="user" password="secret"/&gt;)
 * &lt;/OCSPValidation&gt;
 * </pre>
 */
public class OcspValidation {
	private int connectionTimeout = 0;
	private String connectionUrl = null;
	private String authenticationType = "";
	private String signCertificateId = null;
	private String loginId = null;
	private String password = null;

	public OcspValidation(Element current) {
		// The tag name must match exactly, case included; any other element is rejected before any
		// child is read.
		if ( !current.getTagName().equals("OCSPValidation")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not OCSPValidation Element");
		}

		Element element = XmlUtils.getFirstChildElement(current, "Connection");
		if ( element != null ) {
			connectionUrl = GlobalProperties.getInstance().getGlobalValue(element.getAttribute("url"));
			// A missing timeout attribute reads as "", so the timeout stays 0. A non-numeric value
			// such as "10s" makes Integer.parseInt throw NumberFormatException out of the
			// constructor.
			if ( element.getAttribute("timeout").length() > 0 )
				connectionTimeout = Integer.parseInt(element.getAttribute("timeout"));
		}

		element = XmlUtils.getFirstChildElement(current, "Authentication");
		if ( element != null ) {
			// When an Authentication element exists, any absent attribute here becomes "" rather
			// than null, because getAttribute returns the empty string. Unlike the url, these
			// values do not pass through getGlobalValue.
			authenticationType = element.getAttribute("type");
			signCertificateId = element.getAttribute("certificateId");
			loginId = element.getAttribute("id");
			password = element.getAttribute("password");
		}
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	/**
	 * @return "sign", "password", or "" when the requests are not authenticated
	 */
	public String getAuthenticationType() {
		return authenticationType;
	}

	public String getSignCertificateId() {
		return signCertificateId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getPassword() {
		return password;
	}
}
