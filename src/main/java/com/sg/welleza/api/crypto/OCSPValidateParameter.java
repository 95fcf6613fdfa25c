package com.sg.welleza.api.crypto;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.HashMap;

/**
 * this class describes OCSP certificate validation parameters.
 *
 * @see SGCertValidator
 * @see CertValidatorSPI
 * @see ValidateParameter
 */
public class OCSPValidateParameter extends ValidateParameter {
    public static final int LOGIN_TYPE_SIGN     = 1 ;
    public static final int LOGIN_TYPE_PASSWORD = 2 ;

    /**
     * 0 until setCertificate or setAccount is called; whichever is called last decides the login
     * type.
     */
    private int loginType = 0 ;

    SGCertificate ocspCert ;
    SGPrivateKey ocspPrivKey ;
    String url = null ;
    String id  = null ;
    String password = null ;

    /**
     * Constructs with default parameter.
     */
    public OCSPValidateParameter() {
        // No address, and port -1.
        this(null, -1);
    }

    /**
	 *
	 * Constructs with a new URL for OCSP service.
	 *
     * @param           url the new URL for OCSP service.
     */
    public OCSPValidateParameter(String url) {
        // The address is left null and the port fixed at 80; the service is identified by url.
        this(null, 80);
        this.url = url ;
    }

    /**
	 * Constructs with the IP and port of the OCSP service.
     *
     * @param           specifiedIP new IP for OCSP service.
     * @param           specifiedPort a new port No.
     * @see             SGCertValidator
     * @see             CertValidatorSPI
     * @see             ValidateParameter
     */
    public OCSPValidateParameter(String specifiedIP, int specifiedPort) {
        // url stays null with this constructor.
        super(specifiedIP, specifiedPort);
    }

    /**
     * Switches the login type to signing, but any id and password set earlier stay stored.
     */
    public void setCertificate(SGPrivateKey priv, SGCertificate cert) {
        this.loginType = LOGIN_TYPE_SIGN ;
        this.ocspCert = cert ;
        this.ocspPrivKey = priv ;
    }

    /**
	 * 이 OCSP 접속을 위해 사용되는 Certificate 을 반환한다.
	 * returns the certificate that is used for OCSP access.
	 *
	 * @return			OCSP certificate
     * @see             SGCertValidator
     * @see             CertValidatorSPI
     * @see             ValidateParameter
     */
    public SGCertificate getOcspCertificate() {
        return this.ocspCert ;
    }

    /**
	 * 사용자의 이 OCSP 접속을 위해 사용되는 개인 signature Key 를 반환한다.
	 * returns private signature key that is used for user's OCSP access.
	 *
	 * @return			Default값은 <i>null</i> 이다.<br>
	 * Default is <i>null</i>.<br>
	 * @see CertValidatorSPI
     * @see             ValidateParameter
     */
    public SGPrivateKey getOscpPrivateKey() {
        return this.ocspPrivKey ;
    }

    /**
	 * 이 OCSP 접속을 위해 사용되는 URL 을 반환한다.
	 * returns URL that is used for OCSP access
	 *
	 * @return			Default 값은 <i>null</i> 이다.
	 * @see             SGCertValidator
     * @see             CertValidatorSPI
     * @see             ValidateParameter
     * @see             #setOcspServer(String, String)
	 */
    public String getURL() {
        return this.url ;
    }

    
    /**
     * Keys are matched by exact string equality, so a DN written with different spacing or case is
     * a different entry. A second call for the same DN replaces the earlier URL.
     */
    private HashMap map = new HashMap();

    /**
     * 발급자 DN 의 OCSP 서버 URL 을 설정한다.
	 * Sets up the OCSP server URL of an issuer DN.
	 *
	 * @param           issuerDN 발급자 DN (issuer DN)
	 * @param           ocspURL OCSP server URL of issuer DN.
     */
    public void setOcspServer(String issuerDN, String ocspURL) {
        map.put(issuerDN, ocspURL) ;
    }

    /**
     * 발급자 DN 의 OCSP 서버 URL 을 반환한다.
	 * returns the OCSP server URL of issuer DN. <br>
     *
     * @param           issuerDN 특정 발급자 DN
	 *							The issuer DN of certification's issuer.
     * @return 		    OCSP server URL of the issuer DN.
     */
    public String getURL(String issuerDN) {
        // Returns null for an issuer never registered. This lookup is independent of getURL().
        return (String) map.get(issuerDN) ;
    }
    
    /**
	 * 비밀번호를 반환한다.
	 * Return password.
     *
	 * @return 		    (OCSP 서버에 로그인 하기 위해 사용한다.)
	 *					Return password that can be used to login into OCSP server.
     */
    public String getPassword() {
        return this.password ;
    }
    /**
     * ID 를 반환한다.
	 * Return ID.
     *
     * @return          (OCSP 서버에 로그인 하기 위해 사용한다.)
					Return ID that can be used to login into OCSP server.
     */
    public String getId() {
        return this.id ;
    }
    /**
     * OCSP 서버의 접속 ID 와 비밀번호를 설정한다.
	 * Set up access ID and password of OCSP servers.
     *
     * @param           id  OCSP 서버 접속 ID
	 *						ID that accesses OCSP server.
     * @param           pwd OCSP 서버 접속 비밀번호
	 *						Password that accesses OCSP server.
     */
    public void setAccount(String id, String pwd) {
        // Switches the login type to password, but any certificate and key set earlier stay
        // stored.
        this.loginType = LOGIN_TYPE_PASSWORD ;
        this.id = id ;
        this.password = pwd ;
    }

    /**
	 * Returns how to log in into OCSP server.
     *
     * @return 		    OCSP로 로그인 하는 법을 반환한다.<br>
     * @see         #LOGIN_TYPE_SIGN
     * @see         #LOGIN_TYPE_PASSWORD
     */
    public int getLoginType() {
        return this.loginType ;
    }
}
