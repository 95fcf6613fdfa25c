/*
 * Builds a PKCS#7 signed-and-enveloped message. init picks a mode and a content key. update and
 * doFinal then stream plaintext through a block cipher, while the same plaintext goes either to
 * one SGSigner per signer certificate (types 2 and 3) or to one shared digester (types 0 and 1).
 * Types 0 and 2 buffer the ciphertext and embed it; types 1 and 3 hand each ciphertext chunk back
 * to the caller and encode no content. getEncoded RSA-encrypts the content key for each recipient
 * certificate, builds one signer info per signer certificate and wraps everything in a
 * ContentInfo. The expected call order is setters, init, update calls, one doFinal, then
 * getEncoded; reset starts another round.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits getSignerInfo from SignedDataCommon; doEncode calls it to build each signer entry.
 */
public class SGSignedAndEnvelopedDataGenerator extends SignedDataCommon implements DataGenerator
{
    /**
     * Mode set by init. 0 and 1 digest the plaintext, 2 and 3 sign it. 0 and 2 keep the ciphertext
     * inside the encoding, 1 and 3 return it to the caller.
     */
    private int                    type              = 0;
    private String                 encAlgorithm;
    private String                 digestAlgorithm;
    private List                   recipients;
    /**
     * Ciphertext gathered by update and doFinal for types 0 and 2, in call order; doEncode wraps
     * it as the encrypted content.
     */
    private ByteArrayOutputStream  contents          = new ByteArrayOutputStream();
    private SGBlockCipher                 cipher            = null;
    private SGSecretKey                 secretKey;
    private EncryptedContentInfo   encryptedContentInfo;
    private ASN1Set                recipientInfos;
    /**
     * Index-aligned with signers for types 2 and 3: doEncode pairs signers.get(i) with
     * signerCerts.get(i), so both lists must grow together.
     */
    private List                   signerCerts       = new ArrayList();
    private SGMessageDigest             digester          = null;
    private List                   signers           = null; 
    private boolean                initialized       = false;
    /**
     * Cache filled by the first getEncoded; later calls return it unchanged until reset clears it.
     */
    private byte[]                 encodedBytes      = null;
    
    /**
     * Signer certificates, signers and the digester are left as they are.
     */
    public void reset()
    {
        // Clearing encodedBytes is required, otherwise getEncoded would keep returning the
        // previous message; init must run again before new data, because the key and type are set
        // there.
        type = 0;
        encodedBytes = null;
        recipients = new ArrayList();
        contents.reset();
        cipher.reset();
        secretKey = null;
        encryptedContentInfo = null;
        recipientInfos = null;
        initialized = false;
    }
    
    public SGSignedAndEnvelopedDataGenerator()
    {
        // Uses the algorithm name of a default-constructed SGBlockCipher, and then SHA1 for
        // digests through the next constructor.
        this( new SGBlockCipher().getAlgorithm());
    }

    public SGSignedAndEnvelopedDataGenerator( String encAlgorithm )
    {
        this( encAlgorithm, "SHA1" );
    }

    public SGSignedAndEnvelopedDataGenerator( String encAlgorithm, String digestAlgorithm )
    {
        this.encAlgorithm = encAlgorithm;
        this.digestAlgorithm = digestAlgorithm;
        // The cipher is created here but stays unkeyed until init.
        this.cipher = new SGBlockCipher( encAlgorithm );
        recipients = new ArrayList();
    }
    
    public void setEncAlgorithm( String encAlgorithm )
    {
        // After init the cipher is already keyed and the signers exist, so switching algorithms is
        // refused.
        if( initialized ) 
            throw new IllegalStateException( "Already Initialized!" );
        this.encAlgorithm = encAlgorithm;
        this.cipher = new SGBlockCipher(encAlgorithm);
    }
    
    public void setDigestAlgorithm( String digestAlgorithm )
    {
        if( initialized ) 
            throw new IllegalStateException( "Already Initialized!" );
        // Affects the digester made in init and the signature names built in addSignerCertificate.
        this.digestAlgorithm = digestAlgorithm;
    }
    
