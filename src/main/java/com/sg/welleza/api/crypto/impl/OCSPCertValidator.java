/*
 * Checks whether a certificate has been revoked by asking an OCSP responder over HTTP. The
 * constructor reads defaults from CryptoConfig, and init lets an OCSPValidateParameter override
 * the URL, the timeout and the login mode. validate builds a request that holds a SHA-1 CertID and
 * a fresh random nonce, signs it if a signing certificate and key are set, and POSTs it. It then
 * decodes the reply, verifies the reply's signature and the responder's certificate chain, and
 * checks the responder's key usage, the nonce, and the status and times for each certificate. The
 * nonce, the issuer name hash and the revocation records are kept in instance fields between
 * building the request and checking the reply.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.OcspValidation;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.SGKeyCode;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGCertValidator;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.SSLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class OCSPCertValidator implements CertValidatorSPI {

	/**
	 * Number of random bytes in each request nonce. getTBSRequest generates it and verifyNonce
	 * compares it with the responder's echo.
	 */
	static final int NONCE_LENGTH = 16;

	private OCSPValidateParameter validateParam = null;
	/**
	 * Timeout in milliseconds, used for both the connect and read timeouts in doPost. It is
	 * replaced by the configured value and then by any positive timeout passed to init.
	 */
	private int timeout = 4000;
	/**
	 * CRL-based validator that is applied only to the responder's certificate chain, never to the
	 * target certificate.
	 */
	private SGCertValidator certValidator =  new SGCertValidator(SGCertValidator.TYPE_CRL);
	/**
	 * Null means downloadResponse looks for a URL in the certificate, and then in the parameter by
	 * issuer DN.
	 */
	private String connectionUrl = null;

	/**
	 * When both the certificate and the key are set, requests are signed and doPost sends no Basic
	 * authorization header.
	 */
	private SGCertificate signingCert = null;
	private SGPrivateKey signingKey = null;

	/**
	 * Sent as Basic credentials only while the signing certificate and key are both null.
	 */
	private String loginId = null;
	private String loginPass = null;

	/**
	 * Reads defaults only when a CryptoConfig with OCSP settings exists. "sign" loads the
	 * certificate and key under the configured id, and "password" copies the login pair. Any other
	 * type leaves both modes unset.
	 */
	public OCSPCertValidator() {
		if ( CryptoConfig.getInstance() != null && CryptoConfig.getInstance().getOcspValidation() != null ) {
			OcspValidation ocspConfig = CryptoConfig.getInstance().getOcspValidation();

			timeout = ocspConfig.getConnectionTimeout();
			connectionUrl = ocspConfig.getConnectionUrl();

			if ( ocspConfig.getAuthenticationType().equals("sign") ) {
				try {
					signingCert = SGCertificateFactory.getInstance().generateCertificate(ocspConfig.getSignCertificateId(), SGKeyCode.SIGN);
					signingKey = SGKeyFactory.getInstance().generatePrivate(ocspConfig.getSignCertificateId(), SGKeyCode.SIGN);

				} catch ( SGCryptoException e ) {
					// The constructor declares no checked exceptions, so the load failure is
					// rethrown unchecked, with the original exception kept as its cause.
					IllegalStateException ex = new IllegalStateException(e.toString());
					ex.initCause(e);
					throw ex;
				}

			} else if ( ocspConfig.getAuthenticationType().equals("password") ) {
				loginId = ocspConfig.getLoginId();
				loginPass = ocspConfig.getPassword();
			}
		}
	}


	/**
	 * Rejects any other parameter type. A null URL or a non-positive timeout keeps the values from
	 * the constructor. Each login mode clears the other mode's fields, so doPost never sees both.
	 * Any other login type leaves the credentials unchanged.
	 */
	public void init(ValidateParameter param) throws CertValidatorException {
		if ( !(param instanceof OCSPValidateParameter) ) {
			throw new CertValidatorException("Illegal ValidateParameter because it is not OCSPValidateParameter.");
		}
		this.validateParam = (OCSPValidateParameter)param;

		if ( this.validateParam.getURL() != null ) {
			this.connectionUrl = this.validateParam.getURL();
		}

		if ( this.validateParam.getTimeout() > 0 ) {
			this.timeout = this.validateParam.getTimeout();
		}

		// Login Type 설정 (1: 인증서 서명, 2: ID/Password)
		if ( this.validateParam.getLoginType() == OCSPValidateParameter.LOGIN_TYPE_SIGN ) {
			this.signingCert = this.validateParam.getOcspCertificate();
			this.signingKey = this.validateParam.getOscpPrivateKey();

			this.loginId = null;
			this.loginPass = null;

		} else if ( this.validateParam.getLoginType() == OCSPValidateParameter.LOGIN_TYPE_PASSWORD ) {
			this.signingCert = null;
			this.signingKey = null;

			this.loginId = this.validateParam.getId();
			this.loginPass = this.validateParam.getPassword();
		}
	}

	/**
	 * A null list returns without any check. An empty list throws IndexOutOfBoundsException from
	 * get(0). Only the first certificate is checked.
	 */
	public void validate(List certs) throws CertValidatorException {
		if ( certs == null ) {
			return;
		}

		// 전체 인증서로 OCSP인증을 할 필요가 없다(공인인증서인 경우 사용자 인증서가 첫번째에 존재한다)
		validate((SGCertificate)certs.get(0));
	}

	/**
	 * Maps the OCSPResponseStatus values. Status 4 is not listed, so it falls through to the
	 * unknown message, as do 7 and anything else.
	 */
	private static String getResponseStatusMessage(int statusCode) {
		switch ( statusCode ) {
		case 0 :
			return "Response has valid confirmations";
		case 1 :
			return "Illegal confirmation request";
		case 2 :
			return "Internal error in issuer";
		case 3 :
			return "Try again later";
		case 5 :
			return "Must sign the request";
		case 6 :
			return "Request unauthorized";
		}
		return "The unknown status code has been responsed!";
	}

	/**
	 * The steps run in order: build and encode the request, download the reply, decode it, and
	 * then run the checks. Each check throws a CertValidatorException, so returning normally means
	 * the certificate passed.
	 */
	public void validate(SGCertificate targetCert) throws CertValidatorException {
		OCSPRequest ocspRequest = null;

		try {
			ocspRequest = getOCSPRequest(new SGCertificate[] {targetCert});

		} catch ( Exception ex ) {
			throw new CertValidatorException(ex);
		}

		byte[] ocspRequestBytes = null;
		try {
			// The DER encoding becomes the POST body as-is.
			ocspRequestBytes = ocspRequest.getEncoded();

		} catch ( IOException e ) {
			throw new CertValidatorException(e);
		}

		byte[] respData = null;
		try {
			respData = downloadResponse(targetCert, ocspRequestBytes);

		} catch ( CertValidatorException ex ) {
			throw ex;

		} catch ( Exception ex ) {
			throw new CertValidatorException(ex);
		}

		BasicOCSPResponse basicResp = null;
		try {
			OCSPResponse ocspResponse = OCSPResponse.getInstance(ASN1Object.fromByteArray(respData));

			// Status Code Check
			if ( ocspResponse.getResponseStatus().getValue().intValue() != 0 ) {
				throw new CertValidatorException("Failed in certificate verification. [Response Message: "
						+ getResponseStatusMessage(ocspResponse.getResponseStatus().getValue().intValue()) + "]");
			}

			// Only the basic response type is decoded. Any other type is rejected rather than
			// parsed.
			if ( !ocspResponse.getResponseBytes().getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic) ) {
				throw new CertValidatorException("Failed in certificate verification because the unknown response type has been responsed. [type: "
						+ ocspResponse.getResponseBytes().getResponseType().getId() + "]");
			}

			// responseBytes wraps the BasicOCSPResponse DER inside an OCTET STRING, so its octets
			// are decoded a second time.
			basicResp = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(
					ocspResponse.getResponseBytes()
						.getResponse().getOctets()
					));

		} catch (IOException ex) {
			throw new CertValidatorException("Failed in decode the response data.", ex);
		}

		try {
			// 서명 검증과 함께 서버 인증서 정보 return
			SGCertificate[] serverCertChain = verifySignature(basicResp);
			if ( serverCertChain == null ) {
				throw new CertValidatorException("A digital signature of response message is wrong.");
			}

			// 1. OCSPResponder의 서버 인증서 유효성 검증
			try {
				// The responder's chain must pass CRL validation before its statements about the
				// target are trusted.
				this.certValidator.validate(serverCertChain);
			} catch ( CertValidatorException ex ) {
				throw new CertValidatorException("Failed in certificate verification of OCSP server.", ex);
			}

			// 2. OCSPResponder의 생성자 확인
			if ( !isCorrectResponder( serverCertChain[0] ) ) {
				throw new CertValidatorException("generated message from respondents without authority.");
			}

			// 3. Nonce값 비교를 수행한다.
			if ( !verifyNonce(basicResp) ) {
				throw new CertValidatorException("Random number of request and response does not agreement.");
			}

			// 4. 인증서 상태를 검증한다.
			if ( !verifyCertStatus(ocspRequest, basicResp) ) {
				throw new CertValidatorException(((RevokedCertInfo)this.revokedInfos.get(0)).toString());
			}

		} catch ( CertValidatorException ex ) {
			// Rethrown unchanged so that messages from the checks above are not wrapped a second
			// time by the generic catch.
			throw ex;

		} catch ( Exception ex ) {
			throw new CertValidatorException(ex);
		}
	}

	/**
	 * Builds a CertID. The issuer name hash is a SHA-1 digest of the DER issuer name. The issuer
	 * key hash is taken from the target's authority key identifier rather than computed. The
	 * serial string is parsed as a decimal BigInteger. A target that is not an NPKICertificate
	 * fails the cast with ClassCastException.
	 */
	private Request getRequest(SGCertificate targetCert) throws SGCryptoException {
		NPKICertificate cert = (NPKICertificate)targetCert;

		// CertID 생성
		SGMessageDigest digester = new SGMessageDigest("SHA1");
		digester.update(targetCert.getX509Certificate().getIssuerX500Principal().getEncoded());
		// Also kept in a field. Each call overwrites it, so after a multi-certificate request it
		// holds the last issuer's hash.
		this.issuerNameHash = digester.digest();

		// SHA1 AlgorithmIdentifier
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier("1.3.14.3.2.26");
		DEROctetString issuerNameHash = new DEROctetString(this.issuerNameHash);
		DEROctetString issuerKeyHash = new DEROctetString(cert.getExtension().getAuthorityKeyIdentifier());
		DERInteger serialNumber = new DERInteger(new BigInteger(targetCert.getSerialNumber()));

		return new Request(new CertID(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber), null);
	}

	private TBSRequest getTBSRequest(SGCertificate[] targetCerts, SGCertificate ocspCert) throws SGCryptoException {
		// The requestor name is set only for signed requests, taken from the signing certificate's
		// subject DN.
		GeneralName generalName = ( ocspCert != null ) ? new GeneralName(new X509Name(true, ocspCert.getSubjectDN())) : null;

		ASN1EncodableVector v = new ASN1EncodableVector();
		for ( int i = 0; i < targetCerts.length; i++ ) {
			v.add(getRequest(targetCerts[i]));
		}

		DERSequence requestList = new DERSequence(v);

		// request extensions 생성
		Vector oids = new Vector();
		Vector values = new Vector();

		oids.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A fresh nonce is made for every request, replacing the one verifyNonce will compare
		// against.
		this.requestNonce = SGRandom.generateRandom(NONCE_LENGTH); // request nonce

		// The extension value is an OCTET STRING holding the DER of another OCTET STRING with the
		// raw nonce. verifyNonce unwraps the inner one.
		values.addElement(new X509Extension(false, new DEROctetString(new DEROctetString(this.requestNonce))));

		X509Extensions requestExtensions = new X509Extensions(oids, values);

		return new TBSRequest(generalName, requestList, requestExtensions);
	}

	private byte[] issuerNameHash = null;
	private byte[] requestNonce = null;

	/**
	 * Signs only when both the key and the certificate are present. The algorithm follows the
	 * first target certificate's own signature algorithm: SHA256withRSA pairs with its OID, and
	 * anything else falls back to SHA1withRSA. The signature covers the DER TBSRequest, and the
	 * signing certificate is attached in the certs sequence.
	 */
	private OCSPRequest getOCSPRequest(SGCertificate[] targetCerts) throws SGCryptoException, IOException {
		TBSRequest tbsRequest = getTBSRequest(targetCerts, signingCert);

		if ( signingKey != null && signingCert != null ) {
			SGSigner su = null;
			AlgorithmIdentifier signatureAlgorithm = null;

			if ( targetCerts[0].getSigAlgName().equalsIgnoreCase("SHA256withRSA") ) {
				signatureAlgorithm = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				su = new SGSigner("SHA256withRSA");

			} else {
				signatureAlgorithm = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				su = new SGSigner("SHA1withRSA");
			}

			su.init(signingKey, signingCert);

			su.update(tbsRequest.getEncoded());

			DERBitString signature = new DERBitString(su.sign());

			ASN1EncodableVector v = new ASN1EncodableVector();
			// The encoded certificate is parsed back into an ASN.1 object so it can be placed in
			// the DER sequence.
			v.add(ASN1Object.fromByteArray(signingCert.getEncoded()));
			DERSequence certs = new DERSequence(v);

			return new OCSPRequest(tbsRequest, new Signature(signatureAlgorithm, signature, certs));

		} else {
			return new OCSPRequest(tbsRequest, null);
		}
	}

	/**
	 * OCSP Server에 Request를 POST로 전송하고 Response를 받는다.
	 */
	private byte[] downloadResponse(SGCertificate cert, byte[] ocspRequestBytes) throws IOException, CertValidatorException {
		// The parameter's URL, else the configured one (see init), else the certificate's own.
		String ocspServer = this.connectionUrl;
		// Fallback order: the certificate's AIA OCSP location, then the parameter's URL for the
		// issuer DN. A null from both aborts the request.
		if ( ocspServer == null) {
			ocspServer = getOcspLocation(cert) != null ? getOcspLocation(cert) : validateParam.getURL(cert.getIssuerDN());
			if ( ocspServer == null ) {
				throw new CertValidatorException("The URL for OCSP isn't found!");
			}
		}

		// protocol이 없는 경우 http://를 붙여준다
		if ( ocspServer.indexOf("://") == -1 ) {
			ocspServer = "http://" + ocspServer;
		}

		return doPost(ocspServer, ocspRequestBytes);
	}

	/**
	 * @return the OCSP access location of the certificate's authority information access, if any
	 */
	private String getOcspLocation(SGCertificate cert) {
		// getExtensionValue returns the extension wrapped in an extra OCTET STRING, and
		// fromExtensionValue strips that wrapper before parsing the AIA.
		byte[] ext = cert.getX509Certificate().getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		try {
			AccessDescription[] ad = ext == null ? new AccessDescription[0]
					: AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getAccessDescriptions();
			for ( int i = 0; i < ad.length; i++ ) {
				// The first OCSP access description wins, and caIssuers entries are skipped. A
				// certificate without AIA returns null.
				if ( ad[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp) ) return ad[i].getAccessLocation().getName().toString();
			}
		} catch ( IOException e ) {
			// an unreadable extension names no responder
		}
		return null;
	}

	/**
	 * HttpURLConnection GET 방식 메소드
	 * @param connectUrl 접속 가능한 URL
	 **/
	private byte[] doGet(String connectUrl, byte[] requestData) throws CertValidatorException {
		HttpURLConnection htconn = null;

		try {
			// The response must be HTTP 200, and the whole body is read. The connection is
			// disconnected in finally on every path.
			URL url = new URL (connectUrl + "?" + URLEncoder.encode(SGBase64.encode(requestData)).length());

			htconn = (HttpURLConnection)url.openConnection();
			htconn.setRequestMethod("GET");
			htconn.setDoInput(true);

			int resCode = htconn.getResponseCode();

            if (resCode != HttpURLConnection.HTTP_OK) {
            	throw new CertValidatorException("POST Error : " + htconn.getResponseMessage());
            }

            // 스트림 관련 선언
            InputStream is = htconn.getInputStream();

            return is.readAllBytes();

		} catch ( ConnectException ex ) { // 인증서를 받아오는 URL이 접속하지 못할때 Exception 발생할때
			// A refused or unreachable connection is reported under the URL. Every other failure
			// gets the generic message.
			throw new CertValidatorException(connectUrl + " connection timeout.", ex);

		} catch (Exception ex) {
			throw new CertValidatorException("While got Response, an error occurred.", ex);

		} finally {
			try {
				if ( htconn != null )
					htconn.disconnect();
			} catch ( Exception ce ) {
			} finally {
				htconn = null;
			}
        }
	}

	/**
	 * Sends the DER request as an application/ocsp-request POST. It accepts only HTTP 200 with a
	 * Content-Type exactly equal to application/ocsp-response, so a value with parameters such as
	 * a charset is rejected. The body is read to end of stream. Streams are closed in finally.
	 */
	byte[] doPost(String connectUrl, byte[] requestData) throws CertValidatorException {
		HttpURLConnection htconn = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			URL url = new URL(connectUrl);
			htconn = (HttpURLConnection)url.openConnection();
            
            if ( (htconn instanceof HttpsURLConnection) ) {
            	// HTTPS connections get their trust manager from SSLUtils before connecting.
            	SSLUtils.setTrustManager((HttpsURLConnection)htconn);
			}

			// A non-positive timeout skips both setters, leaving the connection's defaults.
			if ( this.timeout > 0 ) {
				htconn.setConnectTimeout(this.timeout);
				htconn.setReadTimeout(this.timeout);
			}
			htconn.setUseCaches(false);
			htconn.setDoOutput(true);
			htconn.setDoInput(true);

			htconn.setRequestMethod("POST");

			// POST 방식에서는 OCSP Request를 "application/ocsp-request" media type으로 전송한다
			htconn.setRequestProperty("content-type", "application/ocsp-request");

			// ID/Password 방식인 경우 Basic 인증 헤더를 추가한다
			if ( this.signingCert == null && this.signingKey == null && this.loginId != null && this.loginPass != null ) {
				// The credentials are joined as id:password and Base64-encoded.
				htconn.setRequestProperty("Authorization", "Basic " + SGBase64.encode(this.loginId + ":" + this.loginPass));
			}

			htconn.connect();

			htconn.setInstanceFollowRedirects(true);

			out = new BufferedOutputStream(htconn.getOutputStream(), 1024);
			out.write(requestData);
			out.flush();

            // getResponseCode sends the written body and waits for the status line.
            if ( htconn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
            	throw new CertValidatorException("Illegal response has returned. [code: " + htconn.getResponseCode() + ", msg:" + htconn.getResponseMessage() + "]");
            }

            // OCSP Response는 "application/ocsp-response" media type이어야 한다
            String responseContentType = htconn.getHeaderField("Content-Type");
            if ( responseContentType == null || !responseContentType.equals("application/ocsp-response") ) {
            	throw new CertValidatorException("Illegal content-type of the response. [content-type: " + responseContentType + "]");
            }

            // 스트림 관련 선언
            in = new BufferedInputStream(htconn.getInputStream(), 1024);

            // 응답 길이(Content-Length)가 없어도 스트림 끝까지 읽는다
            return in.readAllBytes();

		} catch ( ConnectException ex ) { // 인증서를 받아오는 URL이 접속하지 못할때 Exception 발생할때
			// ConnectException extends SocketException, so this clause has to come before the next
			// one to keep its own message.
			throw new CertValidatorException(connectUrl + " connection timeout.", ex);

		} catch (SocketException ex) {
			throw new CertValidatorException("While got OCSP Response, an network error occurred.", ex);

		} catch (Exception ex) {
			throw new CertValidatorException("While got OCSP Response, an error occurred.", ex);

		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch ( IOException e ) {
				} finally {
					out = null;
				}
			}

			if ( in != null ) {
				try {
					in.close();
				} catch ( IOException e ) {
				} finally {
					in = null;
				}
			}
        }
	}


	/**
	 * A missing nonce extension passes only if no nonce was sent. validate always builds the
	 * request first, so that case fails there. A reply with no extensions at all throws inside the
	 * try, which also gives false.
	 */
	private boolean verifyNonce(BasicOCSPResponse ocspResponse) {
		try {
			X509Extension ext = ocspResponse.getTbsResponseData().getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if ( ext == null ) {
				if ( requestNonce == null ) {
					return true;
				} else {
					return false;
				}
			}

			// ext.getValue() holds the outer OCTET STRING. Its octets are decoded again to reach
			// the raw nonce bytes that were sent.
			byte[] responseNonce = DEROctetString.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets())).getOctets();
			if ( !equals(requestNonce, responseNonce) ) {
				return false;
			}

		} catch ( Exception ignore ) {
			return false;
		}

		return true;
	}

	/**
	 * Filled by verifyCertStatus, which clears it first, and read by validate for its failure
	 * message.
	 */
	private Vector revokedInfos = new Vector();

	/**
	 * Runs connect on a worker thread and polls it every 100 ms. The elapsed time is counted as
	 * 100 per loop, not measured. With a timeout of 4000, ConnectException is thrown after 41
	 * polls without a connection (4100 > 4000). A timeout of 0 or less waits without limit.
	 */
	public static class TimedConnection { 
        /**
		* Constructor
		* 
        * 별도 thread에서 connect를 수행하고 연결될 때까지 대기한다.
        *
        * @param connection - The connection to be used.
        * @param timeout - 대기 시간(ms), 0 이하이면 제한 없음
        * @throws ConnectException if the connection is not established within the timeout.
        **/
        public TimedConnection(HttpURLConnection connection, int timeout) throws ConnectException {
             int poll_time = 100;
             int timer = 0;
             boolean ready = false;               

             ConnectionThread ct = new ConnectionThread(connection);
			 ct.start();

             while (!ready) {
                if (ct.isConnected()) {
                    ready = true;
                } else {
                    try {
                        Thread.sleep(poll_time);							
                    } catch (InterruptedException e) {
                    }
                }
                timer += poll_time;
                if (!ready && timeout > 0 && timer > timeout) {
                    throw new ConnectException("connection timeout.");
                }
            }
		}

		/**
		* Private worker thread with connection handle.
        **/
        private class ConnectionThread extends Thread { 
        	/**
        	 * Set once by the constructor and used by run to connect.
        	 */
        	private HttpURLConnection _conn = null;
        	/**
        	 * Set to true only after connect returns. An IOException leaves it false.
        	 */
        	private boolean _is_connected = false;

			// connection에 대한 초기화를 해서 들어오면 connect를 진행한다
    		public ConnectionThread(HttpURLConnection connection) {
    			_conn = connection;
    		}

    		/**
			* Start thread
			* 
            * The only interesting thing this thread actually does is invoke
            * the HttpURLConnection connect call. 
            **/
    		public void run() {
    			try {
    				_conn.connect();
    				_is_connected = true;
    			} catch (IOException e) {
    			}
    		}

    		/**
            * To be invoked by the calling thread as needed.
            *
            * @return the result of our attempt to connect.
            **/
    		public boolean isConnected() {
    			return _is_connected;
    		}
        }
    }

	/**
	 * Plain record whose toString becomes the exception message when validate fails.
	 */
	class RevokedCertInfo {
		String serialNumber;
		String revokedReason;
		String revokedTime;

		RevokedCertInfo(String serialNumber, String revokedReason, String revokedTime) {
			this.serialNumber = serialNumber;
			this.revokedReason = revokedReason;
			this.revokedTime = revokedTime;
		}

		/**
		 * Serial Number
		 */
		public String getSerialNumber() {
			return serialNumber;
		}


		/**
		 * OCSPResponse에서 조회한 Revoked RevokedReason Code
		 */
		public String getRevokedReason() {
			return revokedReason;
		}

		/**
		 * OCSPResponse에서 조회한 Revoked 시점
		 */
		public String getRevokedTime() {
			return revokedTime;
		}

		public String toString() {
			// An empty or null time omits the clause: for example, SN=5 gives "Certificate(SN=5)
			// is revoked. UNKNOWN Reason".
			if ( revokedTime == null || revokedTime.length() < 1 ) {
				return "Certificate(SN=" + serialNumber + ") is revoked. " + revokedReason;
			}

			return "Certificate(SN=" + serialNumber + ") is revoked at " + revokedTime + ". " + revokedReason;
		}
	}

	/**
	 * 상태 값을 검사하고 해지된 인증서일 경우 해지 정보를 기록한다.
	 */
	protected boolean verifyCertStatus(OCSPRequest ocspRequest, BasicOCSPResponse basicResp) throws CertValidatorException {
		// 이전 검증 결과가 남지 않도록 초기화한다
		this.revokedInfos.clear();

		// 요청한 인증서의 CertID와 응답의 CertID를 비교한다.
		Enumeration en = ocspRequest.getTbsRequest().getRequestList().getObjects();
		while(en.hasMoreElements()) {
			Request req = (Request)en.nextElement();
			CertID certId = req.getReqCert();
			boolean matched = false;

			// 응답메시지 검색
			Enumeration resps = basicResp.getTbsResponseData().getResponses().getObjects();
			while(resps.hasMoreElements()) { // 요청한 cert 개수만큼 SingleResponse가 있다
				SingleResponse resp = SingleResponse.getInstance(resps.nextElement());

				// A reply counts only if its CertID equals the request's, so the responder must
				// echo the same hash algorithm, hashes and serial.
				if ( !resp.getCertID().equals(certId) ) {
					continue;
				}

				matched = true;

				if ( !isTimeCorrect(resp) ) { // 시간 검사가 실패한 경우 해지된 것으로 처리한다
					this.revokedInfos.add(new RevokedCertInfo(certId.getSerialNumber().getValue() + "", "Response Time Check Failure", resp.getThisUpdate().getTime()));
					continue;
				}

				// Tag numbers follow the CertStatus choice: 0 is good, 1 is revoked and 2 is
				// unknown. Any other tag aborts the whole check.
				if ( resp.getCertStatus().getTagNo() == 0 ) {
					// 정상
					break;

				} else if ( resp.getCertStatus().getTagNo() == 1 ) {
					// 해지 정보를 기록한다.
					RevokedInfo info = RevokedInfo.getInstance(resp.getCertStatus().getStatus());
					this.revokedInfos.add(new RevokedCertInfo(certId.getSerialNumber().getValue() + "", info.getRevocationReason().toString(), info.getRevocationTime().getTime()));

				} else if ( resp.getCertStatus().getTagNo() == 2 ) {
					this.revokedInfos.add(new RevokedCertInfo(certId.getSerialNumber().getValue() + "", "UNKNOWN Reason", ""));

				} else {
					throw new CertValidatorException("It's illegal certstatus code in the OCSP response. Code: " + resp.getCertStatus().getTagNo());
				}
			}

			// 요청한 CertID에 대한 응답이 없으면 상태를 확인할 수 없으므로 실패로 처리한다
			if ( !matched ) {
				this.revokedInfos.add(new RevokedCertInfo(certId.getSerialNumber().getValue() + "", "No response for the requested certificate", ""));
			}
		}

		return (this.revokedInfos.size() == 0);
	}

	/**
	 * Byte-by-byte comparison with the length checked first. A null argument throws
	 * NullPointerException, which verifyNonce catches as a mismatch.
	 */
	protected static boolean equals(byte[] a, byte[] b) {
		if ( a.length != b.length ) {
			return false;
		}
		for ( int i = 0; i < a.length; ++i ) {
			if ( a[i] != b[i] ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each certificate in the response's certs field is converted to an SGCertificate in order,
	 * and the signature is checked with the first one. The algorithm name comes from the
	 * response's signature OID. A response without certs fails with an exception, and validate
	 * wraps it. The chain is returned for the next checks.
	 */
	protected SGCertificate[] verifySignature(BasicOCSPResponse basicResp) throws Exception {
		byte[] tbsResponseData = basicResp.getTbsResponseData().getEncoded();

		// 인증서 Array 생성
		ASN1Sequence seq = basicResp.getCerts();
		seq.getObjects();

		SGCertificate[] certs = new SGCertificate[seq.size()];
		for ( int i = 0; i < seq.size(); ++i ) {
			certs[i] = SGCertificateFactory.getInstance().generateCertificate(seq.getObjectAt(i).getDERObject().getEncoded());
		}

		byte[] signature = basicResp.getSignature().getBytes();
		SGSignVerifier signVerifier = new SGSignVerifier(OID.getAlgName(basicResp.getSignatureAlgorithm().getObjectId().getId()));

		signVerifier.init(certs[0]);
		signVerifier.update(tbsResponseData);

		if ( !signVerifier.verify(signature) ) {
			throw new CertValidatorException("Signature verification was failed!");
		}

		return certs;
	}

	protected boolean isCorrectResponder(SGCertificate cert) throws CertValidatorException {
		String oid = null;

		try {
			// Any exception while reading the extension becomes "no extKeyUsage". The purpose
			// string must equal the id-kp-OCSPSigning OID exactly.
			oid = cert.getExtension().getExtKeyUsage();

		} catch (Exception ex) {
			throw new CertValidatorException("no extKeyUsage field in the certificate", ex);
		}

		if ( !oid.equals(KeyPurposeId.id_kp_OCSPSigning.getId()) ) {
			return false;
		}

		return true;
	}

	/**
	 * ADDHOUR is added to every parsed response time before it is compared with the local
	 * Calendar's current time. INTERVAL_MINUTE is the freshness window used when nextUpdate is
	 * absent.
	 */
	public static final int ADDHOUR = 9;
	public static final int INTERVAL_MINUTE = 10;

	/**
	 * Without nextUpdate, thisUpdate must be recent enough. With nextUpdate, the pair must be
	 * ordered and must not have expired.
	 */
	protected boolean isTimeCorrect(SingleResponse singleResponse) {

		String thisUpdate = singleResponse.getThisUpdate().getTimeString();
		String nextUpdate = null;

		if ( singleResponse.getNextUpdate() != null ) {
			nextUpdate = singleResponse.getNextUpdate().getTimeString();
		}

		if ( nextUpdate == null ) {
			if ( !timeCheck(thisUpdate, INTERVAL_MINUTE) ) { // thisUpdate가 INTERVAL_MINUTE 분 이내인지 확인한다
            	return false;
            }
		} else {
			if ( !timeCheck(thisUpdate, nextUpdate) ) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Accepts 14 digits (yyyyMMddHHmmss), or else reads 12 digits and sets the seconds to 0. The
	 * parsed time plus ADDHOUR hours must not be older than the current time minus intervalMinute.
	 * For example, 20140129053636Z becomes 14:36:36 on 2014-01-29, and with an interval of 10 it
	 * passes until 14:46:36 local time.
	 */
	protected boolean timeCheck(String time, int intervalMinute) {
       	
		time = time.replaceAll("Z", ""); // time의 맨 끝의 Z를 제거한다.::ex 20140129053636Z
		time = time.replaceAll("z", "");
		
		Calendar cal = Calendar.getInstance();

		if ( time.length() == 14 ) {
			int year = Integer.parseInt(time.substring(0, 4));
            int month = Integer.parseInt(time.substring(4, 6)) -1;
            int date = Integer.parseInt(time.substring(6, 8));
            int hour = Integer.parseInt(time.substring(8, 10));
            int minute = Integer.parseInt(time.substring(10, 12));
            int second = Integer.parseInt(time.substring(12, 14));
			
			// set leaves the millisecond field from getInstance in place, so the comparisons can
			// shift by under one second.
			cal.set(year, month, date, hour, minute, second);
		} else {
			int year = Integer.parseInt(time.substring(0, 4));
            int month = Integer.parseInt(time.substring(4, 6)) -1;
            int date = Integer.parseInt(time.substring(6, 8));
            int hour = Integer.parseInt(time.substring(8, 10));
            int minute = Integer.parseInt(time.substring(10, 12));
            int second = 0;
			
			cal.set(year, month, date, hour, minute, second);	
		}

		cal.add(Calendar.HOUR, ADDHOUR);

		Calendar calSystem = Calendar.getInstance();
		calSystem.add(Calendar.MINUTE, -intervalMinute);
		if ( calSystem.after(cal) ) {
			return false;
		}

		return true;
	}

	/**
	 * Needs at least 14 digits once Z is removed. A shorter string throws
	 * StringIndexOutOfBoundsException.
	 */
	private Calendar convertCalendar(String dateString) {
		dateString = dateString.replaceAll("Z", ""); // time의 맨 끝의 Z를 제거한다.::ex 20140129053636Z
		dateString = dateString.replaceAll("z", "");

		// 20140129053636
		int year = Integer.parseInt(dateString.substring(0, 4));
		int month = Integer.parseInt(dateString.substring(4, 6)) -1;
		int date = Integer.parseInt(dateString.substring(6, 8));
		int hour = Integer.parseInt(dateString.substring(8, 10));
		int minute = Integer.parseInt(dateString.substring(10, 12));
		int second = Integer.parseInt(dateString.substring(12, 14));

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date, hour, minute, second);
		return cal;
	}

	/**
	 * thisUpdate, nextUpdate가 시간대가 맞는지 확인한다.
	 */
	private boolean timeCheck(String thisUpdate, String nextUpdate) {
		thisUpdate = thisUpdate.replaceAll("Z", "");
		thisUpdate = thisUpdate.replaceAll("z", "");

		nextUpdate = nextUpdate.replaceAll("Z", "");
		nextUpdate = nextUpdate.replaceAll("z", "");

		Calendar calThis = convertCalendar(thisUpdate);
		Calendar calNext = convertCalendar(nextUpdate);

		calThis.add(Calendar.HOUR, ADDHOUR);
		calNext.add(Calendar.HOUR, ADDHOUR);

		Calendar calSystem = Calendar.getInstance();

		if ( calThis.after(calNext) ) {
			return false;
		}
		if ( calSystem.after(calNext) ) {
			return false;
		}

		return true;
	}
}
