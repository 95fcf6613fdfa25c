package com.sg.welleza.api.cmp2.impl;

public interface PKIMessageType {

    public static final int IR = 0; // Initialization Request
	
    public static final int IP = 1; // Initialization Response
    
    public static final int CR = 2; // Certificate Request
    
    public static final int CP = 3; // Certificate Response
    
    public static final int P10CR = 4; // PKCS#10 Cert. Req.
    
    public static final int POPDECC = 5; // POP Challenge
    
    public static final int POPDECR = 6; // POP Response
    
    public static final int KUR = 7; // Key Update Request
    
    public static final int KUP = 8; // Key Update Response
   
    public static final int KRR = 9; // Key Recovery Request
   
    public static final int KRP = 10; // Key Recovery Response
    
    public static final int RR = 11; // Revocation Request
   
    public static final int RP = 12; // Revocation Response
    
    public static final int CCR = 13; // Cross Cert. Request
   
    public static final int CCP = 14; // Cross Cert. Response
   
    public static final int CKUANN = 15; // CA Key Update Announcement
    
    public static final int CANN = 16; // Certificate Ann.
   
    public static final int RANN = 17; // Revocation Ann.
    
    public static final int CRLANN = 18; // CRL Ann.
   
    public static final int PKICONF = 19; // PKI Confirmation
   
    public static final int NESTED = 20; // Nested Message
     
    public static final int GENM = 21; // General Message
   
    public static final int GENP = 22; // General Response
      
    public static final int ERROR = 23; // Error Message
    
    public static final int CERTCONF = 24; // Certificate confirm
    
    public static final int POLLREQ = 25; // Polling request
   
    public static final int POLLREP = 26; // Polling response
    
    
}
