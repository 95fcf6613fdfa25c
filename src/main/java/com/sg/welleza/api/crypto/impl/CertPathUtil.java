/*
 * Re-parses a certificate's encoded bytes into a standard X509Certificate through the KICA
 * provider.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.security.KICAProvider;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertPathUtil {

    /**
     * Null input gives null. Bad encodings surface as CertificateException, and an unregistered
     * provider as NoSuchProviderException.
     */
    public X509Certificate getX509Certificate(SGCertificate cert) throws CertificateException, NoSuchProviderException  {
        if(cert == null) return null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
        return (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(cert.getEncoded()));
    }
}
