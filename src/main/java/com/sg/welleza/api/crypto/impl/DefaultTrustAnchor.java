/*
 * Builds, once per process, a read-only set of TrustAnchor objects from the certificate files
 * listed in the crypto configuration. getInstance lazily creates the single instance under the
 * class lock. The constructor then parses each listed file with the KICA provider.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DefaultTrustAnchor {
    static DefaultTrustAnchor instance = null;
    public static synchronized DefaultTrustAnchor getInstance() {
        if(instance == null)
            instance = new DefaultTrustAnchor();
        return instance;
    }

    Set trustAnchors = new HashSet();
    DefaultTrustAnchor() {
        // Without a configuration or its validation section, the set stays empty.
        if ((CryptoConfig.getInstance() == null) || (CryptoConfig.getInstance().getCertValidation() == null))
            return;

        List anchors = CryptoConfig.getInstance().getCertValidation().getTrustAnchors();
        for(Iterator it = anchors.iterator(); it.hasNext(); ) {
            FileInputStream inStream = null;
            String filename = (String) it.next();
            try {
                inStream = new FileInputStream(filename);
                // Each anchor is built with null name constraints. A file that cannot be read or
                // parsed is printed and skipped, so the set may hold fewer anchors than there are
                // listed files.
                trustAnchors.add( new TrustAnchor((X509Certificate)CertificateFactory.getInstance("X.509",KICAProvider.PROVIDER_NAME).generateCertificate(inStream),null) );
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NoSuchProviderException e) {
                // A missing provider would affect every file alike, so it aborts construction
                // instead of being skipped.
                throw new IllegalStateException(e.getMessage());
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        // Wrapping the set keeps callers of getTrustAnchors from changing the shared set.
        trustAnchors = Collections.unmodifiableSet(trustAnchors);
    }
    public Set getTrustAnchors() {
       return trustAnchors;
    }
}
