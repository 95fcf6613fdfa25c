/*
 * Creates digital signatures with the SignGATE_advance provider's Signature, under the algorithm
 * fixed at construction. Each engineInit overload unwraps an NPKIPrivateKey or RAWPrivateKey and
 * checks that the algorithm name contains the key's algorithm. It then prepares a Signature for
 * signing. engineUpdate feeds data and engineSign returns the signature. engineReset drops the
 * Signature entirely, while engineDoFinal signs once to restart the current one.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;

import signgate.core.javax.crypto.Signature;

/**
 * NPKI 전자서명을 수행하는 구현 클래스.
 */
public class NPKISigner extends SignerSPI {
	private static Logger log = LoggerFactory.getInstance()
	.getLogger(NPKISigner.class);

    protected Signature sign = null;
    protected String algorithm = "SHA1withRSA";
    
    /**
     * 생성자
     */
    public NPKISigner(String algorithm) {
    	this.algorithm = algorithm;
    }

    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
		// Any other key type is rejected; a null key fails with NullPointerException at
		// getKeyType, outside any wrapping.
		if(privateKey instanceof NPKIPrivateKey) {
		    engineInit(((NPKIPrivateKey) privateKey).getPrivateKey());
		} else if(privateKey instanceof RAWPrivateKey) {
		    engineInit(((RAWPrivateKey) privateKey).getPrivateKey());
		} else {
		    throw new SGCryptoException(
		    		"invalid PrivateKey Object keyType: " + privateKey.getKeyType());
		}
    }

    public void engineInit(SGPrivateKey privateKey, SGCertificate cert)
		throws SGCryptoException {
		engineInit(privateKey);
    }

    public void engineInit(PrivateKey privateKey) throws SGCryptoException {
		// Runs before the provider lookup, so a key and algorithm mismatch fails fast with
		// IllegalArgumentException rather than SGCryptoException.
		checkAlgorithm(privateKey);
		
		try {
		    sign = Signature.getInstance(algorithm, "SignGATE_advance");
		} catch (NoSuchProviderException nspe) {
		    throw new SGCryptoException("sg.common.noSuchProvider", nspe);
		} catch (Exception e) {
		    // Any non-provider lookup failure is reported as a missing algorithm, with a newly
		    // built exception naming the algorithm and provider as the cause.
		    throw new SGCryptoException("sg.common.noSuchAlgorithm",
			    new NoSuchProviderException("cannot find algorithm '"
				    + algorithm + "' with provider '"
				    + "SignGATE_advance" + "'." ));
		}

		try {
		    sign.initSign(privateKey);
		} catch (InvalidKeyException ike) {
		    throw new SGCryptoException("sg.common.invalidKey", ike);
		}
    }

    private void checkAlgorithm(PrivateKey key) {
		if (algorithm == null || algorithm.length() < 1)
		    throw new IllegalArgumentException(
			    "illegal signature algorithm!");
		// Matching is by substring: "SHA1withRSA" contains an "RSA" key's algorithm at index 8 and
		// passes, while a "DSA" key gives -1 and is rejected.
		if (algorithm.indexOf(key.getAlgorithm()) == -1)
		    throw new IllegalArgumentException("'" + algorithm
			    + "' algorithm is not matched with private key algorithm '"
			    + key.getAlgorithm() + "'." );
    }

    public void engineReset() {
		// Afterwards update and sign calls fail until engineInit runs again, with their
		// NullPointerException wrapped as SGCryptoException.
		sign = null;
    }
    
    public byte[] engineSign() throws SGCryptoException {
		byte[] signedData = null;
	
		try {
		    // Under the JCA contract, sign resets the object, so further updates start a new
		    // signature with the same key.
		    signedData = sign.sign();
		} catch (SignatureException e) {
		    throw new SGCryptoException("sg.signer.failSign", e);
		} catch (Exception e) {
		    throw new SGCryptoException(e);
		}
	
		return signedData;
    }

    public void engineUpdate(byte[] data) throws SGCryptoException {
		try {
		    sign.update(data);
		} catch (SignatureException e) {
		    throw new SGCryptoException("sg.signer.failUpdate", e);
		} catch (Exception e) {
		    throw new SGCryptoException(e);
		}
    }

    public void engineUpdate(byte[] data, int offset, int length)
	throws SGCryptoException {
		try {
		    sign.update(data, offset, length);
		} catch (SignatureException e) {
		    throw new SGCryptoException("sg.signer.failUpdate", e);
		} catch (Exception e) {
		    throw new SGCryptoException(e);
		}
    }

    public void engineDoFinal() {
		// Completing a signature returns the Signature to its initialized state; any exception is
		// swallowed, including the NullPointerException after engineReset.
		try {
		    // 서명 결과는 버린다.
		    sign.sign();
		} catch (Exception e) {
		    // ignore.
		}
    }
}
