package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.common.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * CMP(RFC4210) Protocol Message
 * (Transport Protocol Layer)
 * 
 * PKIMessage ::= SEQUENCE {
 *                            header          PKIHeader,
 *                            body            PKIBody,
 *                            protection  [0] PKIProtection OPTIONAL,
 *                            extraCerts  [1] SEQUENCE OF CMPCertificate
 *                                                              OPTIONAL
 *                        }
 * 
 * 
 * PKIHeader ::= SEQUENCE {
 *                            pvno                INTEGER     { cmp1999(1), cmp2000(2) },
 *                            sender                            GeneralName,
 *                            recipient                         GeneralName,
 *                            messageTime     [0] GeneralizedTime         OPTIONAL,
 *                            protectionAlg   [1] AlgorithmIdentifier     OPTIONAL,
 *                            senderKID       [2] KeyIdentifier           OPTIONAL,
 *                            recipKID        [3] KeyIdentifier           OPTIONAL,
 *                            transactionID   [4] OCTET STRING            OPTIONAL,
 *                            senderNonce     [5] OCTET STRING            OPTIONAL,
 *                            recipNonce      [6] OCTET STRING            OPTIONAL,
 *                            freeText        [7] PKIFreeText             OPTIONAL,
 *                            generalInfo     [8] SEQUENCE SIZE (1..MAX) OF InfoTypeAndValue
 *                                                                                  OPTIONAL
 *                        }
 * PKIBody ::= CHOICE {       -- message-specific body elements
 *                              ir          [0]  CertReqMessages,        --Initialization Request
 *                              ip          [1]  CertRepMessage,         --Initialization Response
 *                              cr          [2]  CertReqMessages,        --Certification Request
 *                              cp          [3]  CertRepMessage,         --Certification Response
 *                              p10cr       [4]  CertificationRequest,   --imported from [PKCS10]
 *                              popdecc     [5]  POPODecKeyChallContent, --pop Challenge
 *                              popdecr     [6]  POPODecKeyRespContent,  --pop Response
 *                              kur         [7]  CertReqMessages,        --Key Update Request
 *                              kup         [8]  CertRepMessage,         --Key Update Response
 *                              krr         [9]  CertReqMessages,        --Key Recovery Request
 *                              krp         [10] KeyRecRepContent,       --Key Recovery Response
 *                              rr          [11] RevReqContent,          --Revocation Request
 *                              rp          [12] RevRepContent,          --Revocation Response
 *                              ccr         [13] CertReqMessages,        --Cross-Cert. Request
 *                              ccp         [14] CertRepMessage,         --Cross-Cert. Response
 *                              ckuann      [15] CAKeyUpdAnnContent,     --CA Key Update Ann.
 *                              cann        [16] CertAnnContent,         --Certificate Ann.
 *                              rann        [17] RevAnnContent,          --Revocation Ann.
 *                              crlann      [18] CRLAnnContent,          --CRL Announcement
 *                              pkiconf     [19] PKIConfirmContent,      --Confirmation
 *                              nested      [20] NestedMessageContent,   --Nested Message
 *                              genm        [21] GenMsgContent,          --General Message
 *                              genp        [22] GenRepContent,          --General Response
 *                              error       [23] ErrorMsgContent,        --Error Message
 *                              certConf    [24] CertConfirmContent,     --Certificate confirm
 *                              pollReq     [25] PollReqContent,         --Polling request
 *                              pollRep     [26] PollRepContent          --Polling response
 *                         }
 * 
 */
public class CMPMessage {

	private PKIMessage message;

	/**
	 *
	 * @param encoded CMP Message Bytes (DER Encoded)
	 */
	public CMPMessage(byte[] encoded) {
		ASN1InputStream is = new ASN1InputStream(encoded);
		try {
			this.message = PKIMessage.getInstance(is.readObject());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * @return Returns the CMP Version {cmp1999=1, cmp2000=2}
	 */
	public int getVersion() {
		return message.getHeader().getPvno().getValue().intValue();
	}

	/**
	 *
	 * @return Returns the message sender name.
	 */
	public String getSender() {
		return (message.getHeader().getSender() != null)	? message.getHeader().getSender().getName().toString() : null;
	}

	/**
	 *
	 * @return Returns the message recipient name.
	 *
	 */
	public String getRecipient() {
		return (message.getHeader().getRecipient() != null)	? message.getHeader().getRecipient().getName().toString() : null;
	}

	/**
	 *
	 * @return Returns the message time.
	 * @throws ParseException
	 */
	public Date getMessageTime() throws ParseException {
		return (message.getHeader().getMessageTime() != null) ? message.getHeader().getMessageTime().getDate() : null;
	}

	public AlgorithmIdentifier getProtectionAlg() {
		return (message.getHeader().getProtectionAlg() != null) ? message.getHeader().getProtectionAlg() : null;
	}

	/**
	 *
	 * @return Returns the sender key identifier.
	 */
	public byte[] getSenderKID() {
		return (message.getHeader().getSenderKID() != null)	? message.getHeader().getSenderKID().getOctets() : null;
	}

	/**
	 *
	 * @return Returns the recipient key identifier.
	 */
	public byte[] getRecipientKID() {
		return (message.getHeader().getRecipKID() != null) ? message.getHeader().getRecipKID().getOctets() : null;
	}

	public byte[] getTransactionID() {
		return (message.getHeader().getTransactionID() != null) ? message.getHeader().getTransactionID().getOctets()
				: null;
	}

	public byte[] getSenderNonce() {
		return (message.getHeader().getSenderNonce() != null) ? message.getHeader().getSenderNonce().getOctets() : null;
	}

	public byte[] getRecipNonce() {
		return (message.getHeader().getRecipNonce() != null) ? message.getHeader().getRecipNonce().getOctets() : null;
	}

	/**
	 *
	 * @return Returns the free text strings, or null if absent.
	 */
	public List getFreeText() {
		if (message.getHeader().getFreeText() == null) {
			return null;
		}
		PKIFreeText freeText = PKIFreeText.getInstance(message.getHeader().getFreeText());
		List texts = new ArrayList();

		for (int i = 0; i < freeText.size(); i++) {
			texts.add(freeText.getStringAt(i).getString());
		}
		return texts;
	}

	/**
	 *
	 * @return Returns the protection bits, or null if absent.
	 */
	public byte[] getProtection() {
		return (message.getProtection() != null) ? message.getProtection().getBytes() : null;
	}

	/**
	 *
	 * @return DER Encoded CMP Message.
	 */
	public byte[] getEncoded() {
		try {
			return message.getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 *
	 * @return Base64Encoded CMP Message String
	 */
	public String toString() {
		return Base64.encode(getEncoded(), false);
	}

}
