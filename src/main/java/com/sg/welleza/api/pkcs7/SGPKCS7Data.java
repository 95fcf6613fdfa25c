/*
 * Holds PKCS#7 content bytes and a list of unprotected attributes. The attributes are filled
 * through setUnprotectedAttributes and read back as octet-string values by OID. Static helpers
 * parse a ContentInfo from either PEM text, detected by its header, or raw DER. Others turn an
 * ASN.1 certificate set into SGCertificate objects through SGCertificateFactory and map a
 * signature algorithm name to its digest name.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.sg.welleza.api.crypto.SGPEMReader;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SGPKCS7Data {

	public static final int P7_TYPE_DATA = 0;
	public static final int P7_TYPE_SIGNED_DATA = 1;
	public static final int P7_TYPE_ENVELOPED_DATA = 2;
	public static final int P7_TYPE_SIGNEDANDENVELOPED_DATA = 3;

	public static final int ATTACHED = 0; // Signed Data 에서 Attached
	public static final int DETACHED = 1; // Signed Data 에서 Detached
	public static final int ATTACHED_NO_ATTRIBUTE = 2; // Signed Data 에서
													// Attached 이고 no-attribute
													// 인 경우
	public static final int DETACHED_NO_ATTRIBUTE = 3; // Signed Data 에서
													// Detached 이고
													// no-attribute 인 경우

	protected byte[] contentData;
	protected static final String P7_HEADER = "-----BEGIN PKCS7-----";
	protected static final String p7_FOOTER = "-----END PKCS7-----";
	/**
	 * Grows with each setUnprotectedAttributes call and is never cleared in this class, so
	 * repeated calls keep the attributes added earlier.
	 */
	protected ASN1EncodableVector unprotectedAttrs = new ASN1EncodableVector();

	public SGPKCS7Data() {

	}

	public byte[] getContentData() {
		return contentData;
	}

	public String getContentType(byte[] p7Data) throws SGPkcs7Exception {
		ContentInfo cInfo = getContentInfo(p7Data);

		return cInfo.getContentType().getId();
	}

	/**
	 * Returns the first value of the first matching attribute, or null when no attribute matches.
	 */
	public byte[] getAttrubuteValue(String oid) {
		List attrValues = getAttrubuteValues(oid);

		return (attrValues.size() > 0) ? (byte[]) attrValues.get(0) : null;
	}

	/**
	 * Scans every stored attribute, so the values of several attributes with the same OID are all
	 * collected in order. Each value is read as an OCTET STRING and its raw bytes are added.
	 */
	public List getAttrubuteValues(String oid) {
		ArrayList result = new ArrayList();

		DERObjectIdentifier objectId = new DERObjectIdentifier(oid);
		for (int i = 0; i < unprotectedAttrs.size(); i++) {
			Attribute attribute = Attribute.getInstance(unprotectedAttrs.get(i));
			if (attribute.getAttrType().equals(objectId)) {
				for (int idx = 0; idx < attribute.getAttrValues().size(); idx++) {
					result.add(DEROctetString.getInstance(attribute.getAttrValues().getObjectAt(idx)).getOctets());
				}
			}
		}

		return result;
	}

	protected void setUnprotectedAttributes(ASN1Set attrs) {

		// A null set adds nothing.
		if (attrs != null) {
			Enumeration e = attrs.getObjects();
			while (e.hasMoreElements())
				unprotectedAttrs.add((DEREncodable) e.nextElement());
		}
	}

	/**
	 * Input shorter than the 21-character header makes arraycopy throw before the try, so that
	 * case is not wrapped in SGPkcs7Exception.
	 */
	public static ContentInfo getContentInfo(byte[] p7Data) throws SGPkcs7Exception {
		ContentInfo cInfo = null;

		// Base-64로 인코딩된 P7-Type 인지 검사
		byte[] header = new byte[P7_HEADER.length()];
		System.arraycopy(p7Data, 0, header, 0, header.length);

		try {
			// Only an exact byte match on the leading header selects the PEM path. The bytes the
			// reader returns are then parsed as DER.
			if (ByteUtils.equals(header, P7_HEADER.getBytes())) {
				SGPEMReader reader = null;
				try {
					reader = new SGPEMReader(new InputStreamReader(new ByteArrayInputStream(p7Data)));
					cInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(reader.readBytes()));
				} catch (Exception e) {
					throw new SGPkcs7Exception("decodeingFailInComponent", e);
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
						}
				}
			} else {
				// Any other input is parsed as DER from the whole array.
				cInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(p7Data));
			}
		} catch (Exception e) {
			throw new SGPkcs7Exception("decodeingFailInComponent", e);
		}

		return cInfo;
	}

	/**
	 * SignedData 형태의 PKCS#7 구조에서 SignedData에 대한 정보를 읽는다.
	 * 인증서 정보를 읽는다.
	 * 
	 * @param certSet
	 *            the set of Certificates (DER-encoded)
	 * @return PKCS#7의 ASN.1 method인 certificates()의 결과 배열
	 */
	static SGCertificate[] getCertificate(ASN1Set certSet) throws SGPkcs7Exception {
		// A missing certificate set is an error, not an empty array.
		if (certSet == null) {
			Object[] exArgs = { "SGSignedData" };
			throw new SGPkcs7Exception("sg.pkcs7.certNotInitialized", exArgs);
		}

		// 인증서 리스트 정보가 정상적일 경우, 인증서 리스트를 X.509 구조체의 배열로 받아 냄
		SGCertificate[] certArray = new SGCertificate[certSet.size()];
		Enumeration en = certSet.getObjects();

		int i = 0;
		try {
			while (en.hasMoreElements()) {
				certArray[i++] = SGCertificateFactory.getInstance().generateCertificate(
						((ASN1Object) en.nextElement()).getDEREncoded());
			}
		} catch (SGCryptoException ex) {
			throw new SGPkcs7Exception(ex);
		}

		return certArray;
	}

	/**
	 * 서명알고리즘을 받아서 "?WithRSA" 혹은 "HAS160With?" 에서 Digest 알고리즘만 추출한다.
	 * 
	 * @param signAlgorithm
	 *            the algorithm used in signature
	 * @return digest algorithm corresponding with the signature algorithm
	 */
	static String toDigestAlgorithm(String signAlgorithm) {
		// Matching is by substring in a fixed order. sha256WithRSAEncryption becomes
		// SHA256WITHRSAENCRYPTION, contains neither HAS160 nor SHA1, and yields SHA256.
		// SHA-256withRSA matches none of them and throws.
		String search = signAlgorithm.trim().toUpperCase();

		if (search.indexOf("HAS160") >= 0)
			return "HAS160";
		else if (search.indexOf("SHA1") >= 0)
			return "SHA1";
		else if (search.indexOf("SHA256") >= 0)
			return "SHA256";
		else
			throw new IllegalArgumentException("not supported algorithm: " + signAlgorithm);
	}
}
