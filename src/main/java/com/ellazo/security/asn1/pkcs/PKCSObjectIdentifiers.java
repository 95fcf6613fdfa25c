package com.ellazo.security.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * BouncyCastle's PKCS identifiers and the password-based MAC of CMP (RFC 4210).
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
	public static final DERObjectIdentifier id_PasswordBasedMAC = new DERObjectIdentifier("1.2.840.113533.7.66.13");
}
