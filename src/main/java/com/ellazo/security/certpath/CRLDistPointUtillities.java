/*
 * Pulls the first LDAP URL out of a certificate's CRL distribution points extension. It scans the
 * points in order and, within each, their full names in order.
 */
package com.ellazo.security.certpath;

import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Reads the CRL distribution points of a certificate.
 */
public class CRLDistPointUtillities {
	private final X509Certificate cert;

	public CRLDistPointUtillities(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * @return the first ldap URL among the distribution points, or null when there is none
	 * @throws CertPathBuilderException when the extension cannot be read
	 */
	public String getLdapLocation() throws CertPathBuilderException {
		// getExtensionValue returns the extension value wrapped in an OCTET STRING, which
		// fromExtensionValue unwraps below. A certificate without the extension yields null, not
		// an exception.
		byte[] ext = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (ext == null) return null;
		try {
			DistributionPoint[] dps = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getDistributionPoints();
			for (int i = 0; i < dps.length; i++) {
				DistributionPointName dpn = dps[i].getDistributionPoint();
				// Points with no name, or with a name relative to the CRL issuer, are skipped.
				if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) continue;
				GeneralName[] names = GeneralNames.getInstance(dpn.getName()).getNames();
				for (int j = 0; j < names.length; j++) {
					// Only URI names count; a directoryName, for example, is passed over.
					if (names[j].getTagNo() != GeneralName.uniformResourceIdentifier) continue;
					String url = DERIA5String.getInstance(names[j].getName()).getString();
					if (url.toLowerCase().startsWith("ldap://")) return url;
				}
			}
			return null;
		} catch (Exception e) {
			// Any failure while decoding is rethrown as CertPathBuilderException, keeping the
			// original exception as its cause.
			throw new CertPathBuilderException("invalid CRL distribution points: " + e.getMessage(), e);
		}
	}
}
