package com.ellazo.crypto;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.ellazo.km.KMInit;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * KICA Digital Signature System 을 초기화 시키는 클래스
 * 
 */
public class CryptoInit {
	static String productName = "crypto";		//제품명
	
    private static boolean initialized = false;
    private static Logger log = null;
    
	static {
		// Runs once when the class is loaded, so SGAPI is initialised before any init call and
		// before SGAPI.getVersion is used in the tailer.
		SGAPI.init();
	}
	 
	/**
	 * crypto 제품을 초기화한다.
	 * 
	 * @param homeDir 로컬 시스템의 설치 절대 경로
	 * 
	 * @throws IOException
	 */
    public static synchronized void init(String homeDir) throws IOException, ConfigException, SGException
    {   	
    	// The config path is relative to homeDir, e.g. "conf/crypto-config.xml" where the
    	// separator is "/".
    	init(homeDir, "conf"+File.separator+productName+"-config.xml");
    }

	/**
	 * crypto 제품을 초기화한다.
	 * 
	 * @param homeDir    로컬 시스템의 설치 절대 경로
	 * @param configPath 설치 경로 기준의 설정 파일 상대 경로
	 * 
	 * @throws IOException
	 */
    public static synchronized void init(String homeDir, String configPath) throws IOException, ConfigException, SGException
    {
		// After one successful init, later calls return at once and their homeDir and configPath
		// are ignored.
		if(initialized) return;
		
		//configuration을 초기화한다.
		CryptoConfig config = loadConfigure(homeDir, configPath);
    	
		//logging을 초기화한다.
    	LoggerFactory.getInstance().init(config.getLoggerInfo().getLoggerConfig());
    	
		//logger 객체를 초기화한다. LoggerFactory로 부터 생성을 한다.
    	log = LoggerFactory.getInstance().getLogger(CryptoInit.class);
		
		//제품정보 시작을 출력한다.
		printProductInfoHeader();
		
    	//keyStore 모듈을 초기화한다.
		KMInit.initStore(config);

    	// Set only after the key store is initialised, so a failure anywhere above leaves the flag
    	// false and a later call runs the whole sequence again.
    	initialized = true;

    	//제품정보 완료를 출력한다.
		printProductInfoTrailer();

    }
    
    /**
     * configuration 파일을 로드한다.
     */
    private static CryptoConfig loadConfigure(String fullPath, String configPath) throws IOException {
		//configuration 파일을 로드한다.
		try {
			String homeDir = fullPath;
			// A null or empty homeDir falls back to getUserHomeDir.
			if(fullPath == null || fullPath.length() < 1) homeDir = getUserHomeDir();
			// Registered before the config file is parsed, so "${home.dir}" inside the file
			// expands through getGlobalValue.
			GlobalProperties.getInstance().setVariable("home.dir", homeDir);

			System.out.println("=== CryptoConfig.path: " + homeDir + File.separator + configPath);
			// A missing file fails here, before CryptoConfig would keep an empty instance.
			if(!new File(homeDir + File.separator + configPath).isFile()) throw new FileNotFoundException(homeDir + File.separator + configPath);
			return CryptoConfig.getInstance(homeDir + File.separator + configPath);
		} 
		
		catch(Exception e) {
			e.printStackTrace();
			// Every failure, including ConfigException, leaves as IOException carrying only the
			// toString text, not the cause.
			throw new IOException(e.toString());
		}
    }
    
    /**
     * 사용자가 실제 설치 디렉토리을 명시적으로 지정하지 않았을 경우, 
     * 기본 디렉토리를 생성한다. 일반적으로 "${user.home}/signgate/crypto"가 기본이다.
     */
    private static String getUserHomeDir() {
	String currentDir = null;
	
	//method(1): read system property first
	currentDir = System.getProperties().getProperty("signgate."+productName+".home");
	// The system property "signgate.crypto.home" takes precedence over user.home.
	if(currentDir != null) return currentDir;
	
	//method(2): get default user home with appending "/signgate/crypto"
	currentDir = System.getProperties().getProperty("user.home");
	if(currentDir == null) throw new IllegalStateException("cannot find program home path!!");
	// e.g. user.home "/home/u" gives "/home/u/signgate/crypto".
	currentDir += File.separator + "signgate" + File.separator + productName;
	return currentDir;
    }
    
    private static void printProductInfoHeader() {
	//제품정보를 출력한다.
	    StringBuffer buffer = new StringBuffer("\r\n");
	    buffer.append("**********************************************************************\r\n");
	    buffer.append("*****                  KICA OpenPKI Server                       *****\r\n");
	    buffer.append("**********************************************************************");
	    log.info(buffer.toString());
    }
	
	private static void printProductInfoTrailer() {
	//제품정보를 출력한다.
	    StringBuffer buffer = new StringBuffer("\r\n");
	    buffer.append("**********************************************************************\r\n");
	    buffer.append("Loaded Successfully. version: " + SGAPI.getVersion() + ", updated by: " + SGAPI.getUpdateDate() + "\r\n");
	    buffer.append("**********************************************************************\r\n");
	    log.info(buffer.toString());
    }
}
