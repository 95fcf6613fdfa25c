package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.KeyRecRepContentParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * 전자서명용 인증서 발급, 사용자 인증서 발급 및 키 분실시 재발급을 처리하는 클래스 <br/>
 * <br/> 해당 클래스는 개인키 분실시 재발급 명령<br/> - KeyRecovery <br/> - X.509 Certificate Issue Protocol
 * (RFC 4210) <br/> <br/> 을 위해 사용된다.
 *
 */
public class KeyRecovery extends Command implements CMPCommand, PKIMessageType {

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

    private SGCertificate issuerCert;
    private SGCertificate signCert;
    private SGCertificate kmCert;
    private byte[] caPubs;
    private int keyGenPosition;
    private boolean keyBackup;

    /**
     * KeyRecovery 객체를 생성한다.
     *
     * @param userInfo 사용자 정보
     */
    public KeyRecovery(UserInfo userInfo) {
        this.userInfo = userInfo;
        // keyGenPosition starts at FROM_USER and backup is off until the setters change them.
        keyGenPosition = FROM_USER;
        keyBackup = false;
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
     * 키 생성 위치를 설정한다.
     *
     * @param position 키 생성 위치
     */
    public void setKeyGenPosition(int position) {
        keyGenPosition = position;
    }

    /**
     * 키 정보와 인증서를 백업할 것인지 여부를 설정한다.
     *
     * @param backup 백업할 경우 true, 그렇치 않은 경우 false
     */
    public void setKeyBackup(boolean backup) {
        this.keyBackup = backup;
    }

    /**
     * CA 인증서 설정한다.
     *
     * @param issuerCert CA 인증서
     */
    public void setIssuerCert(SGCertificate issuerCert) {
        this.issuerCert = issuerCert;
    }

    /**
     * 키 재발급을 실제로 수행한다. <br/> 요청 메시지 : KeyRecovery Initialization(tagNo=9) <br/> 응답 메시지 : Key
     * Recovery Response(tagNo=10), Confirm(tagNo=19) <br/>
     *
     * @throws CMPException CMP Exception
     */
    @Override
    public void execute() throws CMPException {

        if (conn == null) {
            throw new IllegalStateException("Connection is not set");
        }

        try {
            HashMap param = new HashMap();
            // Sent to the builder as strings, e.g. FROM_CA becomes "1" and true becomes "true".
            param.put("keyGenPosition", keyGenPosition + "");
            param.put("keyBackup", Boolean.toString(keyBackup));
            param.put("issuerCert", issuerCert);
            // Tag 9 is the krr request of RFC 4210; only a krp reply (tag 10) is accepted below,
            // and that check's IllegalStateException reaches the caller unwrapped.
            PKIMessage request = RequestBuilder.getInstance(RequestBuilder.KRR, userInfo).getRequest(param);
            PKIMessageParser response = null;
            byte[] received = this.conn.sendAndReceive(request.getDEREncoded());
            response = new PKIMessageParser(userInfo);
            response.setIssuerCert(issuerCert);
            response.setRequestMessage(request);
            response.parse(received);
            response.verify();

            if (response.getBody().getType() != 10) {
                throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType());
            }

            // Both the signing and key-management key pairs must be present in userInfo.
            KeyRecRepContentParser repParser = new KeyRecRepContentParser(userInfo.getSignKeyPair().getPrivate(),
                    userInfo.getKmKeyPair().getPrivate());

            repParser.parse(userInfo.getKmKeyPair().getPrivate(), response.getBody().getContent());
            // Verified again after the recovery response body has been parsed.
            response.verify();

            caPubs = repParser.getCaPubs();
            // At least two certificates are required: index 0 is the signing certificate and index
            // 1 the key-management certificate.
            signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
            kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));

            System.out.println(signCert.getSubjectDN());
            System.out.println(kmCert.getSubjectDN());

            HashMap data = new HashMap();
            data.put("signCert", signCert);
            data.put("kmCert", kmCert);
            data.put("caPubs", caPubs);

            // Listeners are notified before the confirmation, so they see the certificates even if
            // the Confirm fails.
            eventOnSuccess(data);

            //////////////////////////////////////////////////////////
            // Confirm 요청
            //////////////////////////////////////////////////////////

            Confirm cc = new Confirm(userInfo);
            cc.setConnection(conn);
            // Nonces are swapped as in Initialization: the server's senderNonce becomes
            // recipNonce, and its recipNonce becomes the new senderNonce.
            cc.setSenderNonce(response.getHeader().getRecipNonce().getOctets());
            cc.setRecipNonce(response.getHeader().getSenderNonce().getOctets());
            cc.setSessionKey(repParser.getSessionKey());
            cc.execute();
        } catch (IOException e) {
            throw new CMPException(e);
        } catch (SGCryptoException e) {
            throw new CMPException(e);
        } catch (SGException e) {
            throw new CMPException(e);
        }
    }

    /**
     * 발급된 전자서명용 인증서를 리턴한다.
     *
     * @return 전자서명용 인증서
     */
    public SGCertificate getSignCert() {
        return signCert;
    }

    /**
     * 발급된 키관리용 인증서를 리턴한다.
     *
     * @return 키관리용 인증서
     */
    public SGCertificate getKmCert() {
        return kmCert;
    }

    /**
     * CA 인증서를 획득한다.
     *
     * @return CA 인증서
     */
    public byte[] getCaPubs() {
        return caPubs;
    }
}
