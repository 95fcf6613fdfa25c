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
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private key made from its PKCS#1 RSAPrivateKey DER; encoded as PKCS#8.
 */
public class RSAPrivateCrtKey implements java.security.interfaces.RSAPrivateCrtKey
{
	private final RSAPrivateKeyStructure key;

	public RSAPrivateCrtKey(byte[] pkcs1)
	{
		try {
			key = new RSAPrivateKeyStructure(ASN1Sequence.getInstance(ASN1Object.fromByteArray(pkcs1)));
		}
		catch (IOException e) {
			throw new IllegalArgumentException("invalid RSA private key: " + e.getMessage());
		}
	}

	public BigInteger getModulus() { return key.getModulus(); }
	public BigInteger getPublicExponent() { return key.getPublicExponent(); }
	public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }
	public BigInteger getPrimeP() { return key.getPrime1(); }
	public BigInteger getPrimeQ() { return key.getPrime2(); }
	public BigInteger getPrimeExponentP() { return key.getExponent1(); }
	public BigInteger getPrimeExponentQ() { return key.getExponent2(); }
	public BigInteger getCrtCoefficient() { return key.getCoefficient(); }

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				key.getDERObject()).getDEREncoded();
	}
}
