/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls. Block ciphers hand on to BouncyCastle 1.46's
 * engines (ARIA, which 1.46 lacks, is written here from RFC 5794), RSA to the JDK.
 */
package signgate.core.javax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A cipher by transformation name: "RSA" (PKCS#1 v1.5), "RSA-OAEPv2_1" (OAEP, SHA-1), and
 * "ALG[/MODE[/PADDING]]" for SEED, ARIA[128|192|256], AES[128|192|256], DES, DESede, RC2 and RC4,
 * modes CBC (the default), OFB and ECB, padding PKCS5 (the default) or NoPadding. An IV longer
 * than the block uses its first block-size bytes; when init gets no IV, the IV is all zero bytes.
 */
public class Cipher
{
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;

	static final String PROVIDER = "SignGATE_advance";

	private String padding;
	private javax.crypto.Cipher rsa;
	private BufferedBlockCipher block;
	private RC4Engine stream;
	private byte[] iv;
	private int opmode;


	static void checkProvider(String provider) throws NoSuchProviderException
	{
		if (!PROVIDER.equals(provider)) throw new NoSuchProviderException(provider);
	}

	/**
	 * @return a fresh engine for a block algorithm name, or null for RC4
	 */
	static BlockCipher engineFor(String name) throws NoSuchAlgorithmException
	{
		String n = name.toUpperCase();
		if (n.equals("SEED")) return new SEEDEngine();
		if (n.matches("AES(128|192|256)?")) return new AESEngine();
		if (n.matches("ARIA(128|192|256)?")) return new ARIAEngine();
		if (n.equals("DES")) return new DESEngine();
		if (n.equals("DESEDE") || n.equals("TRIPLEDES")) return new DESedeEngine();
		if (n.equals("RC2")) return new RC2Engine();
		if (n.equals("RC4")) return null;
		throw new NoSuchAlgorithmException("Cipher " + name + " not supported");
	}

	public static Cipher getInstance(String transformation, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
	{
		checkProvider(provider);
		Cipher c = new Cipher();
		if (transformation.equals("RSA") || transformation.equals("RSA-OAEPv2_1")) {
			c.padding = transformation.equals("RSA") ? "PKCS1" : "OAEP";
			return c;
		}
		String[] parts = transformation.split("/");
		BlockCipher engine = engineFor(parts[0]);
		String mode = parts.length > 1 ? parts[1].toUpperCase() : "CBC";
		c.padding = parts.length > 2 ? parts[2].toUpperCase() : "PKCS5";
		if (engine == null) {
			c.stream = new RC4Engine();
			return c;
		}
		if (mode.equals("CBC")) engine = new CBCBlockCipher(engine);
		else if (mode.equals("OFB")) engine = new OFBBlockCipher(engine, engine.getBlockSize() * 8);
		else if (!mode.equals("ECB")) throw new NoSuchAlgorithmException("mode " + mode + " not supported");
		if (c.padding.startsWith("PKCS5") || c.padding.startsWith("PKCS7")) {
			c.block = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
		} else if (c.padding.equals("NOPADDING")) {
			c.block = new BufferedBlockCipher(engine);
		} else {
			throw new NoSuchPaddingException(c.padding);
		}
		return c;
	}

	/**
	 * Switches an RSA cipher to OAEP padding.
	 */
	public void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (!padding.equalsIgnoreCase("OAEP")) throw new NoSuchPaddingException(padding);
		this.padding = "OAEP";
	}

	public void init(int opmode, Key key) throws InvalidKeyException
	{
		try {
			init(opmode, key, null);
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		this.opmode = opmode;
		if (block == null && stream == null) {
			try {
				if (padding.equals("OAEP")) {
					rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
					rsa.init(opmode, key, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
				} else {
					rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
					rsa.init(opmode, key);
				}
			}
			catch (GeneralSecurityException e) {
				throw new InvalidKeyException(e.toString());
			}
			return;
		}
		KeyParameter keyParam = new KeyParameter(key.getEncoded());
		if (stream != null) {
			stream.init(opmode == ENCRYPT_MODE, keyParam);
			return;
		}
		int bs = block.getBlockSize();
		if (params instanceof javax.crypto.spec.IvParameterSpec) {
			byte[] given = ((javax.crypto.spec.IvParameterSpec)params).getIV();
			if (given.length < bs) throw new InvalidAlgorithmParameterException("IV too short");
			iv = Arrays.copyOf(given, bs);
		} else {
			// When no IV is given, the JDK's CBC and OFB ciphers create a random IV for encryption
			// and refuse to decrypt at all.
			iv = new byte[bs];
		}
		// An IV given to an ECB cipher is kept for getIV but never reaches the engine, whereas the
		// JDK's ECB ciphers reject an IV with InvalidAlgorithmParameterException.
		CipherParameters cp = block.getUnderlyingCipher() instanceof CBCBlockCipher
				|| block.getUnderlyingCipher() instanceof OFBBlockCipher ? new ParametersWithIV(keyParam, iv) : keyParam;
		try {
			// Any opmode other than ENCRYPT_MODE sets up decryption here, whereas the JDK's
			// Cipher.init throws InvalidParameterException for a mode outside its four.
			block.init(opmode == ENCRYPT_MODE, cp);
		}
		catch (IllegalArgumentException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public int getBlockSize()
	{
		return block != null ? block.getBlockSize() : 0;
	}

	public int getOutputSize(int inputLen)
	{
		if (block != null) return block.getOutputSize(inputLen);
		if (rsa != null) return rsa.getOutputSize(inputLen);
		return inputLen;
	}

	public byte[] getIV()
	{
		// For an ECB cipher, this returns the all-zero block that init set, where the JDK's ECB
		// ciphers return null.
		return iv == null ? null : iv.clone();
	}

	/**
	 * @return the output so far; an empty array, never null
	 */
	public byte[] update(byte[] data, int offset, int length)
	{
		if (rsa != null) {
			byte[] out = rsa.update(data, offset, length);
			return out == null ? new byte[0] : out;
		}
		if (stream != null) {
			byte[] out = new byte[length];
			stream.processBytes(data, offset, length, out, 0);
			return out;
		}
		byte[] out = new byte[block.getOutputSize(length)];
		int n = block.processBytes(data, offset, length, out, 0);
		return Arrays.copyOf(out, n);
	}

	public byte[] update(byte[] data)
	{
		return update(data, 0, data.length);
	}

	public byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException
	{
		return doFinal(new byte[0], 0, 0);
	}

	public byte[] doFinal(byte[] data) throws IllegalBlockSizeException, BadPaddingException
	{
		// A null array counts as no input here, whereas the JDK's Cipher.doFinal(byte[]) throws
		// IllegalArgumentException.
		return data == null ? doFinal() : doFinal(data, 0, data.length);
	}

	public byte[] doFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException, BadPaddingException
	{
		if (rsa != null) {
			try {
				return rsa.doFinal(data, offset, length);
			}
			catch (javax.crypto.BadPaddingException e) {
				throw new BadPaddingException(e.getMessage());
			}
			catch (javax.crypto.IllegalBlockSizeException e) {
				throw new IllegalBlockSizeException(e.getMessage());
			}
		}
		if (stream != null) return update(data, offset, length);
		byte[] out = new byte[block.getOutputSize(length)];
		int n = block.processBytes(data, offset, length, out, 0);
		try {
			n += block.doFinal(out, n);
		}
		catch (InvalidCipherTextException e) {
			throw new BadPaddingException(e.getMessage());
		}
		catch (org.bouncycastle.crypto.DataLengthException e) {
			throw new IllegalBlockSizeException(e.getMessage());
		}
		return Arrays.copyOf(out, n);
	}
}
