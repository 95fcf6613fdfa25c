package com.sg.welleza.api.cmp.cgi;

import java.util.StringTokenizer;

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
		serverResponse = serverResponse.substring("ok$".length());

		StringTokenizer st = new StringTokenizer(serverResponse, "$");

		for (int a = 1; a <= 7; a++) {
			if (a == 1) {
				userDN = st.nextToken();
			} else if (a == 2) {
				serialNumber = st.nextToken();
			} else if (a == 3) {
				altName = st.nextToken();
			} else if (a == 4) {
				valFrom = st.nextToken();
			} else if (a == 5) {
				valTo = st.nextToken();
			} else if (a == 6) {
				cert = st.nextToken();
			} else if (a == 7) {
				authCode = st.nextToken();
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
