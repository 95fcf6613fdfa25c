/*
 * Stand-in for the outside crypto library signgate.core, which no package registry
 * serves: only the members this project calls, on BouncyCastle 1.46's ASN.1 classes.
 */
package signgate.core.provider.rsa;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An RSA public key made from its DER: a SubjectPublicKeyInfo or a PKCS#1 RSAPublicKey.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey
{
	private final BigInteger modulus;
	private final BigInteger publicExponent;

	public RSAPublicKey(byte[] encoded)
	{
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
			RSAPublicKeyStructure rsa = seq.getObjectAt(0) instanceof ASN1Sequence
					? new RSAPublicKeyStructure((ASN1Sequence)new SubjectPublicKeyInfo(seq).getPublicKey())
					: new RSAPublicKeyStructure(seq);
			modulus = rsa.getModulus();
			publicExponent = rsa.getPublicExponent();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("invalid RSA public key: " + e.getMessage());
		}
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new RSAPublicKeyStructure(modulus, publicExponent)).getDEREncoded();
	}
}
