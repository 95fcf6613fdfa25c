/*
 * Asks a CMP server for general information and collects the reply into a GeneralMessageData.
 * execute builds a general message request from the user info, sends its DER bytes over the
 * connection, parses and verifies the reply, and rejects any body type other than 22. It then
 * scans the reply's InfoTypeAndValue entries, keeping the CA protection encryption certificate,
 * the key algorithm OID and length, and the symmetric algorithm OID, and skipping other types.
 * Listeners added through setListener receive the filled object, which getMessageData also
 * returns. setConnection must be called before execute.
 */
package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.GeneralMessageData;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;

/**
 * RootCA 인증서, 서버 보안 정책 정보를 획득하는 클래스 <br/>
 * <br/> 해당 클래스는 General 메시지 송신(RFC 4210)을 위해 사용된다.
 *
 */
public class General extends Command implements CMPCommand, PKIMessageType {

    /**
     * 사용자 입장에서 요청을 수행하기 위한 상수값
     */
    public static final int FROM_USER = 0;

    /**
     * CA 입장에서 요청을 수행하기 위한 상수값
     */
    public static final int FROM_CA = 1;

    private CMPConnection conn;
    private UserInfo userInfo;
    /**
     * Null until execute gets past the type check; each such call replaces it with a fresh object,
     * so if a later entry fails to parse it holds only the entries read before the failure.
     */
    private GeneralMessageData gmd;

    /**
     * General 객체를 생성한다.
     *
     * @param userInfo 사용자 정보
     */
    public General(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 사용할 Connection 객체를 설정한다.
     *
     * @param conn 사용할 Connection 객체
     */
    public void setConnection(CMPConnection conn) {
        this.conn = conn;
    }

    /**
     * 사용자 정보를 설정한다.
     *
     * @param userInfo 사용자 정보
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * General 명령을 실제로 수행하는 메소드 <br/> 요청 메시지 : General(tagNo=21) <br/> 응답 메시지 :
     * GeneralRep(tagNo=22) <br/>
     *
     * @throws CMPException CMP Exception
     */
    @Override
    public void execute() throws CMPException {

        // This check sits outside the try block, so the IllegalStateException reaches the caller
        // unwrapped rather than as a CMPException.
        if (conn == null) {
            throw new IllegalStateException("Connection is not set");
        }

        PKIMessage request = RequestBuilder.getInstance(RequestBuilder.GENM, userInfo).getRequest();
        PKIMessageParser response = null;
        try {
            byte[] received = this.conn.sendAndReceive(request.getDEREncoded());
            response = new PKIMessageParser(userInfo);
            response.setRequestMessage(request);
            response.parse(received);
            response.verify();

            // This IllegalStateException is not among the caught types, so it also escapes
            // unwrapped, and a rejected reply leaves gmd as the previous call set it.
            if (response.getBody().getType() != 22) {
                throw new IllegalStateException("Illegal Response Code: TagNo = " + response.getBody().getType());
            }

            GenRepContent genContent = GenRepContent.getInstance(response.getBody().getContent());
            this.gmd = new GeneralMessageData();
            InfoTypeAndValue[] itavs = genContent.toInfoTypeAndValueArray();
            for (int i = 0; i < itavs.length; i++) {
                if (itavs[i].getInfoType().equals(CMPObjectIdentifiers.it_caProtEncCert)) {
                    gmd.setCaProtEncCert(
                            SGCertificateFactory.getInstance().generateCertificate(itavs[i].getInfoValue().getDEREncoded()));
                } else if (itavs[i].getInfoType().equals(CMPObjectIdentifiers.it_signKeyPairTypes)) {
                    // Only the first AlgorithmIdentifier in the sequence is read. Sign and enc key
                    // pair entries write the same two fields, so when both appear, the one later
                    // in the array wins.
                    ASN1Sequence algIds = ASN1Sequence.getInstance(itavs[i].getInfoValue());
                    AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algIds.getObjectAt(0));
                    gmd.setKeyAlgorithmOid(algId.getObjectId().getId());
                    try {
                        // The parameters are read as an integer key length. If they are absent or
                        // not an integer, the exception is dropped and the length keeps its
                        // earlier value, while the OID set just above stays stored.
                        gmd.setKeyLength(DERInteger.getInstance(algId.getParameters()).getValue().intValue());
                    } catch (Exception e) {
                    }
                } else if (itavs[i].getInfoType().equals(CMPObjectIdentifiers.it_encKeyPairTypes)) {
                    ASN1Sequence algIds = ASN1Sequence.getInstance(itavs[i].getInfoValue());
                    AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algIds.getObjectAt(0));
                    gmd.setKeyAlgorithmOid(algId.getObjectId().getId());
                    try {
                        gmd.setKeyLength(DERInteger.getInstance(algId.getParameters()).getValue().intValue());
                    } catch (Exception e) {
                    }
                } else if (itavs[i].getInfoType().equals(CMPObjectIdentifiers.it_preferredSymAlg)) {
                    ASN1Sequence algIds = ASN1Sequence.getInstance(itavs[i].getInfoValue());
                    AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algIds.getObjectAt(0));
                    gmd.setSymmAlgorithmOid(algId.getObjectId().getId());
                }
            }

            // This call runs inside the try, so a CMPException thrown by a listener passes through
            // unchanged; listeners are called in the order they were added.
            eventOnSuccess(gmd);
        } catch (IOException e) {
            throw new CMPException(e);
        } catch (SGCryptoException e) {
            throw new CMPException(e);
        } catch (SGException e) {
            throw new CMPException(e);
        }
    }

    /**
     * Returns null before the first execute that gets past the type check.
     */
    public GeneralMessageData getMessageData() {
        return this.gmd;
    }
}
