package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.NPKICertValidator;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to certify the validity of the certificate.
 * <p>
 *   If CRL validation/OCSP validation is used to certify the validity of the certificate,
 *   use the following steps described below:
 *
 * <pre>
 * <code>
 *   SGCertificate cert = ...;
 *   SGCertValidator cv = new SGCertValidator(SGCertValidator.TYPE);  // TYPE={ TYPE_CRL | TYPE_OCSP };
 *   ValidateParameter p = new *******ValidateParameter(); // subclass
 *   ...
 *   cv.init(p);
 *   cv.validate(new SGCertificate[]{cert});
 * </code>
 * </pre>
 * </p>
 * <hr>
 *
 *
 * @see SGCertificate
 * @see ValidateParameter
 * @see CRLValidateParameter
 * @see OCSPValidateParameter
 * @see NPKICertValidator
 */
public class SGCertValidator {
	/**
	 * flag to use base CRL validation process
	 */
	public final static short	TYPE_CRL  	= 0;
	/**
	 * flag to use OCSP validation process
	 */
	public final static short	TYPE_OCSP		= 1;
	/**
	 * flag to use IVS validation process
	 */
	public final static short	TYPE_IVS		= 2;

	/**
	 * Null until init is called, and passed unchanged to each validator.
	 */
	private ValidateParameter param = null;

	/**
	 * CRL validation unless a type is given to the constructor.
	 */
	private short validationType = TYPE_CRL ;

	/**
	 * 기본 CRL certificate validation 과정을 사용한다.
	 * Create new SGCertValidator instance using CRL validation.
	 */
	public SGCertValidator() {

	}

	/**
	 * Creates new SGCertValidator instance with defined security mechanism.
	 *
	 * @param type Selected security mechanism to certify certificate
	 * @see #TYPE_CRL
	 * @see #TYPE_OCSP
	 * @see #TYPE_IVS
	 */
	public SGCertValidator(short type) {
		// Any short is accepted here; an unknown type fails only at validate time with
		// IllegalStateException.
		this.validationType = type ;
	}

	/**
	 * Certificate validation
	 *
	 * @param   certBytes    encoded certificate
	 * @param 	type 	Certificate type
	 * @throws CertValidatorException    If the certificate cannot be created or validation fails
	 * @see com.sg.welleza.api.key.SGCertificateFactory#getInstance(String)
	 */
	public void validate(byte[] certBytes, String type) throws CertValidatorException {
		try {
			SGCertificateFactory cf = SGCertificateFactory.getInstance(type);
			validate(cf.generateCertificate(certBytes));
		} catch (SGException e) {
			throw new CertValidatorException(e);
		}
	}

	/**
	 * Certificate validation using the default certificate factory
	 *
	 * @param   certBytes    encoded certificate
	 * @throws CertValidatorException    If the certificate cannot be created or validation fails
	 * @see com.sg.welleza.api.key.SGCertificateFactory#getInstance()
	 */
	public void validate(byte[] certBytes) throws CertValidatorException {
		try {
			SGCertificateFactory cf = SGCertificateFactory.getInstance();
			validate(cf.generateCertificate(certBytes));
		} catch (SGException e) {
			throw new CertValidatorException(e);
		}
	}

	/**
	 * Validate the passed certificate array.
	 * The validator is chosen by the type of the first certificate.
	 *
	 * @param certs certificate array to be validated
	 * @throws CertValidatorException Certification error, or if the array is null or empty
	 */
	public void validate(SGCertificate[] certs) throws CertValidatorException {
		if(certs==null || certs.length<1) 
			throw new CertValidatorException("there is no certificate!") ;
		
		// Only the first certificate's type picks the validator, and every certificate goes to
		// that one.
		CertValidatorSPI spi = getSPI(certs[0]) ;
		// A new validator is created and initialised on every validate call; nothing is kept
		// between calls.
		spi.init(param);
		spi.validate(Arrays.asList(certs));
	}

	/**
	 * Validate the passed certificate.
	 *
	 * @param 	cert		Certificate given
	 * @throws 	CertValidatorException 	Certification error
	 * @see com.sg.welleza.api.key.SGCertificate
	 * @see com.sg.welleza.api.crypto.SGCertValidator#validate(SGCertificate[])
	 */
	public void validate(SGCertificate cert) throws CertValidatorException {
		CertValidatorSPI spi = getSPI(cert) ;
		spi.init(param);
		spi.validate(cert);
	}

	/**
	 * @param certs    	List of <code>SGCertificate</code>; the validator is chosen by the type of the first one. <br>
	 * 				<code> Trust anchor </code> should be added to {@link com.sg.welleza.api.crypto.CRLValidateParameter#addTrustAnchor(SGCertificate)}. <br>
	 *
	 * @throws CertValidatorException Certification error, or if the list is empty
	 * @see com.sg.welleza.api.crypto.CRLValidateParameter#addTrustAnchor(SGCertificate)
	 */
	public void validate(List certs) throws CertValidatorException {
		// A null list throws NullPointerException, unlike the array overload.
		if(certs.size() < 1)
			throw new CertValidatorException("there is no certificate!") ;

		// The first element must be an SGCertificate, or a ClassCastException is thrown.
		CertValidatorSPI spi = getSPI((SGCertificate)certs.get(0)) ;
		spi.init(param);
		spi.validate(certs);
	}

	/**
	 * OCSP ignores the certificate type. TYPE_IVS reaches the final else and throws. The GPKI
	 * validator is loaded by name; when it cannot be created, validation fails.
	 */
	private CertValidatorSPI getSPI(SGCertificate cert) throws CertValidatorException {
		if(this.validationType == TYPE_OCSP)
			return new OCSPCertValidator() ;
		else if(this.validationType == TYPE_CRL) {
			// Type names are compared case-sensitively; a null type throws NullPointerException.
			if(cert.getType().equals("NPKI")) {
				// An "NPKI" certificate that is not an NPKICertificate throws ClassCastException
				// here.
				NPKICertificate npki = (NPKICertificate) cert ;
				return new NPKICertValidator() ;
			}
			else if(cert.getType().equals("GPKI")) {
				CertValidatorSPI spi = getInstance("com.sg.welleza.api.crypto.impl.GPKICertValidator", cert) ;
				if(spi == null)
					throw new CertValidatorException("GPKI certificate validator is not available.") ;
				return spi ;
			}
			else
				throw new IllegalStateException("not supported key type: " + cert.getType()) ;
		}
		else {
			throw new IllegalStateException("Illegal validation type. [code: " + this.validationType + "]") ;
		}

	}

	/**
	 * @param param    ValidateParameter
	 * @throws com.sg.welleza.api.exception.CertValidatorException never thrown here
	 */
	public void init(ValidateParameter param) throws CertValidatorException {
		// Stored by reference without checks; later changes to the parameter object affect later
		// validate calls.
		this.param = param ;
	}

	// loads the validator class by name; returns null if it cannot be created
	static CertValidatorSPI getInstance(String classname, SGCertificate cert) {
		try {
			// Every failure, including a missing class, is swallowed and null returned.
			return getInstance(Class.forName(classname), cert) ;
		}
		catch (Exception _e) {
		}
		return null ;
	}

	static CertValidatorSPI getInstance(Class cls, SGCertificate cert) {
		try {
			// The class needs a public constructor taking exactly one SGCertificate.
			Class[] argTypes = new Class[] { SGCertificate.class };
			Constructor ct = cls.getConstructor(argTypes);
			Object[] args = new Object[] {cert};

			return (CertValidatorSPI) ct.newInstance(args);
		}
		catch (Exception _e) {
		}
		return null ;
	}
}