    /**
     * A signer is created here if init has already set type 2 or 3; certificates added before init
     * get their signers when init sets one of those types.
     */
    public void addSignerCertificate( SGCertificate cert, SGPrivateKey privKey ) throws SGCryptoException
    {
        SGCertificateSet certSet = new SGCertificateSet();
        certSet.setSignCertificate( cert );
        certSet.setSignPrivateKey( privKey );
        signerCerts.add( certSet );
        if( type == 2 
            || type == 3 )
        {
            if( signers == null )
                signers = new ArrayList();
            // Signature algorithm name joins the digest name and the key algorithm, e.g. "SHA1"
            // and a key algorithm "RSA" give "SHA1withRSA".
            SGSigner signer = new SGSigner( digestAlgorithm+"with" + cert.getKeyAlgorithm());
            signer.init( privKey, cert );
            signers.add( signer );
        }
    }
    
    public void addSignerCertificate( SGCertificateSet certSet ) throws SGCryptoException
    {
        addSignerCertificate( certSet.getSignCertificate(), certSet.getSignPrivateKey() );
    }
    
    public void addRecipient( SGCertificate cert ) throws IllegalArgumentException
    {
        recipients.add( cert );
    }
    
    public List getRecipientList()
    {
        return recipients;
    }
    
    public SGCertificate getRecipient( int index ) 
    {
        return (SGCertificate) recipients.get( index );
    }
    
    public void init( int type, SGSecretKey secretKey ) throws SGPkcs7Exception
    {
        this.type = type;
        this.secretKey = secretKey;
        try {
            // Every type keys the cipher; any failure is rethrown as the same encryption-failure
            // message key.
            cipher.init( SGBlockCipher.ENCRYPT_MODE, secretKey );
            // Types 0 and 1 use one plain digest that doEncode shares across all signer infos.
            if( type == 0
                || type == 1 )
                digester = new SGMessageDigest( digestAlgorithm );
        }
        catch ( SGCryptoException e )
        {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }
        catch ( SGException e )
        {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }
        if( type == 2
            || type == 3 )
        {
            // Signers for the certificates added before init, in the same order.
            List added = signerCerts;
            // Emptying signerCerts and signers lets addSignerCertificate, now seeing type 2 or 3,
            // add each set again and create its signer without duplicates, keeping the two lists
            // aligned.
            signerCerts = new ArrayList();
            signers = null;
            try {
                for( int i = 0; i < added.size(); i++ )
                    addSignerCertificate( (SGCertificateSet) added.get( i ) );
            }
            catch ( SGCryptoException e )
            {
                throw new SGPkcs7Exception( e );
            }
        }
        initialized = true;
    }
    
    public void init( int type ) throws SGPkcs7Exception
    {
        // Generates a fresh content key from SGSecretKeyFactory.
        this.init( type, SGSecretKeyFactory.getInstance().generate( 16, 16 ) );
    }
    
    public void init() throws SGPkcs7Exception
    {
        // Defaults to type 0: digest the plaintext and embed the ciphertext.
        init( 0 );
    }
    
    @Override
    public byte[] update( byte[] input ) throws SGPkcs7Exception
    {
        return update( input, 0, input.length );
    }
    
    @Override
    public byte[] update( byte[] input, int offset, int length ) throws SGPkcs7Exception
    {
        byte[] encInput = null;
        try {
            // Plaintext reaches the signers or digester before encryption, so signatures and
            // digests cover the unencrypted data.
            if( type == 2 
                || type == 3 )
            {
                try {
                    for( int i=0; i<signers.size(); i++ )
                    {
                        ((SGSigner) signers.get( i )).update( input, offset, length );
                    }
                } catch ( SGCryptoException e ) {
                    throw new SGPkcs7Exception( e );
                } catch ( SGException e ) {
                    throw new SGPkcs7Exception( e );
                }
            } else {
                // Types 0 and 1 take this branch and use the digester made in init.
                digester.update( input, offset, length );
            }
            encInput = cipher.update( input, offset, length );
        } catch ( SGCryptoException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        } catch ( SGException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        } 
        try {
            // types 0 and 2 keep the ciphertext inside the encoded structure
            if( type != 0 &&
                type != 2 )
                return encInput;
            else
            {
                // Chunks are appended, so the embedded ciphertext is the concatenation of every
                // output in call order.
                contents.write( encInput );
                return null;
            }
        }
        catch ( IOException e )
        {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        } 
    }
    
