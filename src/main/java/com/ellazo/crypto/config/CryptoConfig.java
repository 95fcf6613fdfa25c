/*
 * Loads the XML configuration file into a single process-wide instance and exposes its sections.
 * The document is parsed with external entities disabled, and Properties is read first, so global
 * variables exist before the Crypto, Loggers, Certificates, CertValidation and OCSPValidation
 * sections resolve ${name} placeholders. getInstance(fileName) creates the instance once, and
 * later calls return that same instance whatever file name they pass. refresh re-reads the
 * remembered file into the same object.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CryptoConfig {
	/**
	 * Stays null until getInstance(String) succeeds; until then getInstance() returns null.
	 */
	private static CryptoConfig configInstance = null; 
	private String configFile = "crypto-config.xml";
    
	private CryptoInfo crypto;
	private LoggerInfo loggers;
	private CertificateInfo certInfo;
	private CertValidation certValidation;
	private OcspValidation ocspValidation; 

    public static synchronized CryptoConfig getInstance() { 
		return configInstance; 
    }

    public static synchronized CryptoConfig getInstance(String fileName) throws ConfigException { 
		try {
		    // After the first successful load the fileName argument is ignored.
		    if(configInstance == null) configInstance = new CryptoConfig(fileName);
		}
		catch(Exception e) {
		    System.err.println("Configuration class's getInstance() error. Error on loading Configuration Instance.");
		    // Because a failed constructor never assigns configInstance, a later call can retry
		    // with a corrected file.
		    throw new ConfigException("Check the " + fileName + " file location", e);
		}
		
		return configInstance;
    }

    private CryptoConfig(String filename) throws ConfigException {
    	init(filename);
    }

    private CryptoConfig() {}

    public void init(String filename) throws ConfigException {

		FileInputStream fin = null;
		try {
		    // The path is recorded before the file is opened, so refresh targets the same file
		    // even when this load fails.
		    setConfigFile(filename);
	
		    fin = new FileInputStream(filename);
		    init(fin);
		} 
	
		catch (IOException ex) {
		    // An unreadable or missing file fails the load: getInstance keeps no instance and
		    // refresh reports the failure.
		    System.out.println("Configuration class's init() error. Error on loading file.");
		    throw new ConfigException("Error on loading " + filename, ex);
		} finally {
		  // The stream is closed whether parsing succeeded or failed, and close errors are dropped
		  // so the original outcome is kept.
		  if(fin != null) try { fin.close(); } catch(IOException _ignore) {}
		}
    	
    }

    /**
     * InputStream으로 설정정보를 얻는다.
     * 
	 * @exception IOException 파일 오류
     */
	public void init(InputStream is) throws IOException, ConfigException {

		Document doc = loadDocument(is);
		Element root = doc.getDocumentElement();
		Element target = null;

		//--------------------------------------------
		//Properties
		//--------------------------------------------
		target = XmlUtils.getFirstChildElement(root, "Properties");
		// Properties is optional, but when present it must be read first, because the later
		// sections substitute its variables while they are constructed.
		if( target != null ) GlobalProperties.getInstance().init(target);

		//--------------------------------------------
		//CryptoInfo
		//--------------------------------------------
		crypto = new CryptoInfo(XmlUtils.getFirstChildElement(root, "Crypto"));
		
		//--------------------------------------------
		//LoggerInfo
		//--------------------------------------------
		loggers = new LoggerInfo(XmlUtils.getFirstChildElement(root, "Loggers"));
		
		//--------------------------------------------
		//CertificateInfo
		//--------------------------------------------
		target = XmlUtils.getFirstChildElement(root, "Certificates");
		// An absent optional section leaves its field unchanged. On refresh, the value from the
		// previous load therefore remains.
		if ( target != null )
			certInfo = new CertificateInfo(target);
		
		//--------------------------------------------
		//CertValidation
		//--------------------------------------------
		target = XmlUtils.getFirstChildElement(root, "CertValidation");
		if ( target != null )
			certValidation = new CertValidation(target);
		
		//--------------------------------------------
		//OcspValidation
		//--------------------------------------------
		target = XmlUtils.getFirstChildElement(root, "OCSPValidation");
		if ( target != null )
			ocspValidation = new OcspValidation(target);
    }

	 /**
	  * 환경설정 객체를 초기화한다.
	  * */
    public synchronized void refresh() throws Exception {
	try {
	    // init overwrites the sections of this same object one at a time, so a failure partway
	    // through leaves some sections new and others old.
	    init(getConfigFile());
	}
	
	catch(Exception e) {
	    System.out.println("Configuration class's refresh() error. Error on refreshing Configuration Instance.");
	    throw e;
	}
    }

    /**
     * Returns the property whose key equals to "key".
	 * @param key	key
	 * @return		해당 키의 property 값
     */
    public String getProperty(final String key) {
		// Reads from the shared GlobalProperties, so values added with setVariable are visible
		// here, not only those from this file.
		return GlobalProperties.getInstance().getVariable(key);
    }

    public void setConfigFile(String fileName) {
		this.configFile = fileName;
    }

    public String getConfigFile() {
		return configFile;
    }
    
    /**
     * 암호화 알고리즘 정보를 가져온다.
     * 
     * @return 해당(현재) 암호화 알고리즘 정보
     */
    public CryptoInfo getCryptoInfo()
    {
    	return crypto;
    }
    
    /**
     * Logger 정보를 가져온다.
     */
    public LoggerInfo getLoggerInfo() 
    {
    	return loggers;
    }
    
    /**
     * Server용 서명 Data
     *
     */
    public CertificateInfo getCertificateInfo() {
    	return certInfo;
    }
    
    /**
     * Server용 유효성 검증 옵션
     *
     */
    public CertValidation getCertValidation() {
    	return certValidation;
    }
    
    /**
     * Server용 OCSP 검증 옵션
     *
     */
    public OcspValidation getOcspValidation() {
    	return ocspValidation;
    }
    
    static Document loadDocument(InputStream is)
		throws ConfigException, IOException
	{
		DocumentBuilder builder = null;
		try {
		    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		    // external entities are not resolved
		    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    f.setXIncludeAware(false);
		    f.setExpandEntityReferences(false);
		    builder = f.newDocumentBuilder();
		}
		catch(ParserConfigurationException pce) {
		    // Parser setup and parse errors are wrapped with an empty code and message; the
		    // original exception remains available as the cause.
		    throw new ConfigException(pce);
		}
	
		try {
		    // IOExceptions from reading the stream propagate unwrapped to init.
		    return builder.parse(is);
		}
		catch(SAXException se) {
		    throw new ConfigException(se);
		}
        catch(IllegalArgumentException iae) {
		    throw new ConfigException(iae);
		}
	}
}
