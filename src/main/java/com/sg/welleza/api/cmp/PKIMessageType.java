/*
 * Numeric PKIBody choice tags for CMP messages, running from IR at 0 to POLLREP at 26.
 * PKIMessageParser compares the body type against ERROR.
 */
package com.sg.welleza.api.cmp;

public interface PKIMessageType {
    int IR = 0x0000;
    int IP = 0x0001;
    int CR = 0x0002;
    int CP = 0x0003;
    int P10CR = 0x0004;
    int POPDECC = 0x0005;
    int POPDECR = 0x0006;
    int KUR = 0x0007;
    int KUP = 0x0008;
    int KRR = 0x0009;
    int KRP = 0x000A;
    int RR = 0x000B;
    int RP = 0x000C;
    int CCR = 0x000D;
    int CCP = 0x000E;
    int CKUANN = 0x000F;
    int CANN = 0x0010;
    int RANN = 0x0011;
    int CRLANN = 0x0012;
    int PKICONF = 0x0013;
    int NESTED = 0x0014;
    int GENM = 0x0015;
    int GENP = 0x0016;
    int ERROR = 0x0017;
    int CERTCONF = 0x0018;
    int POLLREQ = 0x0019;
    int POLLREP = 0x001A;
}
