/*
 * Entry point for key manager setup: initStore hands the configuration straight to
 * KeyStore.initStore and passes its exceptions up unchanged.
 */
package com.ellazo.km;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;

/**
 * Key manager 를 초기화한다.
 */
public class KMInit {
	public static void initStore(CryptoConfig config) throws IOException, ConfigException, SGCryptoException {
		KeyStore.initStore(config);
	}
}
