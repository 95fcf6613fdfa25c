package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 저장에 대한 Confirm을 처리하는 클래스 <br/>
 * <br/> 해당 클래스는 전자서명용 인증서 발급, 사용자 인증서 발급 및 키 분실시 재발급 명령<br/> - Initialization <br/> - X.509
 * Certificate Issue Protocol (RFC 4210) <br/> <br/> 을 위해 사용된다.
 *
 */
public class Confirm extends Command implements CMPCommand, PKIMessageType {

    /**
     * 사용자 입장에서 요청을 수행하기 위한 상수값
     */
    public final static int FROM_USER = 0;

    /**
     * CA 입장에서 요청을 수행하기 위한 상수값
     */
    public final static int FROM_CA = 1;

    private CMPConnection conn;
    private UserInfo userInfo;
    private byte[] sessionKey;
    private SGPrivateKey privateKey;
    private byte[] senderNonce;
    private byte[] recipNonce;

    /**
     * Confirm 객체를 생성한다.
     *
     * @param userInfo 사용자 정보
     */
    public Confirm(UserInfo userInfo) {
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
     * Session Key를 설정한다.
     *
     * @param sessionKey Session Key
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Private Key를 설정한다.
     *
     * @param privateKey Private Key
     */
    public void setPrivateKey(SGPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Sender Nonce를 설정한다.
     *
     * @param senderNonce Sender Nonce
     */
    public void setSenderNonce(byte[] senderNonce) {
        this.senderNonce = senderNonce;
    }

    /**
     * Receipient Nonce를 설정한다.
     *
     * @param recipNonce Receipient Nonce
     */
    public void setRecipNonce(byte[] recipNonce) {
        this.recipNonce = recipNonce;
    }

    /**
     * Confirm을 실제로 수행하는 메소드
     *
     * @throws CMPException CMP Exception
     */
    @Override
    public void execute() throws CMPException {

        // Checked before anything is built or sent.
        if (conn == null) {
            throw new IllegalStateException("Connection is not set");
        }

        HashMap param = new HashMap();
        // The session key and private key are added only when set, so the builder sees no entry
        // rather than a null value.
        if (sessionKey != null) {
            param.put("SessionKey", sessionKey);
        }

        if (privateKey != null) {
            param.put("PrivateKey", privateKey);
        }

        // The nonces are always put, even when null, unlike the optional key entries above;
        // Initialization and KeyRecovery pass the server's nonces swapped.
        param.put("SenderNonce", senderNonce);
        param.put("RecipNonce", recipNonce);

        // Tag 19 is the pkiconf body of RFC 4210; both this request and the expected reply use it.
        PKIMessage request = RequestBuilder.getInstance(RequestBuilder.PKICONF, userInfo).getRequest(param);
        PKIMessageParser response = null;
        try {
            byte[] sendData = request.getDEREncoded();
            byte[] received = this.conn.sendAndReceive(sendData);

            response = new PKIMessageParser(userInfo);
            response.setRequestMessage(request);
            response.parse(received);
            response.verify();

            // This IllegalStateException is not among the caught types and reaches the caller
            // unwrapped, not as a CMPException.
            if (response.getBody().getType() != 19) {
                throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType());
            }
        } catch (IOException e) {
            throw new CMPException(e);
        } catch (SGCryptoException e) {
            throw new CMPException(e);
        } catch (SGException e) {
            throw new CMPException(e);
        }

        // Listeners get null, and only after the reply has parsed, verified and carried tag 19.
        eventOnSuccess(null);
    }

    /**
     * Confirm 처리 결과를 리턴한다.
     *
     * @return Confirm 처리 결과 (null)
     */
    public Object getResult() {
        // Always null; the outcome is reported only through listeners.
        return null;
    }
}
