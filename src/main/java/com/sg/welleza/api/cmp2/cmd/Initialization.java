package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp2.impl.CMPCommand;
import com.sg.welleza.api.cmp2.impl.CMPException;
import com.sg.welleza.api.cmp2.impl.CertRepMessageParser;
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
 * <br/> 해당 클래스는 전자서명용 인증서 발급, 사용자 인증서 발급 및 키 분실시 재발급 명령<br/> - Initialization <br/> - X.509
 * Certificate Issue Protocol (RFC 4210) <br/> <br/> 을 위해 사용된다.
 *
 */
public class Initialization extends Command implements CMPCommand, PKIMessageType {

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
    private int keyGenPosition;
    private boolean keyBackup;

    private SGCertificate issuerCert;

    private SGCertificate signCert;
    private SGCertificate kmCert;
    private byte[] caPubs;

    /**
     * Initialization 객체를 생성한다.
     *
     * @param userInfo 사용자 정보
     */
    public Initialization(UserInfo userInfo) {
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
     * CA 인증서 설정한다.
     *
     * @param issuerCert CA 인증서
     */
    public void setIssuerCert(SGCertificate issuerCert) {
        this.issuerCert = issuerCert;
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
     * 전자서명용 인증서 발급을 실제로 수행한다. <br/> 요청 메시지 : Initialization(tagNo=0) <br/> 응답 메시지 :
     * Certificate Issue Response(tagNo=1), Confirm(tagNo=19) <br/>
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
            param.put("issuerCert", issuerCert);
            // The builder receives the position and backup flag as strings, e.g. FROM_CA becomes
            // "1" and true becomes "true"; issuerCert may be null.
            param.put("keyGenPosition", keyGenPosition + "");
            param.put("keyBackup", Boolean.toString(keyBackup));

            // Tag 0 is the ir request of RFC 4210; only an ip reply (tag 1) is accepted below.
            PKIMessage request = RequestBuilder.getInstance(RequestBuilder.IR, userInfo).getRequest(param);

            PKIMessageParser response = null;
            byte[] received = this.conn.sendAndReceive(request.getDEREncoded());
            response = new PKIMessageParser(userInfo);
            response.setIssuerCert(issuerCert);
            response.setRequestMessage(request);
            response.parse(received);
            response.verify();

            // This IllegalStateException is not among the caught types and reaches the caller
            // unwrapped.
            if (response.getBody().getType() != 1) {
                throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType());
            }

            CertRepMessageParser repParser = null;
            // The key-management key pair is always required; the signing key pair is optional on
            // this path.
            if (userInfo.getSignKeyPair() == null) {
                // 서명용 키쌍이 없으면 키관리용 개인키만으로 응답을 처리한다.
                repParser = new CertRepMessageParser(null, userInfo.getKmKeyPair().getPrivate());
            } else {
                repParser = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(),
                        userInfo.getKmKeyPair().getPrivate());
            }

