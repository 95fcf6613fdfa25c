/*
 * Checks one certificate's revocation status over OCSP. It builds a request carrying a fresh
 * nonce, signs it when a key is configured, and POSTs it to a responder taken from settings, from
 * the certificate, or from an issuer DN table. The response is then checked in a fixed order:
 * format, signature by the first embedded certificate, chain validity, responder authority, nonce
 * match, then per-certificate time and status. An init method must set validateParam before
 * validate. requestNonce is written while building the request and read during the nonce check,
 * and revokedInfos is filled by verifyCertStatus and read by validate for the error message.
 */
package com.sg.welleza.api.crypto.impl;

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
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class OCSPCertValidator2 implements CertValidatorSPI
{
	
	/**
	 * Byte length of the random nonce that getTBSRequest puts in every request; isValidNonce later
	 * demands the response carry exactly these bytes back.
	 */
	static final int NONCE_LENGTH = 16;
	/**
	 * Supplies the OCSP signing certificate, private key and responder URL; validate and
	 * downloadResponse dereference it, so one of the init methods must run before them.
	 */
	private OCSPValidateParameter validateParam;
	/**
	 * Takes the OCSP parameter type directly, so no type check is needed; a null argument is
	 * stored as given.
	 */
	public void init(OCSPValidateParameter vp) throws CertValidatorException {
		validateParam = vp;
	}
	
	/**
	 * Issuer DN and responder URL pairs; downloadResponse compares a certificate's issuer DN
	 * string against the non-test DNs with exact, case-sensitive equals, so any difference in
	 * spacing or case falls through to the "not found" error.
	 */
	public final static String KICA_ISSUER_DN = "cn=signGATE CA2,ou=AccreditedCA,o=KICA,c=KR";
	public final static String KICA_SERVER_URL = "http://ocsp.signgate.com:9020/OCSPServer";
	public final static String KICA_GATWAY_SERVER_URL = "http://ocsp.signgate.com:4505/OCSPServer";
	public static final String KICA_ISSUER_DN_Mobile = "cn=signGATE MobileCA,ou=AccreditedCA,o=KICA,c=KR";
	public static final String KICA_SERVER_URL_Mobile = "http://ocsp3.signgate.com:9040/OCSPServer";
	
	public static final String SIGNKOREA_ISSUER_DN = "cn=SignKorea CA,ou=AccreditedCA,o=SignKorea,c=KR";
	public static final String SIGNKOREA_SERVER_URL = "http://ocsp.signkorea.com";
	
	public static final String YESSIGN_ISSUER_DN = "cn=yessignCA,ou=AccreditedCA,o=yessign,c=kr";
	public static final String YESSIGN_SERVER_URL = "http://ocsp.yessign.org:4612";
	
	public static final String NCASIGN_ISSUER_DN = "cn=NCASignCA,ou=AccreditedCA,o=NCASign,c=KR";
	public static final String NCASIGN_SERVER_URL = "http://ocsp.nca.or.kr:14203/OCSPServer";
	
	public static final String CROSSCERT_ISSUER_DN = "cn=CrossCert Certificate Authority,ou=AccreditedCA,o=CrossCert,c=KR";
	public static final String CROSSCERT_SERVER_URL = "http://ocsp1.crosscert.com:14203/OCSPServer";
	
	public static final String TRADESIGN_ISSUER_DN = "cn= TradeSignCA,ou=AccreditedCA,o=TradeSign,c=KR";
	public static final String TRADESIGN_SERVER_URL = "http://ocsp.tradesign.net:80/OCSPServer";

	public static final String KICA_ISSUER_DN_TEST = "cn=signGATE CA,ou=licensedCA,o=KICA,c=KR";
	public static final String KICA_SERVER_URL_TEST = "http://ocsp.signgate.com:9020/OCSPServer";

	public static final String SIGNKOREA_ISSUER_DN_TEST = "cn=SignKorea Test CA,ou=LicensedCA,o=SignKorea,c=KR";
	public static final String SIGNKOREA_SERVER_URL_TEST = "http://203.0.113.1/cgi-bin/vacgi.cgi";
	
	public static final String YESSIGN_ISSUER_DN_TEST = "cn=yessignCA-OCSP,ou=LicensedCA,o=yessign,c=kr";
	public static final String YESSIGN_SERVER_URL_TEST = "http://203.0.113.2:4612/"; 
	
	public static final String NCASIGN_ISSUER_DN_TEST = "cn=OCSP TESTCA1,ou=licensedCA,o=NCASign,c=KR";
	public static final String NCASIGN_SERVER_URL_TEST = "http://ocsp.nca.or.kr:14203/OCSPServer";
	
	public static final String CROSSCERT_ISSUER_DN_TEST = "cn=OCSPServer,ou=licensedCA,o=CrossCert,c=KR";
	public static final String CROSSCERT_SERVER_URL_TEST = "http://ocsp1.crosscert.com:14203/OCSPServer";
	 
	protected String certCrlDirName = "SignGATE"+File.separator;
	
	protected String statusInfo;

	protected Set SingleResponses;

	/**
	 * When set, isOcspserver (or a non-empty Ocspserver_url) sends downloadResponse to the gateway
	 * URL, or to the test gateway when istest is also set, ahead of every other source.
	 */
	protected boolean isOcspserver = false;
	protected String Ocspserver_url = "";
	/**
	 * Besides choosing the test gateway, istest makes downloadResponse use a fixed test responder
	 * once no configured URL is found, skipping the issuer DN table.
	 */
	boolean istest = false;
	String TEST_KICA_GATWAY_SERVER_URL = "http://ftca.signgate.com:4505";
	
	@Override
	public void init(ValidateParameter param) throws CertValidatorException {
		// Any other parameter type is rejected here instead of failing later in validate with a
		// ClassCastException.
		if (param instanceof OCSPValidateParameter)
			this.validateParam = (OCSPValidateParameter)param;
		else
			throw new CertValidatorException("Illegal ValidateParameter because it is not OCSPValidateParameter.");
		
	}
	
	/**
	 * Milliseconds; doGet and doPost apply it separately to connecting and to reading, so one
	 * exchange can take up to about twice this value.
	 */
	private int timeout = 4000;//기본 타임아웃 설정값
	
	public void setTimeout(int time)//본 메소드를 통해 타임 아웃을 필요한 시간으로 설정 
	{
		timeout = time;//타임아웃타임 설정 
	}
	/**
	 * OCSP 테스트서버와 테스트 샘플인증서를 사용하여 테스트가 가능합니다.
	 * @param istest 서버설정 true/false   false 인경우 네트워크에 드러간 설정값으로 변경됩니다.
	 * @param url 테스트 ocspserver 주소 
	 */
	public void setTestOcsp(boolean istest, String url)
	{
		// This url is used only while the gateway flag is on; the fallback test responder in
		// downloadResponse is a local constant, not this field.
		this.istest=istest;
		TEST_KICA_GATWAY_SERVER_URL = url;
	}
	
	/**
	 * 게이트웨이를 통한 OCSP 서버 사용 설정
	 * @param flag 서버설정 true/false
	 */
	public void setKicaGatewayOcspServer(boolean flag) {
		isOcspserver=flag;
		// Clearing the URL means only the flag decides whether the gateway is used from now on.
		Ocspserver_url = "";
	}
	
	//사용자인증서 하나에 대한 요청
	Request getRequest (SGCertificate targetCert) throws SGCryptoException
	{
		// The target must be an NPKICertificate; any other SGCertificate throws ClassCastException
		// here, which validate wraps in CertValidatorException.
		NPKICertificate cert = (NPKICertificate) targetCert;		
		//요청사용자인증서의 CertID설정
		SGMessageDigest digester = new SGMessageDigest("SHA1");				
		// The issuer name hash is a SHA-1 digest of the DER-encoded issuer name; it is stored in
		// the field, because the local of the same name is only declared two lines below.
		digester.update (targetCert.getX509Certificate().getIssuerX500Principal().getEncoded());
		issuerNameHash = digester.digest();
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier("1.3.14.3.2.26");
		DEROctetString issuerNameHash = new DEROctetString (this.issuerNameHash);
		// The issuer key hash slot is filled with the target's authority key identifier bytes and
		// the serial comes from the target; no single-request extensions are attached.
		DEROctetString issuerKeyHash = new DEROctetString (cert.getExtension().getAuthorityKeyIdentifier());
		DERInteger serialNumber = new DERInteger (targetCert.getX509Certificate().getSerialNumber());
		return new Request (new CertID (hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber), null);
	}
	
	//TBSrequest 설정
	TBSRequest getTBSRequest (SGCertificate[] targetCerts, SGCertificate ocspCert) throws SGCryptoException
	{
		GeneralName generalName = null;
		// Without an OCSP certificate the request carries no requestor name.
		if( ocspCert != null)
			generalName =  new GeneralName(new X509Name(true, ocspCert.getSubjectDN()));
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		// One Request per target in array order; verifyCertStatus later walks this same list to
		// match each CertID against the response.
		for(int i=0; i<targetCerts.length; i++)
			v.add(getRequest(targetCerts[i]));	// 확인할 사용자들인증서 개수만큼 Request설정
		DERSequence requestList = new DERSequence (v);
		
		//requestExtensions 설정
		Vector oids = new Vector();
		Vector values = new Vector();		
		oids.addElement (OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Each call replaces the stored nonce, so a response must be checked before another
		// request is built on this instance. The non-critical extension value is an OCTET STRING
		// wrapping a second OCTET STRING of the raw nonce, which isValidNonce unwraps one level.
		requestNonce = SGRandom.generateRandom(NONCE_LENGTH);
		values.addElement(new X509Extension(false, new DEROctetString(new DEROctetString (requestNonce))));
		X509Extensions requestExtensions = new X509Extensions (oids, values);		
	
		return new TBSRequest (generalName, requestList, requestExtensions);
	}
	
	/**
	 * issuerNameHash keeps the last hash computed by getRequest; requestNonce keeps the last nonce
	 * sent, for isValidNonce.
	 */
	private byte[] issuerNameHash = null;
	private byte[] requestNonce = null;
	OCSPRequest getOCSPRequest (SGCertificate[] targetCerts, SGCertificate ocspCert,
			SGPrivateKey ocspKey) throws SGCryptoException, IOException
	{
		TBSRequest tbsRequest = getTBSRequest(targetCerts, ocspCert);
		// Signing happens only when a key is supplied; ocspCert must then be non-null as well,
		// since it initialises the signer and is embedded as the sole certificate.
		if (ocspKey != null)
		{
			SGSigner signer = null;
			AlgorithmIdentifier signatureAlgorithm = null;
			// The algorithm follows the first target's signature algorithm name: "SHA2withRSA" in
			// any case picks the SHA2 signer and its OID, and every other name falls back to the
			// default signer with the other OID. An empty targets array throws here.
			if (targetCerts[0].getSigAlgName().equalsIgnoreCase("SHA2withRSA"))
			{
				signatureAlgorithm = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				signer = new SGSigner("SHA2withRSA");
			}
			else
			{
				signatureAlgorithm = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				signer = new SGSigner();
			}
			signer.init(ocspKey, ocspCert);
			// The signature covers the DER encoding of the TBSRequest built above, which already
			// contains the nonce.
			signer.update(tbsRequest.getEncoded());
			DERBitString signature = new DERBitString(signer.sign());
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(ASN1Object.fromByteArray(ocspCert.getEncoded()));
			DERSequence certs = new DERSequence(v);
			return new OCSPRequest (tbsRequest,
					new Signature(signatureAlgorithm, signature, certs));
		}
		else return new OCSPRequest (tbsRequest, null);
	}

	@Override
	public void validate(List certs) throws CertValidatorException {
		// A null list returns with no check at all; otherwise only the first element is validated,
		// and an empty list throws IndexOutOfBoundsException from get(0).
		if(certs == null) return;
		this.validate( (SGCertificate) certs.get(0)) ;
	}
	
	@Override
	public void validate(SGCertificate targetCert) throws CertValidatorException
	{
		// 1. make and sign ocsprequest
		OCSPRequest ocspRequest = null;
		try
		{
			// The single target goes into a one-element array because the request builders take an
			// array of certificates.
			SGCertificate[] targetCerts = new SGCertificate[1];
			targetCerts[0] = targetCert;
			// The OCSP certificate and key from validateParam may be null, in which case the
			// request is sent unsigned.
			ocspRequest = getOCSPRequest(targetCerts, validateParam.getOcspCertificate(), validateParam.getOscpPrivateKey());
		} catch (Exception ex) {throw new CertValidatorException(ex);}

		// 2. download the ocspResponse
		byte[] ocspRequestBytes;
		try { ocspRequestBytes = ocspRequest.getEncoded(); }
		catch (IOException e) { throw new CertValidatorException(e); }
		byte[] respData = null;
		// CertValidatorException from the download is rethrown unchanged so its own message, such
		// as "OCSP Server info not found", reaches the caller.
		try { respData = downloadResponse(targetCert, ocspRequestBytes); }
		catch (CertValidatorException ex) { throw ex; }
		catch (Exception ex) { throw new CertValidatorException(ex); }

		// 3. check the validity 
		BasicOCSPResponse basicResp;
		try
		{
			// The raw response is copied to a fixed relative file and its length printed; a write
			// failure is only printed and does not stop validation.
			try { SGFile.writeBytes(respData, "test/ocsp_resp.der"); }
			catch (IOException e) { e.printStackTrace(); }
			System.out.println("respData.length="+respData.length);
			// 3.1 check the ocspResponse's Format
			OCSPResponse ocspResponse = OCSPResponse.getInstance(ASN1Object.fromByteArray(respData));
			// Only the basic response type is accepted, and its inner bytes are decoded as a
			// BasicOCSPResponse; any exception in this block, such as unparsable data, becomes the
			// "Invalid OCSP Response Data." error.
			if( !ocspResponse.getResponseBytes().getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic))
				throw new CertValidatorException("Invalid OCSP Response, ResponseType: " + ocspResponse.getResponseBytes().getResponseType().getId());
			basicResp = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray
					(ocspResponse.getResponseBytes().getResponse().getOctets()));
		} catch (Exception ex) {throw new CertValidatorException("Invalid OCSP Response Data.", ex);}
		
		// 3.2 check the correctness of basicResponse
		try
		{
			// 3.2.1 verify an signature digital of ocspResponse
			SGCertificate[] serverCertChain = verifySignature(basicResp);
			// verifySignature returns the embedded certificates with the signer first, or null on
			// a bad signature; the checks run in order, so the first failing one decides the
			// message.
			if(serverCertChain == null)
				throw new CertValidatorException("A digital signature of response message is wrong.");

			// 3.2.2 verify the allowance of ocspsever's certificate
			boolean isValid = new CertChainValidator().validate(serverCertChain);
			// After the chain passes, the responder must be the target's issuer or an OCSP signer
			// from that issuer, the response nonce must equal requestNonce, and every requested
			// CertID must be current and good; on a status failure the message is the first entry
			// verifyCertStatus put in revokedInfos.
			if(!isValid)
				throw new CertValidatorException("Failed in certificate verification of OCSP server.");
			
			// 3.2.3 verify the responder has an authority to make OcspResponse
			if( !isCorrectResponder(serverCertChain[0], targetCert))
				throw new CertValidatorException("generated message from respondents without authority.");
			
			// 3.2.4 check the nonce of request/response
			if( !isValidNonce(basicResp) )
				throw new CertValidatorException( "Random number of request and response does not agreement.");

			// 3.2.5 verify the certStatus of the requested certificate
			if( !verifyCertStatus( ocspRequest, basicResp) )
				throw new CertValidatorException( ((RevokedCertInfo)revokedInfos.get(0)).toString() );
		}
		catch (CertValidatorException ex) {throw ex;}
		catch (Exception ex) {throw new CertValidatorException(ex);}
	}


	protected byte[] downloadResponse(SGCertificate cert, byte[] ocspRequestBytes)
	 throws IOException, CertValidatorException
	{
		String ocspServer = null;

		// URL sources are tried in order: gateway flag, non-empty Ocspserver_url, the URL in
		// validateParam, the certificate's authority information access value, the fixed test URL
		// when istest is set, and finally the issuer DN table; the first non-null value wins.
		if (isOcspserver)
		{
			ocspServer = KICA_GATWAY_SERVER_URL;
			if(istest)
				ocspServer = TEST_KICA_GATWAY_SERVER_URL;
		}
		if  (!Ocspserver_url.equals(""))
		{
			ocspServer = KICA_GATWAY_SERVER_URL;
			if(istest)
				ocspServer = TEST_KICA_GATWAY_SERVER_URL;
		}
		
		if (ocspServer == null)
			ocspServer = validateParam.getURL();
		
		String TEST_KICA_ISSUER_DN = "cn=signGATE FTCA02,ou= AccreditedCA,o=KICA,c=KR";
		String TEST_KICA_SERVER_URL = "http://ftca.signgate.com:4505";
		// 1. get the ocsp server from the certificate
		if(ocspServer == null)
		{
			// Reached only when every configured source gave null; the value is used as returned,
			// with a scheme added below if it has none.
			ocspServer = cert.getExtension().getAuthorityInfoAccess();
			
			if(ocspServer == null)
			{
				String issuerDN = cert.getIssuerDN();
				// 2. decide the url by the Issuer DN of the certificate
				if (istest)
					ocspServer = TEST_KICA_SERVER_URL;
				else if(issuerDN.equals(KICA_ISSUER_DN))
					ocspServer = KICA_SERVER_URL;
				else if(issuerDN.equals(KICA_ISSUER_DN_Mobile))
					ocspServer = KICA_SERVER_URL_Mobile;
				else if(issuerDN.equals(SIGNKOREA_ISSUER_DN))
					ocspServer = SIGNKOREA_SERVER_URL;
				else if(issuerDN.equals(YESSIGN_ISSUER_DN))
					ocspServer = YESSIGN_SERVER_URL;
				else if(issuerDN.equals(NCASIGN_ISSUER_DN))
					ocspServer = NCASIGN_SERVER_URL;
				else if(issuerDN.equals(CROSSCERT_ISSUER_DN))
					ocspServer = CROSSCERT_SERVER_URL;
				else if(issuerDN.equals(TRADESIGN_ISSUER_DN))
					ocspServer = TRADESIGN_SERVER_URL;
				else
					throw new CertValidatorException("OCSP Server info not found");
			}
		}
		if (ocspServer.indexOf("http://") == -1)
			ocspServer = "http://" + ocspServer;
		// 3. get a response by post
		System.out.println("connnect: "+ocspServer);
		// The request bytes are copied to a fixed relative file; a write failure is only printed.
		try { SGFile.writeBytes(ocspRequestBytes, "test/ocsp_req.der"); }
		catch (IOException e) { e.printStackTrace(); }
		return doPost(ocspServer, ocspRequestBytes);
	}

	byte[] doGet(String connectUrl, byte[] requestData) throws CertValidatorException
	{
		// A ConnectException is reported as a timeout for the URL, every other exception is
		// wrapped with a generic message, and the connection is disconnected in finally whenever
		// it was opened.
		HttpURLConnection htconn = null;
		try
		{
			// The DER request is Base64-encoded, then URL-encoded with the platform default
			// charset, and appended after a "?" to the given URL.
			URL url = new URL(connectUrl+"?"+URLEncoder.encode(SGBase64.encode(requestData)));
			htconn = (HttpURLConnection)url.openConnection();
			htconn.setRequestMethod("GET");
			htconn.setDoInput(true);
			htconn.setConnectTimeout(timeout);
			htconn.setReadTimeout(timeout);
			int errorCode = htconn.getResponseCode();
			// Any status other than 200 fails with the server's status message; the whole body is
			// then read into memory.
			if (errorCode != 200)
				throw new CertValidatorException("POST Error : "+htconn.getResponseMessage());
			InputStream is = htconn.getInputStream();
			return is.readAllBytes();
		}
		catch(ConnectException ex)
		{throw new CertValidatorException(connectUrl+" connection timeout.", ex);}
		catch(Exception ex) {throw new CertValidatorException("While got Response, an error occurred.", ex);}
		finally {if(htconn != null) try {htconn.disconnect();} catch(Exception e) {}}
	}
	
	byte[] doPost(String connectUrl, byte[] requestData) throws CertValidatorException
	{
		// Same error handling as doGet: ConnectException gives the timeout message, anything else
		// the generic one, and the connection is disconnected in finally.
		HttpURLConnection htconn = null;
		try
		{
			URL url = new URL(connectUrl);
			htconn = (HttpURLConnection) url.openConnection();
			
			// 요청(OCSP Request PoST Send)
			htconn.setDoOutput(true);
			htconn.setDoInput(true);
			htconn.setRequestMethod("POST");
			htconn.setConnectTimeout(timeout);
			htconn.setReadTimeout(timeout);
			// The body is the raw DER request, labelled with the OCSP request media type.
			htconn.setRequestProperty("content-type", "application/ocsp-request");
			OutputStream out = htconn.getOutputStream();
			out.write(requestData);
			out.flush();
			
			// 응답(OCSP Response Get Recv )
			int errorCode = htconn.getResponseCode();
			// Any status other than 200 fails with the server's status message; the whole body is
			// then read into memory.
			if (errorCode != 200)
				throw new CertValidatorException("POST Error : "+htconn.getResponseMessage());
			
			InputStream is = htconn.getInputStream();
			return is.readAllBytes();
		}
		catch(ConnectException ex)
		{throw new CertValidatorException(connectUrl+" connection timeout.", ex);}
		catch(Exception ex) {throw new CertValidatorException("While got OCSP Response, an error occurred.", ex);}
		finally{if(htconn != null) try{htconn.disconnect();}catch(Exception e){}}
	}

	
	/**
	 * Ocsp response benefits contained in the extension field, the exact nonce value 
	 * so that the request and response messages to determine whether valid or not.
	 * Ocsp해당 테스트 패턴이 같은 Nonce값이 요청메시지와 응답메시지에 
	 * 포함되어 있는지에따라 정상인지 비정상인지 판단하도록 하였음.
	 */
	protected boolean isValidNonce(BasicOCSPResponse ocspResponse)
	{
		try
		{
			X509Extension ext = ocspResponse.getTbsResponseData().getResponseExtensions().
			getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			// A missing nonce passes only when no nonce was sent; getTBSRequest always sends one,
			// so in the validate flow a response without a nonce fails. Any exception while
			// reading or parsing the extensions also yields false.
			if (ext == null) { if (requestNonce == null) return true; return false;}
			
			// The extension octets are parsed as a DER OCTET STRING whose contents are the nonce,
			// undoing the double wrap made in getTBSRequest.
			byte[] responseNonce = DEROctetString.getInstance
			(ASN1Object.fromByteArray(ext.getValue().getOctets())).getOctets();
			
			if(!equals(requestNonce, responseNonce)) return false;
			return true;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * Cleared at the start of each verifyCertStatus call and filled with one entry per failing
	 * response entry; validate reads element 0 for its exception message.
	 */
	private Vector revokedInfos = new Vector();
	/**
	 * Holds one failed status as strings so it can be formatted straight into the exception
	 * message.
	 */
	class RevokedCertInfo
	{
		String serialNumber, revokedReason, revokedTime;
		RevokedCertInfo(String serialNumber, String revokedReason, String revokedTime)
		{
			this.serialNumber = serialNumber;
			this.revokedReason = revokedReason;
			this.revokedTime = revokedTime;
		}
		public String getSerialNumber() { return serialNumber;}
		public String getRevokedReason() { return revokedReason;}
		public String getRevokedTime() { return revokedTime;}
		@Override
		public String toString()
		{	
			// Example: serial 1234 with UNKNOWN status has an empty time, giving
			// "Certificate(SN=1234) is revoked. UNKNOWN Reason"; when a time is present the second
			// form inserts " at " and the time.
			if( revokedTime == null || revokedTime.length()<1 )
				return "Certificate(SN=" + serialNumber + ") is revoked. " + revokedReason;
			return "Certificate(SN=" + serialNumber + ") is revoked at " + revokedTime + ". " + revokedReason;
		}
	}
	protected boolean verifyCertStatus(OCSPRequest ocspRequest, BasicOCSPResponse basicResp)
		throws CertValidatorException
	{
		// 1. CertId 값을 이용하여 요청한 대상인증서가 정상인지 폐지인지 알아냄.
		revokedInfos.clear();
		// The outer loop walks each Request sent; for each one the inner loop scans every
		// SingleResponse and compares CertIDs by ASN.1 equality, so the hash algorithm, both
		// hashes and the serial must all match.
		Enumeration en = ocspRequest.getTbsRequest().getRequestList().getObjects();
		while (en.hasMoreElements())
		{
			Request req = (Request) en.nextElement();
			CertID certId = req.getReqCert();
			Enumeration resps = basicResp.getTbsResponseData().getResponses().getObjects();
			boolean found = false;
			while (resps.hasMoreElements())
			{
				SingleResponse resp = SingleResponse.getInstance(resps.nextElement());
				if (resp.getCertID().equals(certId) )
				{	
					found = true;
					// The time check comes before the status: a stale entry is recorded as a
					// failure whatever its status. A GOOD entry ends the scan for that request;
					// REVOKED and UNKNOWN entries are recorded and scanning continues, so
					// duplicate matching entries each add a record.
					if( !isTimeCorrect(resp) )
					{
						revokedInfos.add(new RevokedCertInfo
								(certId.getSerialNumber().getValue() + "", " Response Time Check Failure",
										resp.getThisUpdate().getTime() ));
					}
					else if (resp.getCertStatus().getTagNo() == 0) // certStatus : GOOD
						break;	// valid certifiate
					else if (resp.getCertStatus().getTagNo() == 1) // certStatus : REVOKED
					{
						// The REVOKED choice carries a RevokedInfo whose reason and time are
						// copied, with the reason formatted by its toString.
						RevokedInfo info = RevokedInfo.getInstance(resp.getCertStatus().getStatus());
						revokedInfos.add(new RevokedCertInfo
							(certId.getSerialNumber().getValue() + "", 
									info.getRevocationReason().toString(),
									info.getRevocationTime().getTime() ));
					} // certStatus : UNKNOWN
					else if (resp.getCertStatus().getTagNo() == 2)
					{	
						revokedInfos.add(new RevokedCertInfo
							(certId.getSerialNumber().getValue() + "",
									"UNKNOWN Reason", "" ));
					}
					else
						throw new CertValidatorException("Illegal CertStatus Code in the OCSP Response. "
								+ "Code=" + resp.getCertStatus().getTagNo());
				}
			}
			// A request with no matching CertID anywhere in the response throws at once, so later
			// requests are not examined.
			if (!found)
				throw new CertValidatorException("No status of the certificate(SN="
						+ certId.getSerialNumber().getValue() + ") in the OCSP Response.");
		}
		// True only when no entry was recorded for any request.
		if( revokedInfos.size() == 0) return true;
		return false;
	}

	protected static boolean equals(byte[] first, byte[] second)
	{
		// Lengths must match before the element-wise comparison; a null argument throws
		// NullPointerException, which isValidNonce catches and turns into false.
		if (first.length != second.length) return false;
		for (int i = 0; i < first.length; i++)
			if (first[i] != second[i]) return false;
		return true;
	}

	protected SGCertificate[] verifySignature(BasicOCSPResponse basicResp)
	 throws Exception
	{
		boolean valid;
		//Get the DER-encoded form of the ResponseData.
		byte[] tbsResponseData = basicResp.getTbsResponseData().getEncoded();
		//Extract the array of X.509 certificates from the response
		ASN1Sequence seq = basicResp.getCerts();
		seq.getObjects();
		// Every embedded certificate is decoded in response order, and the array is returned as
		// is, so element 0 is both the verifying key and what validate treats as the responder. An
		// empty sequence makes certs[0] throw below, and validate wraps that exception.
		SGCertificate[] certs = new SGCertificate[seq.size()];
		for(int i=0; i<seq.size(); i++)
			certs[i] = SGCertificateFactory.getInstance().
				generateCertificate(seq.getObjectAt(i).getDERObject().getEncoded());
		//Get the signature from the response.
		byte[] signature = basicResp.getSignature().getBytes();
		
		SGSignVerifier signVerifier;
		signVerifier = new SGSignVerifier();
		 
		signVerifier.init(certs[0]);
		//Update the SGSignVerifier with the der encoding of the ResponseData.
		signVerifier.update(tbsResponseData);
		
		valid = signVerifier.verify(signature);
		// A mismatch returns null instead of throwing; validate turns null into the signature
		// error.
		if (valid) return certs;
		return null;
	}

	protected boolean isCorrectResponder(SGCertificate responder, SGCertificate cert)
		throws CertValidatorException
	{
		// 1. read the extKeyUsage field of the responder's certificate
		 List extKeyUsage;
		 // getExtendedKeyUsage returns null when the extension is absent, which the check below
		 // treats as no signing right; only a parse failure throws here.
		 try { extKeyUsage = responder.getX509Certificate().getExtendedKeyUsage(); }
		 catch(Exception ex) { throw new CertValidatorException("no extKeyUsage field in the certificate", ex); }

		 //write the certificate to a file
		 try { SGFile.writeBytes(responder.getEncoded(),"test/ocsp_cert.der");}
		 catch (IOException e) { 
			 e.printStackTrace();
		 }
		 
		 // 2. the responder is the certificate's CA, or holds OCSPSigning from that CA
		 if (responder.getSubjectDN().equals(cert.getIssuerDN())) return true;
		 return extKeyUsage != null && extKeyUsage.contains("1.3.6.1.5.5.7.3.9")
				 && responder.getIssuerDN().equals(cert.getIssuerDN()); 
	}

	protected boolean isTimeCorrect( SingleResponse singleResponse)
	{
		// thisUpdate is required, while nextUpdate is optional and decides which timeCheck variant
		// applies.
		String thisUpdate = singleResponse.getThisUpdate().getTime(); 
		String nextUpdate = null;
		if(singleResponse.getNextUpdate() != null) { nextUpdate = singleResponse.getNextUpdate().getTime(); }
		
		if( nextUpdate == null )  //next Update가 없을경우는 10분 간격으로 확인
		{
			//thisUpdate를 현재시스템의 10분전까지 인정
			if( !timeCheck(thisUpdate, INTERVAL_MINUTE) )
				return false;
		}
		else //next가 존재하는 경우
		{
			// nextUpdate 시간까지 유효
			if( !timeCheck(thisUpdate, nextUpdate) )
				return false;
		}
		
		return true;
	}

	/**
	 * ADDHOUR shifts each parsed response time forward by this many hours before it is compared
	 * with the local clock; INTERVAL_MINUTE is the age limit used when nextUpdate is absent.
	 */
	public final static int ADDHOUR = 9;
	public final static int INTERVAL_MINUTE = 10;
	protected boolean timeCheck(String time, int intervalMinute )
	{
		// After stripping Z or z, a 14-character value is parsed with seconds; any other length
		// must have at least 12 characters and gets seconds of 0. Shorter input throws
		// StringIndexOutOfBoundsException and non-digits throw NumberFormatException. The
		// millisecond field keeps the current clock's value because set leaves it alone.
		time = time.replaceAll("Z", "");
		time = time.replaceAll("z", "");
		
		Calendar cal = Calendar.getInstance();
		if( time.length() == 14)
		{
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6)) -1; //캘린더는 1을빼서
			int date = Integer.parseInt(time.substring(6, 8));
			
			int hour = Integer.parseInt(time.substring(8, 10));
			int minute = Integer.parseInt(time.substring(10, 12));
			int second = Integer.parseInt(time.substring(12, 14));
			
			cal.set(year, month, date, hour, minute, second);
		}
		else
		{
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6)) -1; //캘린더는 1을 빼서
			int date = Integer.parseInt(time.substring(6, 8));
			
			int hour = Integer.parseInt(time.substring(8, 10));
			int minute = Integer.parseInt(time.substring(10, 12));
			int second = 0;
			
			cal.set(year, month, date, hour, minute, second);
		}
		//ADDHOUR(9)시간 추가
		cal.add(Calendar.HOUR, ADDHOUR);
		
		Calendar calSystem = Calendar.getInstance();
		calSystem.add(Calendar.MINUTE, - intervalMinute) ;
		if(calSystem.after(cal))
			return false;
		return true;
	}
	
	/**
	 * thisUpdate가 nextUpdate보다 나중이 아니고, 현재시간이 nextUpdate 이후가 아닌지 확인한다.
	 */
	protected boolean timeCheck(String thisUpdate, String nextUpdate)
	{
		// Both strings are parsed with the same 14-character or 12-character rule as the
		// single-time check.
		thisUpdate = thisUpdate.replaceAll("Z", "");
		thisUpdate = thisUpdate.replaceAll("z", "");
		
		nextUpdate = nextUpdate.replaceAll("Z", "");
		nextUpdate = nextUpdate.replaceAll("z", "");
		
		Calendar calThis = Calendar.getInstance();
		Calendar calNext = Calendar.getInstance();
		
		if( thisUpdate.length() == 14)
		{
			int year = Integer.parseInt(thisUpdate.substring(0, 4));
			int month = Integer.parseInt(thisUpdate.substring(4, 6)) -1; //캘린더는 1을 빼서
			int date = Integer.parseInt(thisUpdate.substring(6, 8));
			
			int hour = Integer.parseInt(thisUpdate.substring(8, 10));
			int minute = Integer.parseInt(thisUpdate.substring(10, 12));
			int second = Integer.parseInt(thisUpdate.substring(12, 14));
			
			calThis.set(year, month, date, hour, minute, second);
		}
		else
		{
			int year = Integer.parseInt(thisUpdate.substring(0, 4));
			int month = Integer.parseInt(thisUpdate.substring(4, 6)) -1; //캘린더는 1을 빼서
			int date = Integer.parseInt(thisUpdate.substring(6, 8));
			
			int hour = Integer.parseInt(thisUpdate.substring(8, 10));
			int minute = Integer.parseInt(thisUpdate.substring(10, 12));
			int second = 0;
			
			calThis.set(year, month, date, hour, minute, second);
		}
		
		//check next time update
		if( nextUpdate.length() == 14)
		{
			int year = Integer.parseInt(nextUpdate.substring(0, 4));
			int month = Integer.parseInt(nextUpdate.substring(4, 6)) -1; //캘린더는 1을 빼서
			int date = Integer.parseInt(nextUpdate.substring(6, 8));
			
			int hour = Integer.parseInt(nextUpdate.substring(8, 10));
			int minute = Integer.parseInt(nextUpdate.substring(10, 12));
			int second = Integer.parseInt(nextUpdate.substring(12, 14));
			
			calNext.set(year, month, date, hour, minute, second);
		}
		else
		{
			int year = Integer.parseInt(nextUpdate.substring(0, 4));
			int month = Integer.parseInt(nextUpdate.substring(4, 6)) -1; //캘린더는 1을 빼서
			int date = Integer.parseInt(nextUpdate.substring(6, 8));
			
			int hour = Integer.parseInt(nextUpdate.substring(8, 10));
			int minute = Integer.parseInt(nextUpdate.substring(10, 12));
			int second = 0;
			
			calNext.set(year, month, date, hour, minute, second);
		}
		
		//ADDHOUR(9)시간 추가
		calThis.add(Calendar.HOUR, ADDHOUR);
		calNext.add(Calendar.HOUR, ADDHOUR);
		
		//현재시간
		Calendar calSystem = Calendar.getInstance();
		//this업데이트 시간이 next업데이트 시간보다 나중이면 false
		if( calThis.after(calNext) )
			return false;
		//현재시간이 next업데이트 시간 이후인 경우 false
		if(calSystem.after(calNext))
			return false;
		return true;
	}
	
	/**
	 * Runs a connect on a background thread while the constructor polls it every 100 ms; with a
	 * timeout of 4000 it allows up to 41 sleeps before throwing ConnectException.
	 */
	public static class TimedConnection 
	{
		public TimedConnection(HttpURLConnection connection, int timeout) throws ConnectException 
		{
			
			int poll_time = 100, timer = 0;
			boolean ready = false;
			ConnectionThread ct = new ConnectionThread(connection);
			ct.start();

			do 
			{
				// The return happens one pass after the connect is noticed, because ready is only
				// tested at the top of the loop; the counter adds poll_time per pass, not the real
				// elapsed time.
				if (ready) { return; }

				if (ct.isConnected()) { ready = true; }

				else 
				{
					try
					{
						Thread.sleep(poll_time);
					} 
					catch (InterruptedException e)
					{
						// do nothing
					} 
				}
				timer += poll_time;
			}
			while (timer <= timeout);

			throw new ConnectException ("Connection timed out");

		}
		private class ConnectionThread extends Thread 
		{
			private HttpURLConnection _conn = null;
			private boolean _is_connected = false;
			public ConnectionThread(HttpURLConnection connection) 
			{
				_conn = connection;
			}

			@Override
			public void run() 
			{
				// An IOException from connect is swallowed and the flag stays false, so a refused
				// connection reaches the caller only as the timeout.
				try {_conn.connect(); _is_connected = true;}
				catch (IOException e) { }
			}

			public boolean isConnected() 
			{
				return _is_connected;
			}
		}
	}	
}
