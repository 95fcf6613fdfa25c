/*
 * Turns a CMP PKIStatusInfo into plain values, all read once in the constructor: the numeric
 * status, the number of the first set failure bit, and the joined free-text lines. Later calls
 * only read or format these fields. getStatus and getFailureInfo map the numbers to RFC 4210
 * names, toString joins those names, and verity turns any non-zero status into an exception. reset
 * puts the fields back to their success defaults.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.UnsupportedEncodingException;

public class PKIStatusInfoParser {
	private int statusCode 			= 0; // default 0(success)
	/**
	 * -1 means no failure bit was found or read, and both toString and reset rely on that value.
	 */
	private int failureInfoCode 	= -1;
	private String statusString;

	/**
	 * @return Returns the statusCode.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return Returns the failureInfoCode.
	 */
	public int getFailureInfoCode() {
		return failureInfoCode;
	}

	public String getStatus() {
		return getPKIStatus(statusCode);
	}

	public String getFailureInfo() {
		return getFailureInfo(failureInfoCode);
	}

	/**
	 * @return Returns the statusString.
	 */
	public String getStatusString() {
		return statusString;
	}

	/**
	 * Gives, for status 2 with failure bit 2, "rejection: badRequest, " followed by the status
	 * text. A status outside 0 to 6 makes getStatus throw, so this method throws too.
	 */
	public String toString() {
		StringBuffer toString = new StringBuffer();
		toString.append(getStatus() + ": ");
		// A negative code means there is no failure info, so the name lookup, which would throw on
		// -1, is skipped.
		if (getFailureInfoCode() >= 0)
			toString.append(getFailureInfo() + ", ");
		if (statusString != null)
			toString.append(statusString);
		return toString.toString();
	}

	public PKIStatusInfoParser(PKIStatusInfo pkiStatusInfo) {
		// status
		statusCode = pkiStatusInfo.getStatus().intValue();
		// A granted status stops here, so the failure code and status text keep their defaults
		// even when the message carries them.
		if (statusCode == 0)
			return;
		
		// Failure Info
		if (pkiStatusInfo.getFailInfo() != null)
			failureInfoCode = getFailureBit(pkiStatusInfo.getFailInfo());
		
		// Status String
		PKIFreeText pkiFreeText = pkiStatusInfo.getStatusString();
		if (pkiFreeText != null) {
			StringBuffer stringBuffer = new StringBuffer();
			for (int index = 0; index < pkiFreeText.size(); index++) {
				if (pkiFreeText.getStringAt(index) != null)  {
					if (pkiFreeText.getStringAt(index).getString() != null) {
						try {
							// Each non-null text is encoded and decoded through EUC-KR and ended
							// with CRLF. If that charset is missing, the text is appended
							// unchanged.
							stringBuffer.append(new String(pkiFreeText.getStringAt(index).getString().getBytes("EUC-KR"), "EUC-KR") + "\r\n");
						} catch (UnsupportedEncodingException e) {
							stringBuffer.append(pkiFreeText.getStringAt(index).getString() + "\r\n");
						}
					}
				}
			}	
			statusString = stringBuffer.toString();
		}
	}

	/**
	 * @return the number of the first bit set in a PKIFailureInfo, as RFC 4210 numbers them
	 *         (badAlg 0, badMessageCheck 1, ...), or -1 when none is set
	 */
	public static int getFailureBit(DERBitString failInfo) {
		byte[] bits = failInfo.getBytes();
		for (int n = 0; n < bits.length * 8; n++) {
			// Bits are read from the most significant bit of each byte. Bytes {0x00, 0x40} first
			// match at n = 9, which names badPOP.
			if ((bits[n / 8] & (0x80 >> (n % 8))) != 0)
				return n;
		}
		return -1;
	}

	/**
	 * Throws IllegalStateException with the toString text for any status but 0; a status of 0
	 * returns quietly.
	 */
	public void verity() {
		if (statusCode == 0)
			return;
		else 
			throw new IllegalStateException(toString());
	}

	public void reset() {
		statusCode 			= 0;
		failureInfoCode 	= -1;
		statusString		= null;
	}
	
	/**
	 * Package-private lookup of status names; any value outside 0 to 6 throws
	 * IllegalArgumentException.
	 */
	String getPKIStatus(int iStatus) {
		String errStr = null;	
		switch(iStatus) {
			case 0: // 성공
				errStr = "granted"; 
				break;
			case 1: // 수정된 성공
				errStr = "grantedWithMods"; 
				break;
			case 2: // 거절
				errStr = "rejection"; 
				break;
			case 3: // 대기중
				errStr = "waiting"; 
				break;
			case 4: // 폐지경고
				errStr = "revocationWaring"; 
				break;
			case 5: 
				errStr = "revocationNotification"; 
				break;
			case 6: 
				errStr = "keyUpdateWarning"; 
				break;
			default :
				throw new IllegalArgumentException("Invalid PKIStatus Data: " + iStatus);
		}
		return errStr;
	}

	/**
	 * Names failure bits 0 to 9 only. Any other number, including -1, throws
	 * IllegalArgumentException, whose message comes from a PKIFailureInfo built on that number.
	 */
	String getFailureInfo(int iFailureCode) {
		String errStr = null;
		switch(iFailureCode) {
			case 0:
				errStr = "badAlg"; 
				break;
			case 1:
				errStr = "badMessageCheck"; 
				break;
			case 2:
				errStr = "badRequest"; 
				break;
			case 3:
				errStr = "badTime"; 
				break;
			case 4:
				errStr = "badCertId"; 
				break;
			case 5:
				errStr = "badDataFormat"; 
				break;
			case 6:
				errStr = "wrongAuthority"; 
				break;
			case 7:
				errStr = "incorrectData"; 
				break;
			case 8:
				errStr = "missingTimeStamp"; 
				break;
			case 9:
				errStr = "badPOP"; 
				break;
			default :
				throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " + new PKIFailureInfo(iFailureCode).toString());
		}
		return errStr;
	}

}
