/*
 * Represents a GPKI certificate parsed twice from the same DER bytes: once with the GPKI library
 * class and once as a standard X509Certificate through the KICA provider's CertificateFactory. PEM
 * input is first reduced to its Base64 body and decoded. Name, serial, date, key usage, public
 * key, policy and user-identity checks go through the GPKI object. Version, signature algorithm
 * and the lazily built extension view use the standard object. getEncoded and toString both work
 * from the cached DER bytes. Library failures in plain getters become IllegalStateException, while
 * the validation and key-spec methods throw SGCertificateException.
 */
package com.sg.welleza.api.key.impl;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.security.KICAProvider;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.stream.PEMOutputStream;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;
import com.sg.welleza.common.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.StringTokenizer;

public class GPKICertificate implements SGCertificate{
    /**
     * Algorithm OID compared against the subject public key algorithm here and in
     * CertificateFactoryFacade to recognise GPKI keys.
     */
    public static final DERObjectIdentifier id_kcdsa = new DERObjectIdentifier("1.2.410.200004.1.21");
    
    protected X509Certificate gpkiCert = null;
    private java.security.cert.X509Certificate x509Cert = null;
    
    /**
     * DER form of the certificate; both parsed objects and the PEM output are derived from these
     * bytes.
     */
    private byte[] encodedBytes = null;
    
    private SGCertificateExtension sgCertExtension = null;

    protected boolean mpki = false;
    
    public GPKICertificate(byte[] certBytes) throws SGCertificateException{
        doDecode(certBytes);
    }

    /**
     * Both parsers must succeed; a failure in either one aborts construction, with each exception
     * type mapped to its own SGCertificateException form.
     */
    private void doDecode(byte[] certBytes) throws SGCertificateException{
      if(isDER(certBytes)){
         encodedBytes = certBytes;
      } else {
         String pemCert = StringUtils.substring(StringUtils.delCRLF(new String(certBytes)),"-----BEGIN CERTIFICATE-----","-----END CERTIFICATE-----");
         encodedBytes = Base64.decode(pemCert);
      }
        
      try{
         gpkiCert = new X509Certificate(encodedBytes);
         CertificateFactory cf = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
         x509Cert = (java.security.cert.X509Certificate)cf.generateCertificate(new ByteArrayInputStream(encodedBytes));
      } catch(GpkiApiException e){
         throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
      } catch(CertificateException e){
         throw new SGCertificateException(e);
      } catch(NoSuchProviderException e){
         throw new SGCertificateException(e);
      }
    }
    
    /**
     * Anything that does not begin with the exact PEM certificate header is treated as DER.
     */
    private boolean isDER(byte[] certBytes){
        byte[] header = new byte["-----BEGIN CERTIFICATE-----".length()];
        System.arraycopy(certBytes, 0, header, 0, header.length);
        if(!StringUtils.equalsBinData(header, "-----BEGIN CERTIFICATE-----".getBytes())) return true;
        
        return false;
    }

    public String getType(){
        return "GPKI";
    }
    
    public int getVersion(){
        return x509Cert.getVersion();
    }
    
