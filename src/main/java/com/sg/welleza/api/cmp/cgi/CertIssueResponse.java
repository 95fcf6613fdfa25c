/*
 * Splits a successful issuance reply, ok$ followed by seven dollar-separated fields, into the
 * subject DN, serial number, alternative name, validity start, validity end, certificate and auth
 * code, in that order.
 */
package com.sg.welleza.api.cmp.cgi;

public class CertIssueResponse {

	private String userDN;
	private String serialNumber; 
	private String altName;
	private String valFrom;
	private String valTo;
	private String cert;
	private String authCode;

	public CertIssueResponse(String data) {

		String serverResponse = data;
		// The leading ok$ is cut off without being checked.
		serverResponse = serverResponse.substring("ok$".length());

		// split keeps empty fields, such as an absent alternative name, in their places
		String[] st = serverResponse.split("\\$", -1);

		// Each pass stores field a-1, so "ok$DN$SN$$FROM$TO$CERT$CODE" leaves altName empty. Fewer
		// than seven fields throws ArrayIndexOutOfBoundsException, and extra fields are ignored.
		for (int a = 1; a <= 7; a++) {
			if (a == 1) {
				userDN = st[0];
			} else if (a == 2) {
				serialNumber = st[1];
			} else if (a == 3) {
				altName = st[2];
			} else if (a == 4) {
				valFrom = st[3];
			} else if (a == 5) {
				valTo = st[4];
			} else if (a == 6) {
				cert = st[5];
			} else if (a == 7) {
				authCode = st[6];
			}
		}
	}
	
	public String getCert() {
		return cert;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getAltName() {
		return altName;
	}

	public String getValFrom() {
		return valFrom;
	}

	public String getValTo() {
		return valTo;
	}

	public String getAuthCode() {
		return authCode;
	}

}
