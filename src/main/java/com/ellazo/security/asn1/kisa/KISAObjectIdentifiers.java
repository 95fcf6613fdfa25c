/*
 * Extends BouncyCastle's KISA identifier interface, so one import gives both sets of constants. It
 * adds the identity-check identifiers, where id_VID and id_randomNum extend the
 * id_kisa_identifyData arc, and a family of biometric key types.
 */
package com.ellazo.security.asn1.kisa;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * BouncyCastle's KISA identifiers and the identity-check (VID) ones. The biometric key types
 * (id_FingerPrint ... id_PIN) are this library's own identifiers, numbered as SGKeyCode's
 * BioInfo_*_Sign codes.
 */
public interface KISAObjectIdentifiers extends org.bouncycastle.asn1.kisa.KISAObjectIdentifiers {
	public static final DERObjectIdentifier id_kisa_identifyData = new DERObjectIdentifier("1.2.410.200004.10.1.1");
	public static final DERObjectIdentifier id_VID = new DERObjectIdentifier("1.2.410.200004.10.1.1.1");
	public static final DERObjectIdentifier id_randomNum = new DERObjectIdentifier("1.2.410.200004.10.1.1.3");

	/**
	 * bioInfo is a plain String so the eight biometric identifiers can be built by appending ".2"
	 * through ".9". Changing it moves all eight.
	 */
	public static final String bioInfo = "1.2.410.200004.10.3";
	public static final DERObjectIdentifier id_FingerPrint = new DERObjectIdentifier(bioInfo + ".2");
	public static final DERObjectIdentifier id_FacePrint = new DERObjectIdentifier(bioInfo + ".3");
	public static final DERObjectIdentifier id_VoicePrint = new DERObjectIdentifier(bioInfo + ".4");
	public static final DERObjectIdentifier id_EyePrint = new DERObjectIdentifier(bioInfo + ".5");
	public static final DERObjectIdentifier id_IrisPrint = new DERObjectIdentifier(bioInfo + ".6");
	public static final DERObjectIdentifier id_HandPrint = new DERObjectIdentifier(bioInfo + ".7");
	public static final DERObjectIdentifier id_ActofSign = new DERObjectIdentifier(bioInfo + ".8");
	public static final DERObjectIdentifier id_PIN = new DERObjectIdentifier(bioInfo + ".9");
}
