/*
 * Starts the library from a home folder, then runs two round trips and prints whether each
 * succeeds. The first is a SHA256withRSA signature made with the "server" type-0 private key and
 * checked against the type-0 certificate. The second wraps a new session key to the type-1
 * certificate and recovers it with the type-1 private key. CryptoInit.init runs before any factory
 * call.
 */
package com.ellazo.crypto.example;

import com.ellazo.crypto.CryptoInit;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.Arrays;

/**
 * The short example: starts the library on a home folder (default: the sample home), signs and
 * verifies a message with the configured key, and wraps and unwraps a session key with the key
 * manager's KM certificate and key.
 */
public class CryptoExample {
	public static void main(String[] args) throws Exception {
		// The first argument, when given, names the home folder; otherwise the relative path
		// src/main/home is resolved against the working directory.
		CryptoInit.init(args.length > 0 ? args[0] : "src/main/home");

		byte[] message = "Hello, PKI".getBytes("UTF-8");
		SGPrivateKey signKey = SGKeyFactory.getInstance().generatePrivate("server", 0);
		SGSigner signer = new SGSigner("SHA256withRSA");
		signer.init(signKey);
		signer.update(message);
		byte[] signature = signer.sign();

		// The verifier uses the certificate with the same id and type as the signing key, so the
		// printed result shows whether that certificate pairs with that key.
		SGCertificate signCert = SGCertificateFactory.getInstance().generateCertificate("server", 0);
		SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
		verifier.init(signCert);
		verifier.update(message);
		System.out.println("Signed \"" + new String(message, "UTF-8") + "\" as " + signCert.getSubjectDN()
				+ ": signature of " + signature.length + " bytes, verified: " + verifier.verify(signature));

		SGSecretKey sessionKey = SGSecretKeyFactory.getInstance().generate(16, 16);
		byte[] wrapped = SGSecretKeyFactory.getInstance().wrap(SGCertificateFactory.getInstance().generateCertificate("server", 1), sessionKey);
		SGRsaCipher unwrapper = new SGRsaCipher();
		// The unwrapper uses the type-1 private key, the partner of the certificate used for
		// wrapping above.
		unwrapper.init(SGKeyFactory.getInstance().generatePrivate("server", 1));
		SGSecretKey unwrapped = SGSecretKeyFactory.getInstance().translate(unwrapper.doFinal(wrapped));
		// The result is true only when both the key bytes and the IV survive the wrap, the RSA
		// decryption and translate.
		System.out.println("Session key wrapped to the KM certificate (" + wrapped.length + " bytes) and unwrapped by the key manager: "
				+ (Arrays.equals(sessionKey.getKey(), unwrapped.getKey()) && Arrays.equals(sessionKey.getIv(), unwrapped.getIv())));
	}
}