    public String getSubjectDN(){ 
        try{
            return gpkiCert.getSubjectDN();
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String getIssuerDN(){
        try{
            return gpkiCert.getIssuerDN();
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    public String getSerialNumber(){
        try{
            return gpkiCert.getSerialNumber().toString();
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The GPKI notBefore date is formatted through TimeUtil.getTime, so the string format comes
     * from that utility and not from this class.
     */
    public String getStartDate(){
        try{
            return TimeUtil.getTime(gpkiCert.getNotBefore());
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    public String getEndDate(){
        try{
            return TimeUtil.getTime(gpkiCert.getNotAfter());
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    /**
     * Parses the library's comma-separated key usage names into the nine standard KeyUsage bit
     * positions. For example, "digitalSignature, keyEncipherment" gives true at indexes 0 and 2.
     * Unrecognised names are ignored, and tokens are trimmed so spaces after commas do not matter.
     */
    public boolean[] getKeyUsage(){
        String keyUsage ;
        
        try{
            keyUsage = gpkiCert.getKeyUsage();
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
        
        boolean[] result = new boolean[9];
        StringTokenizer st = new StringTokenizer( keyUsage,"," );
        
        while ( st.hasMoreTokens() ){
            String token = st.nextToken().trim();
            
            if ( token.equals( "digitalSignature" ) )
                result[0] = true;
            else if ( token.equals( "nonRepudiation" ) )
                result[1] = true;
            else if ( token.equals( "keyEncipherment" ) )
                result[2] = true;
            else if ( token.equals( "dataEncipherment" ) )
                result[3] = true;
            else if ( token.equals( "keyAgreement" ) )
                result[4] = true;
            else if ( token.equals( "keyCertSign" ) )
                result[5] = true;
            else if ( token.equals( "cRLSign" ) )
                result[6] = true;
            else if ( token.equals( "encipherOnly" ) )
                result[7] = true;
            else if ( token.equals( "decipherOnly" ) )
                result[8] = true;
        } 
        
        return result;
    }
    
    public byte[] getEncoded(){
        return encodedBytes;
    }

    public String getSigAlgName(){
        return x509Cert.getSigAlgName();
    }
    
    public java.security.cert.X509Certificate getX509Certificate(){
        return x509Cert;
    }

    /**
     * The extension wrapper is created on first use and reused afterwards; it is built from the
     * standard X509Certificate, not the GPKI object.
     */
    public SGCertificateExtension getExtension(){
        
        if(this.sgCertExtension == null){
            this.sgCertExtension = new GPKICertificateExtension(this.x509Cert);
        }
        
        return sgCertExtension;
    }

    public String toString(){
        return getPEMString(this.encodedBytes);
    }

    public String getKeyAlgorithm(){
        return getPublicKey().getKeyAlg();
    }

    /**
     * Uses the GPKI dates and strict before/after comparisons, so a current time exactly equal to
     * either bound still counts as valid.
     */
    public boolean checkValidity(){
        Date current = new Date();
        try{
            if ( current.after( gpkiCert.getNotAfter() ) )
                return false;

            if ( current.before( gpkiCert.getNotBefore() ) )
                return false;
            
            return true;
        } catch ( GpkiApiException e ) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public PublicKey getPublicKey(){
        try{
            return gpkiCert.getSubjectPublicKeyInfo();
        }catch(GpkiApiException e){
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    /**
     * Re-parses the library's encoded public key as SubjectPublicKeyInfo. For id_kcdsa keys it
     * reads p, q and g from the algorithm parameters sequence and y from the key bit string to
     * build a DSAPublicKeySpec. Any other algorithm is assumed to hold a modulus and exponent
     * sequence and becomes an RSAPublicKeySpec.
     */
    public KeySpec getPublicKeySpec() throws SGCertificateException{
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(getPublicKey().getKey()));
            
            if (info.getAlgorithmId().getObjectId().equals(id_kcdsa)) {
                ASN1Sequence params = ASN1Sequence.getInstance(info.getAlgorithmId().getParameters());
                DERInteger p = DERInteger.getInstance(params.getObjectAt(0));
                DERInteger q = DERInteger.getInstance(params.getObjectAt(1));
                DERInteger g = DERInteger.getInstance(params.getObjectAt(2));
                DERInteger y = DERInteger.getInstance(info.getPublicKey());
                
                return new DSAPublicKeySpec(y.getValue(), p.getValue(), q.getValue(), g.getValue());
            }
            
            ASN1Sequence pubkey = ASN1Sequence.getInstance(info.getPublicKey());
            DERInteger  modulus = DERInteger.getInstance(pubkey.getObjectAt(0));
            DERInteger  exponent = DERInteger.getInstance(pubkey.getObjectAt(1));
            
            return new RSAPublicKeySpec(modulus.getValue(), exponent.getValue());
            
        }catch(IOException e){
            throw new SGCertificateException(e);
        }
    }
    
    public X509Certificate getCertificateObject(){
        return gpkiCert;
    }
    
    /**
     * Writes the given bytes through PEMOutputStream between the certificate header and footer
     * lines; flush is needed before reading the buffer so all encoded output is included.
     */
    public String getPEMString(byte [] certBytes){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PEMOutputStream bos = new PEMOutputStream(baos, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
        
        try{
            bos.write(certBytes);
            bos.flush();
        }catch(IOException e){
            throw new IllegalStateException(e.getMessage());
        }
        
        return baos.toString();
    }
    
    /**
     * The random value arrives Base64-encoded and is decoded before the identity check; any
     * decoding error becomes a fixed-message SGCertificateException.
     */
    public void validateUser(String idn, String random) throws SGCertificateException{
        byte[] randomBytes = null;
        try{
            randomBytes = Base64.decode(random);
        }catch(Exception e){
            throw new SGCertificateException("Error_0031 : random값 Base64 디코딩에 실패했습니다.");
        }
        
        validateUser(idn, randomBytes, null);
    }
    
    /**
     * Only idn and rand reach verifyVID; rname is not used, which is why the string overload can
     * pass null.
     */
    public void validateUser(String idn, byte[] rand, String rname) throws SGCertificateException{
        try{
            gpkiCert.verifyVID(idn, rand);
        }catch(GpkiApiException e){
            throw new SGCertificateException(e);
        }
    }

    @Deprecated
    public byte[] getCertVID() throws SGCertificateException, IOException{
        return null;
    }

    /**
     * Compares the single policy OID string returned by the library for an exact match.
     */
    public boolean validatePolicy(String oid) throws SGCertificateException{
        try{
            return gpkiCert.getCertPolicy().equals(oid);
        }catch(GpkiApiException e){
            throw new SGCertificateException(e);
        }
    }
    
    /**
     * Returns true on the first matching OID and false for an empty array or no match.
     */
    public boolean validatePolicy(String[] oids) throws SGCertificateException{
        
        String thisCertPolicyOid = null;
        
        try{
            thisCertPolicyOid = gpkiCert.getCertPolicy();
        }catch(GpkiApiException e){
            throw new SGCertificateException(e);
        }
        
        for(int i=0; i<oids.length; i++){
            if(thisCertPolicyOid.equals(oids[i])) return true;
        }
        
        return false;
    }
}
