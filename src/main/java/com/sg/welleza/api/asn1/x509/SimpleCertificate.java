/*
 * Reads a DER certificate file and extracts only its expiry date, its subject DN and its
 * certificate policy identifiers. parse checks the outer sequence, parseTBSCertificate reads the
 * fields by position, findX509Extension locates the certificate policies extension, and
 * parseCertificatePolicies turns it into OID strings. Policies stay null when the extension is
 * absent or cannot be decoded. main times repeated parsing.
 */
package com.sg.welleza.api.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * kica certificate
 *
 */
public class SimpleCertificate
{
	/**
	 * This is the well-known certificatePolicies extension OID.
	 */
	static DERObjectIdentifier id_certificatePolicy = new DERObjectIdentifier("2.5.29.32");
	
	/**
	 * Shared by all instances, so every use has to be synchronized on it.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private Date endDate;
	private String subjectDN;
	private String[] policyIdentifiers;
	
	/**
	 * public constructor.
	 * @param filename certificate filename
	 * @throws IOException file open, parsing error
	 */
	public SimpleCertificate( String filename ) throws IOException
	{
		ASN1Sequence seq = ASN1Sequence.getInstance( ASN1Object.fromByteArray( SGFile.readBytes( filename ) ) );
		parse( seq );		
	}
	
	public SimpleCertificate( String filename, ByteBuffer buffer ) throws IOException
	{
		ASN1Sequence seq = ASN1Sequence.getInstance( ASN1Object.fromByteArray( SGFile.readBytes( filename, buffer ) ) );
		parse( seq );		
	}	
	
	/**
	 * 
	 * @param seq certificate sequence
	 */
	public void parse( ASN1Sequence seq )
	{
		// A certificate is tbsCertificate, algorithm and signature, and only the first of these is
		// read.
		if( seq.size() == 3 )
		{
			parseTBSCertificate( (ASN1Sequence)seq.getObjectAt( 0 ) );			
		}
		else
			throw new IllegalArgumentException("sequence wrong size for a certificate");
	}

	public void parseTBSCertificate( ASN1Sequence seq )
	{
		ASN1Sequence dates;
		int extras;
		int seqStart = 0;		
		X509Extension extension = null;
		
        // The [0] version field is optional. Without it, each later field sits one index lower:
        // validity moves from 4 to 3 and subject from 5 to 4.
        if (!(seq.getObjectAt(0) instanceof DERTaggedObject))
        {
            seqStart = -1;          // field 0 is missing!
        }
		
		dates = (ASN1Sequence)seq.getObjectAt(4 + seqStart);
		// The second element of validity is notAfter.
		this.endDate = Time.getInstance(dates.getObjectAt(1) ).getDate();
		// toString(true, …) renders the name's components in reverse order.
		this.subjectDN = X509Name.getInstance(seq.getObjectAt(5 + seqStart)).toString(true, X509Name.DefaultSymbols);		
		
	    // Counts down over the optional trailing fields after subjectPublicKeyInfo. For an
	    // 8-element TBS with version, extras starts at 8-6-1=1 and reads index 7. It never reaches
	    // index 6+seqStart, the key info.
	    for (extras = seq.size() - (6 + seqStart) - 1; extras > 0; extras--)
	    {
	        DERTaggedObject extra = (DERTaggedObject)seq.getObjectAt(6 + seqStart + extras);
	        
	        switch( extra.getTagNo( ) )
	        {
		        case 3 : 
		        	// extensions
		            extension = findX509Extension(
		                    id_certificatePolicy, (ASN1Sequence) extra.getObject()
		                    );
		        	break;
		        	
		        	default : 
		        		break;
	        }
	    }
	    
	    if( extension != null )
	    {
	    	try
	    	{
	    		// The extension value is an OCTET STRING wrapping the DER of the policy sequence.
	    		parseCertificatePolicies( ASN1Object.fromByteArray( extension.getValue().getOctets() ) );
	    	}
	    	catch( IOException ex )
	    	{
	    		// ignore
	    	}
	    }
	}
	
	/**
	 * Each extension is a sequence of OID, optional critical flag and value. The criticality
	 * defaults to false when only two elements are present. Returns null when no extension has the
	 * OID.
	 */
	public X509Extension findX509Extension( DERObjectIdentifier oid, ASN1Sequence seq )
	{
        Enumeration e = seq.getObjects();
        
        while (e.hasMoreElements())
        {
        	ASN1Sequence s = ASN1Sequence.getInstance(e.nextElement());
            if (oid.equals(s.getObjectAt(0)))
            {
                if (s.size() == 3)
                {
                    return new X509Extension(
                        DERBoolean.getInstance(s.getObjectAt(1)),
                        ASN1OctetString.getInstance(s.getObjectAt(2)));
                }
                else if (s.size() == 2)
                {
                    return new X509Extension(false, ASN1OctetString.getInstance(s.getObjectAt(1)));
                }
                else
                {
                    throw new IllegalArgumentException("Bad sequence size: " + s.size());
                }
            }
        }
        
        return null;
	}
	
	public void parseCertificatePolicies( ASN1Object obj )
	{
		if( obj instanceof ASN1Sequence )
		{
			ASN1Sequence policies = (ASN1Sequence)obj;
			// A non-sequence object leaves policyIdentifiers untouched.
			policyIdentifiers = new String[ policies.size() ];
						
			for(int i=0; i < policies.size(); i++)
	        {
	            PolicyInformation   pi = PolicyInformation.getInstance(policies.getObjectAt(i));
	            
	            policyIdentifiers[i] = pi.getPolicyIdentifier().getId( );
	        }
		}		
	}	
	
	/**
	 * 인증서 만료일
	 * @return 
	 */
	public Date getEndDate()
	{
		return endDate;
	}
	
	public String getEndDateString( )
	{
		// the shared formatter is not thread-safe
		synchronized( df ) { return df.format( endDate ); }
	}	
	
	/**
	 * 인증서 Subject DN
	 * @return
	 */
	public String getSubjectDN( )
	{
		return subjectDN;
	}
	
	/**
	 * 현재는 빈 문자열을 반환한다.
	 * 
	 * @return
	 */
	public String getOID( )
	{		
		// Always returns the empty string.
		return "";
	}
	
	/**
	 * 인증서 정책을 반환한다.
	 * @return
	 */
	public String[] getPolicyIdentifiers( )
	{
		return policyIdentifiers;
	}

	public static void main(String[] args) throws IOException, SGCryptoException, CertificateException 
	{
		// The first loop times file-only parsing, the second the buffer variant, and the third an
		// empty loop as a baseline.
		int count = 5000;
		long start = System.currentTimeMillis();
		
		for( int i = 0; i < count; i++ )
		{
			SimpleCertificate cert = new SimpleCertificate( "cert/signCert.der" );
			
			cert.getSubjectDN( );
			cert.getEndDateString( );
		}
		
		System.out.println( System.currentTimeMillis() - start );
		start = System.currentTimeMillis();
		
		ByteBuffer buffer = ByteBuffer.allocate( 1024 * 8 );
		
		for( int i = 0; i < count; i++ )
		{
			SimpleCertificate cert = new SimpleCertificate( "cert/signCert.der", buffer );
			cert.getSubjectDN( );
			cert.getEndDateString( );			
		}		
		
		System.out.println( System.currentTimeMillis() - start );
		
		start = System.currentTimeMillis();
		
		for( int i = 0; i < count; i++ )
		{
		}
		System.out.println( System.currentTimeMillis() - start );
	}
}
