/*
 * Key type names; SGKeyFactory compares a trimmed, upper-cased type string against these to choose
 * its key factory.
 */
package com.sg.welleza.api.key;

/**
 * SGPrivateKey에서 구현되어야 하는 key의 타입을 나타낸다.
 */

public interface SupportKeyIdentification {
	public String NPKI_TYPE = "NPKI";
	public String GPKI_TYPE = "GPKI";
	public String EPKI_TYPE = "EPKI";
	public String HSM_TYPE = "HSM";
	public String TZ_TYPE = "TZ";
	public String BIO_TYPE = "BIO";
	public String RAW_TYPE = "RAW";
	public String JCE_TYPE = "JCE";
}
