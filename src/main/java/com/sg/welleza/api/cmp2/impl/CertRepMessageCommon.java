/*
 * Turns a CMP response status into either a silent return or an IllegalStateException whose
 * message names the status and appends any free-text lines, using lookups that map numeric
 * PKIStatus and failure-info codes to their labels.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

public class CertRepMessageCommon {
	void checkPKIStatusInfo(PKIStatusInfo status){
		int pkiStatus = status.getStatus().intValue();
		// 0 = granted, 1 = grantedWithMods
		if(pkiStatus == 0 || pkiStatus == 1){
			return;
		}

		// Example: status 2 with one free-text entry "bad key" produces the message "rejection:
		// bad key\r\n".
		StringBuffer errorMsg = new StringBuffer();
		// A status outside 0 to 6 makes the lookup throw IllegalArgumentException here, not the
		// IllegalStateException below.
		errorMsg.append( getPKIStatusString(pkiStatus)+": " );

		PKIFreeText freeText = status.getStatusString();
		if(freeText != null){
			StringBuffer textBuffer = new StringBuffer();
			for (int i=0;i<freeText.size();i++){
				// Null entries are skipped, and each kept entry ends with CRLF.
				if (freeText.getStringAt(i) != null)
					textBuffer.append( freeText.getStringAt(i).getString() +"\r\n" );
			}
			errorMsg.append( textBuffer.toString() );
		}
		
		throw new IllegalStateException(errorMsg.toString());
	}

	String getPKIStatusString(int value) {
		switch (value) {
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
			throw new IllegalArgumentException("Invalid PKIStatus Data: "+ value);
		}
	}

	String getFailureInfoString(int value) {
		switch (value) {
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
			// The message renders the value through PKIFailureInfo instead of a label.
			throw new IllegalArgumentException("Invalid PKIFailureInfo Data: "+ new PKIFailureInfo(value).toString() );
		}
	}	
}
