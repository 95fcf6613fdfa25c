/*
 * Creates SGCertificate objects by first turning PEM text into DER and then choosing an NPKI or
 * GPKI factory from the certificate's ASN.1 content, then delegating to it. getCertificateType
 * reads the subject public key algorithm and, when needed, the issuer name from the to-be-signed
 * part. A key algorithm of id_kcdsa, or an issuer containing OU=GPKI or O=GOVERNMENT OF KOREA
 * (case-insensitive), selects GPKI; everything else selects NPKI.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class CertificateFactoryFacade implements CertificateFactorySPI{
    
    /**
     * Parsing IOExceptions are wrapped in SGCryptoException, but the IllegalArgumentException for
     * an unknown type or a malformed sequence is left unwrapped.
     */
    public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException{
        if(!isDER(encoded)){
            String pemCert = StringUtils.substring(StringUtils.delCRLF(new String(encoded)),"-----BEGIN CERTIFICATE-----","-----END CERTIFICATE-----");
            encoded = Base64.decode(pemCert);
        }
        try{
            CertificateFactorySPI spi = getCertificateFactorySPI(getCertificateType(encoded));
            return spi.engineGenerateCertificate(encoded);
        }catch(IOException e){
            throw new SGCryptoException(e);
        }
    }
    
    /**
     * Input is treated as DER unless its leading bytes exactly match the PEM certificate header.
     */
    private boolean isDER(byte[] certBytes){
        byte[] header = new byte["-----BEGIN CERTIFICATE-----".length()];
        System.arraycopy(certBytes, 0, header, 0, header.length);
        if(!StringUtils.equalsBinData(header, "-----BEGIN CERTIFICATE-----".getBytes())) return true;
        
        return false;
    }
    
    private CertificateFactorySPI getCertificateFactorySPI(String type){
        if(type.equals("NPKI")) return new NPKICertificateFactory();
        if(type.equals("GPKI")) return new GPKICertificateFactory();
        throw new IllegalArgumentException(type + " KeyFactory not available");
    }
    
    private String getType(String issuerDn){
        if(issuerDn.toUpperCase().indexOf("OU=GPKI") != -1 || issuerDn.toUpperCase().indexOf("O=GOVERNMENT OF KOREA") != -1) return "GPKI";
        return "NPKI";
    }
    
    /**
     * Tries the public key algorithm name first and uses the issuer DN only when that name matches
     * neither identifier.
     */
    private String getType(X509Certificate x509Cert){
        String algorithm = x509Cert.getPublicKey().getAlgorithm();
        if (algorithm.equals(GPKICertificate.id_kcdsa.getId())) return "GPKI";
        if (algorithm.equals("1.2.840.113549.1.1.1")) return "NPKI";
        return getType(x509Cert.getIssuerDN().getName());
    }

    /**
     * The outer certificate must be a three-element sequence; element 0 is the to-be-signed part,
     * whose fields are located by fixed positions: 6 for the public key info and 3 for the issuer
     * when the version tag is present.
     */
    String getCertificateType(byte[] encoded) throws IOException{
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
        if (seq.size() != 3) throw new IllegalArgumentException("sequence wrong size for a certificate");
        
        seq = (ASN1Sequence) seq.getObjectAt(0);
        int seqStart = 0;
        
        // without an explicit version tag every field moves one position back
        if ( !( seq.getObjectAt(0) instanceof DERTaggedObject) ) --seqStart;
        
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance( seq.getObjectAt(6 + seqStart) );
        String keyAlgorithm = subjectPublicKeyInfo.getAlgorithmId().getObjectId().getId();
        
        if(keyAlgorithm.equals(GPKICertificate.id_kcdsa.getId())) return "GPKI";
        
        // Reaching here means the key is not id_kcdsa, so the issuer name's string form decides:
        // for example, an issuer containing ou=gpki yields GPKI, and a plain commercial issuer
        // yields NPKI.
        return getType(X509Name.getInstance(seq.getObjectAt(3 + seqStart)).toString(true, X509Name.DefaultSymbols));
    }
    
}
