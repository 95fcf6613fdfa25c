/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package signgate.core.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import signgate.core.provider.rsa.RSAPrivateCrtKey;
import signgate.core.provider.rsa.RSAPublicKey;

/**
 * The "SignGATE_advance" JCA provider: KeyPairGenerator and KeyFactory "RSA", whose keys are the
 * signgate.core.provider.rsa classes, Cipher "RSA-OAEPv2_1", and AlgorithmParameters holding the IV of the block
 * ciphers ("SEED", "SEED/CBC", "AES128/CBC", "DES/OFB", ...), read from the DER of an OCTET
 * STRING.
 */
public class SignGATE extends Provider
{
	/** The BouncyCastle provider that the stand-in's services hand on to. */
	public static final Provider BC = new BouncyCastleProvider();

	public SignGATE()
	{
		super("SignGATE_advance", 1.0, "stand-in for the signgate.core provider");
		put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
		put("KeyFactory.RSA", RSAKeyFactory.class.getName());
		put("Cipher.RSA-OAEPv2_1", OaepCipher.class.getName());
		String[] algs = { "SEED", "ARIA", "ARIA128", "ARIA192", "ARIA256", "AES", "AES128", "AES192", "AES256", "DES", "DESede", "RC2" };
		String[] modes = { "", "/CBC", "/OFB" };
		for (int i = 0; i < algs.length; i++) {
			for (int j = 0; j < modes.length; j++) {
				put("AlgorithmParameters." + algs[i] + modes[j], IvParameters.class.getName());
			}
		}
	}

	public static void addProvider()
	{
		if (Security.getProvider("SignGATE_advance") == null) Security.addProvider(new SignGATE());
	}

	public static class RSAKeyPairGenerator extends KeyPairGeneratorSpi
	{
		private final KeyPairGenerator gen;

		public RSAKeyPairGenerator() throws Exception
		{
			gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		}

		public void initialize(int keysize, SecureRandom random)
		{
			gen.initialize(keysize, random);
		}

		public KeyPair generateKeyPair()
		{
			KeyPair kp = gen.generateKeyPair();
			try {
				PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(kp.getPrivate().getEncoded()));
				return new KeyPair(new RSAPublicKey(kp.getPublic().getEncoded()),
						new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded()));
			}
			catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	public static class RSAKeyFactory extends KeyFactorySpi
	{
		protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException
		{
			if (!(spec instanceof X509EncodedKeySpec)) throw new InvalidKeySpecException("X509EncodedKeySpec expected");
			try {
				return new RSAPublicKey(((X509EncodedKeySpec)spec).getEncoded());
			}
			catch (RuntimeException e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}

		protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException
		{
			if (!(spec instanceof PKCS8EncodedKeySpec)) throw new InvalidKeySpecException("PKCS8EncodedKeySpec expected");
			try {
				PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(((PKCS8EncodedKeySpec)spec).getEncoded()));
				return new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded());
			}
			catch (Exception e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}

		protected KeySpec engineGetKeySpec(Key key, Class spec) throws InvalidKeySpecException
		{
			if (spec.isAssignableFrom(X509EncodedKeySpec.class)) return new X509EncodedKeySpec(key.getEncoded());
			if (spec.isAssignableFrom(PKCS8EncodedKeySpec.class)) return new PKCS8EncodedKeySpec(key.getEncoded());
			throw new InvalidKeySpecException("unsupported spec " + spec);
		}

		protected Key engineTranslateKey(Key key)
		{
			return key;
		}
	}

	/** Cipher "RSA-OAEPv2_1": RSA with OAEP, SHA-1 and MGF1 with SHA-1, as its Cipher class does. */
	public static class OaepCipher extends CipherSpi
	{
		private final Cipher rsa;

		public OaepCipher() throws Exception
		{
			rsa = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
		}

		protected void engineSetMode(String mode) throws NoSuchAlgorithmException
		{
			throw new NoSuchAlgorithmException(mode);
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException
		{
			throw new NoSuchPaddingException(padding);
		}

		protected int engineGetBlockSize()
		{
			return 0;
		}

		protected int engineGetOutputSize(int inputLen)
		{
			return rsa.getOutputSize(inputLen);
		}

		protected byte[] engineGetIV()
		{
			return null;
		}

		protected AlgorithmParameters engineGetParameters()
		{
			return rsa.getParameters();
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
		{
			try {
				rsa.init(opmode, key, OAEPParameterSpec.DEFAULT, random);
			}
			catch (InvalidAlgorithmParameterException e) {
				throw new InvalidKeyException(e.toString());
			}
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException
		{
			engineInit(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException
		{
			engineInit(opmode, key, random);
		}

		protected byte[] engineUpdate(byte[] input, int offset, int len)
		{
			return rsa.update(input, offset, len);
		}

		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException
		{
			return rsa.update(input, offset, len, output, outOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException
		{
			return rsa.doFinal(input, offset, len);
		}

		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
		{
			return rsa.doFinal(input, offset, len, output, outOffset);
		}
	}

	public static class IvParameters extends AlgorithmParametersSpi
	{
		private byte[] iv;

		protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException
		{
			if (!(spec instanceof IvParameterSpec)) throw new InvalidParameterSpecException("IvParameterSpec expected");
			iv = ((IvParameterSpec)spec).getIV();
		}

		protected void engineInit(byte[] params) throws IOException
		{
			iv = ASN1OctetString.getInstance(ASN1Object.fromByteArray(params)).getOctets();
		}

		protected void engineInit(byte[] params, String format) throws IOException
		{
			engineInit(params);
		}

		protected AlgorithmParameterSpec engineGetParameterSpec(Class spec) throws InvalidParameterSpecException
		{
			if (!spec.isAssignableFrom(IvParameterSpec.class)) throw new InvalidParameterSpecException("unsupported spec " + spec);
			return new IvParameterSpec(iv);
		}

		protected byte[] engineGetEncoded()
		{
			return new DEROctetString(iv).getDEREncoded();
		}

		protected byte[] engineGetEncoded(String format)
		{
			return engineGetEncoded();
		}

		protected String engineToString()
		{
			return "IV of " + iv.length + " bytes";
		}
	}
}
