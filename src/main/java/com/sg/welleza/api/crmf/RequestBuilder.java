/*
 * Selects and creates a CMP request builder by message type; each subclass turns a UserInfo plus a
 * map of options into a PKIMessage. getInstance returns a new builder on every call for six
 * supported types. The constructor keeps the UserInfo for the subclass to read when it builds the
 * request.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.impl.GENM;
import com.sg.welleza.api.crmf.impl.IR;
import com.sg.welleza.api.crmf.impl.KRR;
import com.sg.welleza.api.crmf.impl.KUR;
import com.sg.welleza.api.crmf.impl.PKICONF;
import com.sg.welleza.api.crmf.impl.RR;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestBuilder {
	/**
	 * The codes 0 to 26 follow the CMP PKIBody choice numbering, though only some of them have a
	 * builder here.
	 */
	public static final int IR = 0;
	public static final int IP = 1;
	public static final int CR = 2;
	public static final int CP = 3;
	public static final int P10CR = 4;
	public static final int POPDECC = 5;
	public static final int POPDECR = 6;
	public static final int KUR = 7;
	public static final int KUP = 8;
	public static final int KRR = 9;
	public static final int KRP = 10;
	public static final int RR = 11;
	public static final int RP = 12;
	public static final int CCR = 13;
	public static final int CCP = 14;
	public static final int CKUANN = 15;
	public static final int CANN = 16;
	public static final int RANN = 17;
	public static final int CRLANN = 18;
	public static final int PKICONF = 19;
	public static final int NESTED = 20;
	public static final int GENM = 21;
	public static final int GENP = 22;
	public static final int ERROR = 23;
	public static final int CERTCONF = 24;
	public static final int POLLREQ = 25;
	public static final int POLLREP = 26;
	
	private static RequestBuilder instance = null;
	protected UserInfo userInfo;
	
	public static synchronized RequestBuilder getInstance(int messageType, UserInfo userInfo) {
		switch(messageType) {
			case IR :
				return new IR(userInfo);
			case KUR :
				return new KUR(userInfo);
			case KRR :
				return new KRR(userInfo);
			case RR :
				return new RR(userInfo);
			case PKICONF :
				return new PKICONF(userInfo);
			case GENM :
				return new GENM(userInfo);
			// Any other code, including response types such as IP (1), is rejected with
			// IllegalArgumentException.
			default :
				throw new IllegalArgumentException("Illegal Message Type ,TYPE=" + messageType);
		}
	}

	public RequestBuilder(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Subclasses build the whole request from infoMap; the no-argument form below delegates here.
	 */
	public abstract PKIMessage getRequest(Map infoMap) throws CMPException;
	
	public PKIMessage getRequest() throws CMPException {
		// an empty map: every value takes its default
		return getRequest(new HashMap());
	}
}
