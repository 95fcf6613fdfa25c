/*
 * Turns a CMP PKIStatusInfo, given directly or taken from an error message, into a status code,
 * one failure bit index and the collected status text, and renders these as readable names. verity
 * throws IllegalStateException carrying that text for any status other than 0 (granted). reset
 * restores the defaults of status 0, no failure index and null text.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

public class PKIStatusInfoParser {

	private int statusCode = 0;
	/**
	 * -1 means no failure info, which makes toString leave the failure name out.
	 */
	private int failureInfoCode = -1;
	private String statusString;

	public int getStatusCode() {
		return this.statusCode; 
	}

	public int getFailureInfoCode() {
		return this.failureInfoCode;
	}

	public String getStatus() {
		return getPKIStatus(this.statusCode);
	}

	public String getFailureInfo() {
		return getFailureInfo(this.failureInfoCode);
	}

	public String getStatusString() {
		return this.statusString;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getStatus() + ": ");
		if(getFailureInfoCode() >= 0)
			buffer.append(getFailureInfo() + ", ");
		if(this.statusString != null)
			buffer.append(this.statusString);
		return buffer.toString();
	}

	public PKIStatusInfoParser(ErrorMsgContent content) {
		this(content.getPKIStatusInfo());

		// Appends the first errorDetails string after any status text. For example, status text
		// "x\r\n" and detail "y" give "x\r\ny\r\n", and with neither present the result is an
		// empty string.
		statusString = (statusString == null ? "" : statusString)
				+ (content.getErrorDetails() == null ? "" : content.getErrorDetails().getStringAt(0).getString() + "\r\n");
	}

	public PKIStatusInfoParser(PKIStatusInfo status) {
		this.statusCode = status.getStatus().intValue();

		// Status 0 skips the failure info and the text, so statusString stays null.
		if(this.statusCode == 0)
			return;

		if(status.getFailInfo() != null)
			this.failureInfoCode = com.sg.welleza.api.cmp.PKIStatusInfoParser.getFailureBit(status.getFailInfo());

		PKIFreeText freeText = status.getStatusString();
		if(freeText != null) {
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < freeText.size(); i++) {
				// Each non-null text entry becomes its own line ending in CRLF.
				if(freeText.getStringAt(i) != null)
					buffer.append(freeText.getStringAt(i).getString() + "\r\n");
			}
			this.statusString = buffer.toString();
		}

	}

	public void verity() {
		if(statusCode == 0)
			return;
		
		throw new IllegalStateException(this.toString());
	}
	
	public void reset() {
		this.statusCode = 0;
		this.failureInfoCode = -1;
		this.statusString = null;
	}

	/**
	 * Maps statuses 0 to 6 to names, and any other value throws, which also makes getStatus,
	 * toString and verity throw.
	 */
	String getPKIStatus(int i) {

		switch (i) {
		case 0:
			return "granted";

		case 1:
			return "grantedWithMods";

		case 2:
			return "rejection";

		case 3:
			return "waiting";

		case 4:
			return "revocationWaring";

		case 5:
			return "revocationNotification";

		case 6:
			return "keyUpdateWarning";

		default:
			throw new IllegalArgumentException("Invalid PKIStatus Data: " + i);
		}
	}

	String getFailureInfo(int i) {
		switch (i) {
		case 0:
			return "badAlg";

		case 1:
			return "badMessageCheck";

		case 2:
			return "badRequest";

		case 3:
			return "badTime";

		case 4:
			return "badCertId";

		case 5:
			return "badDataFormat";

		case 6:
			return "wrongAuthority";

		case 7:
			return "incorrectData";

		case 8:
			return "missingTimeStamp";

		case 9:
			return "badPOP";

		default:
			// An index outside 0 to 9 throws, and the message shows the value rendered by
			// PKIFailureInfo.
			throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " + new PKIFailureInfo(i).toString());
		}
	}

}
