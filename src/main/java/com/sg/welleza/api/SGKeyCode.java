package com.sg.welleza.api;

/**
 * The int codes repeat across groups (SIGN and CRL_FROM_CACHE are both 0), so a value has meaning
 * only within its own group.
 */
public class SGKeyCode
{
	// Sign Cert 또는 Km Cert 구분
	public static final int SIGN = 0;
	public static final int KM = 1;
	
	// CRL 을 가져오는 위치 구분
	public static final int CRL_FROM_CACHE = 0;
	public static final int CRL_FROM_LDAP = 1;
	
	// 암호화/복호화 구분
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
	
	// KISA, DOCSIS 구분
	public static final int DOCSIS_TYPE = 3;
	public static final int NORMAL_TYPE = 4;
	
	public static final int CMS_SIGN_MODE = 1;
	public static final int CMS_ADDSIGN_MODE = 2;
	public static final int CMS_VERIFY_MODE = 3;
	public static final int CMS_ENCRYPT_MODE = 4;
	public static final int CMS_DECRYPT_MODE = 5;
	public static final int CMS_SIGN_ENCRYPT_MODE = 6;
	public static final int CMS_DECRYPT_VERIFY_MODE = 7;
	
	public static final String CRYPTO_TYPE_SIGNER = "Signer";
	public static final String CRYPTO_TYPE_CIPHER = "Cipher";
	
	/**
	 * SGAPI.init looks for an installed provider under this name before it registers SignGATE.
	 */
	public static final String SIGNGATE_PROVIDER_NAME = "SignGATE_advance";
	
	// Compression 모드
	public static final int COMPRESS_MODE = 1;
	public static final int DECOMPRESS_MODE = 2;
	
    /**
     * This is a slash-separated path, not a dotted package name.
     */
    public static final String OPEN_EWS_API_PACKAGE = "com/sg/welleza/api/exception/resource";
    
    //	사인 데이터의 생체정보 타입
	public static final int BioInfo_FingerPrint_Sign = 2;       // 지문 사인 데이터
	public static final int BioInfo_FacePrint_Sign = 3;     	// 안면 사인 데이터
	public static final int BioInfo_VoicePrint_Sign = 4;        // 음성 생체 사인 데이터
	public static final int BioInfo_EyePrint_Sign = 5;      	// 눈 생체 사인 데이터
	public static final int BioInfo_IrisPrint_Sign = 6;     	// 홍채 생채 사인 데이터
	public static final int BioInfo_HandPrint_Sign = 7;     	// 손 생체 사인 데이터
	public static final int BioInfo_ActofSign_Sign = 8;     	// 서명 생체 사인 데이터
	public static final int BioInfo_PIN_Sign = 9;           	// 입력 값 생채 사인 데이터
}