            repParser.parse(response.getBody().getContent());
            // The message is verified again once the certificate response has been parsed.
            response.verify();
            // At least one certificate must be returned; index 0 is the signing certificate and
            // index 1, when present, the key-management certificate.
            signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
            // With one certificate and a signing key pair present, no KM certificate was issued.
            kmCert = null;
            if (repParser.getCertificates().size() > 1) {
                kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));
            } else if (repParser.getCertificates().size() == 1 && userInfo.getSignKeyPair() == null) {
                // 서명용 키쌍이 없으면 단일 인증서를 키관리용 인증서로도 사용한다.
                kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
            }
            caPubs = repParser.getCaPubs();

            HashMap data = new HashMap();
            data.put("signCert", signCert);
            data.put("kmCert", kmCert);
            data.put("caPubs", caPubs);

            // Listeners get the certificates before the confirmation is sent, so they are notified
            // even if the Confirm below fails.
            eventOnSuccess(data);

            //////////////////////////////////////////////////////////
            // Confirm 요청
            //////////////////////////////////////////////////////////

            Confirm cc = new Confirm(userInfo);
            cc.setConnection(conn);
            // The Confirm echoes the server's senderNonce as its recipNonce and reuses the nonce
            // the server echoed back as its own senderNonce.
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
     * 보안토큰기반 인증서 발급을 위해 Initialization Request 및 CertReq,CertRep까지 수행한다.
     *
     * @return 생성된 Confirm 객체를 생성하기 위한 파라미터 정보 <br/> 요청 메시지 : Initialization(tagNo=0)
     * <br/> 응답 메시지 : Certificate Issue Response(tagNo=1) <br/>
     * @throws CMPException CMP Exception
     */
    public Object[] execute_IRIP() throws CMPException {
        if (conn == null) {
            throw new IllegalStateException("Connection is not set");
        }
        try {
            // Slot 0 holds the response parser and slot 1 the CertRepMessageParser; excute_Confirm
            // expects exactly this layout.
            Object[] cmpExcuteObject = new Object[2];

            HashMap param = new HashMap();
            param.put("issuerCert", issuerCert);
            param.put("keyGenPosition", keyGenPosition + "");
            param.put("keyBackup", Boolean.toString(keyBackup));
            PKIMessage request = RequestBuilder.getInstance(RequestBuilder.IR, userInfo).getRequest(param);
            PKIMessageParser response = null;
            byte[] received = this.conn.sendAndReceive(request.getDEREncoded());
            response = new PKIMessageParser(userInfo);
            response.setIssuerCert(issuerCert);
            response.setRequestMessage(request);
            response.parse(received);
            response.verify();
            if (response.getBody().getType() != 1) {
                throw new IllegalStateException("Invalid Response TagNo=" + response.getBody().getType());
            }
            /////////////////////////////////////////////////////////
            // 보안토큰기반 인증서 발급을 위해 개인키정보가 필요함
            /////////////////////////////////////////////////////////
            CertRepMessageParser repParser = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(),
                    userInfo.getKmKeyPair().getPrivate());
            repParser.parse(response.getBody().getContent());
            response.verify();
            signCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(0));
            // Unlike execute, a single certificate is never reused as kmCert, and both key pairs
            // must be set in userInfo for this path.
            if (repParser.getCertificates().size() > 1) {
                kmCert = SGCertificateFactory.getInstance().generateCertificate((byte[]) repParser.getCertificates().get(1));
            }
            caPubs = repParser.getCaPubs();

            HashMap data = new HashMap();
            data.put("signCert", signCert);
            data.put("kmCert", kmCert);
            data.put("caPubs", caPubs);
            // Listeners are notified here; the Confirm is sent only when excute_Confirm is called
            // later.
            eventOnSuccess(data);

            //////////////////////////////////////////////////////////
            // Confirm 요청에 필요한 파라미터 정보 리턴
            //////////////////////////////////////////////////////////
            cmpExcuteObject[0] = response;
            cmpExcuteObject[1] = repParser;
            return cmpExcuteObject;
        } catch (IOException e) {
            throw new CMPException(e);
        } catch (SGCryptoException e) {
            throw new CMPException(e);
        } catch (SGException e) {
            throw new CMPException(e);
        }
    }

    /**
     * 보안토큰기반 CMP에서 최종 단계인 Confirm 요청을 위해 별도로 구성함
     *
     * @param cmpExcuteObject
     *            Confirm에 필요한 파라미터 정보
     * @throws CMPException
     *             CMP Exception
     */
    public void excute_Confirm(Object[] cmpExcuteObject) throws CMPException {
        try {
            // The array must come from execute_IRIP; the Confirm uses this object's current
            // connection and userInfo, and a missing connection surfaces as IllegalStateException
            // from Confirm.
            PKIMessageParser response = (PKIMessageParser) cmpExcuteObject[0];
            CertRepMessageParser repParser = (CertRepMessageParser) cmpExcuteObject[1];
            //////////////////////////////////////////////////////////
            // Confirm 요청
            //////////////////////////////////////////////////////////
            Confirm cc = new Confirm(userInfo);
            cc.setConnection(conn);
            cc.setSenderNonce(response.getHeader().getRecipNonce().getOctets());
            cc.setRecipNonce(response.getHeader().getSenderNonce().getOctets());
            cc.setSessionKey(repParser.getSessionKey());
            cc.execute();
        } catch (CMPException e) {
            throw new CMPException(e);
        }
    }

    /**
     * 발급된 전자서명용 인증서를 리턴한다.
     *
     * @return 발급된 전자서명용 인증서
     */
    public SGCertificate getSignCert() {
        return signCert;
    }

    /**
     * 발급된 키관리 인증서를 리턴한다.
     *
     * @return 발급된 키관리용 인증서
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