    @Override
    public byte[] doFinal() throws SGPkcs7Exception
    {
        byte[] encInput = null;
        try {
            // Only flushes the cipher; no plaintext reaches signers or digester here, so all data
            // must already have gone through update.
            encInput = cipher.doFinal();
        } catch ( SGCryptoException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        } catch ( SGException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }
        try
        {
            // Same split as update: types 1 and 3 get the final block back, types 0 and 2 append
            // it to contents.
            if( type != 0 &&
                type != 2 )
                return encInput;
            else
            {
                contents.write( encInput );
                return null;
            }
        }
        catch ( IOException e )
        {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }        
    }
    
    @Override
    public byte[] doFinal( byte[] input ) throws SGPkcs7Exception 
    {
        return doFinal( input, 0, input.length );
    }

    @Override
    public byte[] doFinal( byte[] input, int offset, int length ) throws SGPkcs7Exception
    {
        byte[] encInput = null;
        try {
            if( type == 2 
                || type == 3 )
            {
                try {
                    for( int i=0; i<signers.size(); i++ )
                    {
                        ((SGSigner) signers.get( i )).update( input, offset, length );
                    }
                } catch ( SGCryptoException e ) {
                    throw new SGPkcs7Exception( e );
                } catch ( SGException e ) {
                    throw new SGPkcs7Exception( e );
                }
            } else {
                digester.update( input, offset, length );
            }
            // The last plaintext chunk is fed to signers or digester and then encrypted together
            // with the cipher's final block.
            encInput = cipher.doFinal( input, offset, length );
        } catch ( SGCryptoException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        } catch ( SGException e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }
        try {
            if( type != 0 &&
                type != 2 )
                return encInput;
            else
            {
                contents.write( encInput );
                return null;
            }
        }
        catch ( IOException e )
        {
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail", e );
        }        
    }

    @Override
    public byte[] getEncoded() throws SGPkcs7Exception
    {
        // Encoding runs once; data passed in after the first call is not reflected until reset.
        if( encodedBytes == null )
            encodedBytes = doEncode();
        return encodedBytes;
    }
    
