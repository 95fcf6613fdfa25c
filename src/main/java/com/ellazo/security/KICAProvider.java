package com.ellazo.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "KICA" JCA provider: it serves the services of BouncyCastle (key stores such as
 * "PKCS12-3DES-40RC2", certificate factories, the PKIX path builder, key factories).
 */
public class KICAProvider extends Provider
{
	public static final String PROVIDER_NAME = "KICA";

	public KICAProvider()
	{
		super(PROVIDER_NAME, 1.0, "BouncyCastle services");
		putAll(new BouncyCastleProvider());
	}

	/**
	 * Adds this provider, and BouncyCastle's under "BC" when absent, since BouncyCastle's PKIX
	 * builder asks for "BC" by name.
	 */
	public static void addProvider()
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		Security.addProvider(new KICAProvider());
	}
}
