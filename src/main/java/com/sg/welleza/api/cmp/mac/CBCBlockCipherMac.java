package com.sg.welleza.api.cmp.mac;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CBC-MACs of block ciphers for the password-based protection of CMP messages.
 */
public class CBCBlockCipherMac {
	/**
	 * The DES CBC-MAC: the last cipher block of the zero-padded data, all 64 bits.
	 */
	public static class DES_MAC {
		private final org.bouncycastle.crypto.macs.CBCBlockCipherMac mac =
			new org.bouncycastle.crypto.macs.CBCBlockCipherMac(new DESEngine(), 64);

		public void init(KeyParameter key) throws InvalidKeyException {
			if (key.getKey().length != 8) throw new InvalidKeyException("DES key must be 8 bytes");
			mac.init(key);
		}

		public void update(byte[] data) {
			mac.update(data, 0, data.length);
		}

		public int getMacSize() {
			return mac.getMacSize();
		}

		public int doFinal(byte[] out, int offset) {
			return mac.doFinal(out, offset);
		}
	}
}