    byte[] doEncode() throws SGPkcs7Exception
    {
        AlgorithmIdentifier algoId = null;
        try {
            // Parameters hold the secret key's IV as an octet string beside the cipher's OID.
            algoId = new AlgorithmIdentifier( new DERObjectIdentifier(cipher.getAlgorithmOID()), new DEROctetString( secretKey.getIv() ) );
        } 
        catch ( Exception e ) {
            throw new SGPkcs7Exception( "sg.pkcs7.encodeingFail", new Object[]{"SGEnvelopedData"}, e );            
        }
        // For types 1 and 3 the content is null, because the caller received the ciphertext and
        // contents stays empty.
        encryptedContentInfo =  new EncryptedContentInfo(   CMSObjectIdentifiers.data, 
                                                            algoId,
                                                            (type != 0 && type != 2) ? 
                                                                null : new DEROctetString( contents.toByteArray() ) );
        recipientInfos = getRecipientInfos( secretKey.getKey() );
        // Finishes the shared digest once; for types 2 and 3 it is null only if no digester was
        // ever created.
        byte[] digest = (digester == null) ? null : digester.digest();        

        ASN1EncodableVector certs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for( int i=0; i<signerCerts.size(); i++ ){
            SGCertificateSet set = (SGCertificateSet) signerCerts.get( i );
            // Certificates of type "RAW" are not put into the certificate set, but still get a
            // signer info.
            if( !set.getSignCertificate().getType().equals( "RAW" ) ){
                try {
                    certs.add( ASN1Object.fromByteArray( set.getSignCertificate().getEncoded() ) );
                } catch ( IOException e ) {
                    throw new SGPkcs7Exception( e );
                }
            }
            try {
                byte[]  signature = null;
                if( type == 2
                    || type == 3 )
                    signature = ((SGSigner) signers.get( i )).sign();
                // A separately keyed cipher with the same algorithm and key goes to getSignerInfo,
                // so the main cipher's finished state is not reused.
                SGBlockCipher tmpCipher = new SGBlockCipher ( encAlgorithm );
                tmpCipher.init(SGBlockCipher.ENCRYPT_MODE,secretKey);
                signerInfos.add( getSignerInfo( tmpCipher, 
                                                set.getSignCertificate(), 
                                                set.getSignPrivateKey(), 
                                                digestAlgorithm, 
                                                digest,
                                                signature ) );
            } catch ( SGCryptoException e ) {
                throw new SGPkcs7Exception( e );
            } catch ( SGException e ) {
                throw new SGPkcs7Exception( e );
            }
        }
        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        // Only the one configured digest algorithm is listed, though each signer info may name its
        // own algorithm.
        AlgorithmIdentifier ai = new AlgorithmIdentifier( new DERObjectIdentifier( OID.getAlgOid(digestAlgorithm) ) );
        digestAlgos.add( ai );
        // The fifth argument is passed as null; recipients, digest algorithms, encrypted content,
        // certificates and signer infos fill the other slots.
        SignedAndEnvelopedData saeData = new SignedAndEnvelopedData( recipientInfos, new DERSet(digestAlgos), encryptedContentInfo, new DERSet(certs), null, new DERSet(signerInfos) );
        ContentInfo contentInfo = new ContentInfo( CMSObjectIdentifiers.signedAndEnvelopedData, saeData );
        
        return contentInfo.getDEREncoded();
    }
    
    public String getEncodedString() throws SGPkcs7Exception
    {
        // PEM text form of the same cached encoding.
        return P7Utillities.toPEM( this.getEncoded() );
    }
   
    /**
     * Null until doEncode has run.
     */
    public EncryptedContentInfo getEncryptedContentInfo() {
        return this.encryptedContentInfo;
    }
    
    /**
     * Null until doEncode has run.
     */
    public ASN1Set getRecipientInfos() {
        return this.recipientInfos;
    }
    
    private ASN1Set getRecipientInfos( byte[] keyBytes ) throws SGPkcs7Exception
    {
        ASN1EncodableVector set = new ASN1EncodableVector(); 
        try {
            // One RSA cipher is re-initialised with each recipient's certificate, so every
            // recipient gets its own encryption of the same key bytes.
            SGRsaCipher cipher = new SGRsaCipher("RSA");
            for( int i=0; i<recipients.size(); i++) {
                SGCertificate cert = (SGCertificate) recipients.get( i );
                // Recipients are identified by issuer and serial number taken from their
                // certificate.
                IssuerAndSerialNumber recipientId = P7Utillities.getIssuerAndSerialNumber( cert );
                AlgorithmIdentifier encAlgo = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption );
                cipher.init( cert );
                byte[] encryptedKey = cipher.doFinal( keyBytes );
                // A null result from the RSA cipher counts as failure rather than an empty key.
                if( encryptedKey == null )
                    throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail" );  
                set.add( new RecipientInfo( new KeyTransRecipientInfo( new RecipientIdentifier( recipientId ), 
                                                                       encAlgo, 
                                                                       new DEROctetString(encryptedKey) ) ) );
            }
        }
        catch ( SGCryptoException e ) {
            // The cause is only printed here; the thrown exception carries just the message key.
            e.printStackTrace();
            throw new SGPkcs7Exception( "sg.pkcs7.sysmetricKeyEncryptionFail" );
        }
        // An empty recipient list yields an empty set rather than an error.
        return new DERSet( set );
    }
}
