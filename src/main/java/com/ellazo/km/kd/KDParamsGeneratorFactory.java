/*
 * Creates and initializes key-derivation generators from a type code plus a password, salt and
 * iteration count bundled in DerivationParameters. A caller takes the shared factory from
 * getInstance and calls getParameterGenerator, then asks the returned generator for key and IV
 * parameters. main runs that sequence after registering the security provider.
 */
package com.ellazo.km.kd;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class KDParamsGeneratorFactory
{
	/**	 * PKCS5 Scheme 1 을 위한 생성기 유형	 */
	public final static int PKCS5S1 = 0;
	public final static int PKCS5S2 = 1;
	public final static int PKCS12 = 3;
	
	static KDParamsGeneratorFactory instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The constructor is
	 * package-private, so outside code goes through here.
	 */
	public synchronized static KDParamsGeneratorFactory getInstance()
	{
		if (instance == null) {
			instance = new KDParamsGeneratorFactory();
		}
		return instance;
	}


	KDParamsGeneratorFactory()
	{
	}
	
	public KDParametersGenerator getParameterGenerator(
		int kdType, String mdAlg, DerivationParameters params
	)
	throws NoSuchAlgorithmException, NoSuchProviderException
	{
		KDParametersGenerator kdpGen = null;
		// Only PKCS5S1 and PKCS5S2 are handled; any other code, PKCS12 included, ends in
		// IllegalArgumentException before init runs.
		switch (kdType) {
			case PKCS5S1 :
				kdpGen = new PKCS5S1Generator();
			break;
			case PKCS5S2 :
				kdpGen = new PKCS5S2Generator();
			break; 
			default :
				throw new IllegalArgumentException("Illegal derivation type!!");
		}
		// The generator is initialized here, so callers receive it ready to derive without calling
		// init themselves.
		kdpGen.init(params.getPassword(), params.getSalt(), params.getIterationCount() );
		return kdpGen;
	}
	
	public static class DerivationParameters
	{
		protected byte[] salt;
	    /**
	     * Defaults to 1, but the constructor always overwrites it with the passed count.
	     */
	    protected int    iterationCount = 1;
	    protected String password;

	    public DerivationParameters(String password, byte[] salt, int iterationCount)
	    {
	    	this.password = password;
	        this.salt = salt;
	        this.iterationCount = iterationCount;
	    }

	    public byte[] getSalt()
	    {
	        return salt;
	    }

	    public int getIterationCount()
	    {
	        return iterationCount;
	    }
	    
	    public String getPassword()
	    {
	    	return password;
	    }
	}

	public static void main(String[] args) throws Exception
	{
		signgate.core.provider.SignGATE.addProvider();
		byte[] salt = "0123456".getBytes();
		
		KDParametersGenerator kdpg = KDParamsGeneratorFactory.getInstance().
			getParameterGenerator(KDParamsGeneratorFactory.PKCS5S1, "SHA1", 
			new KDParamsGeneratorFactory.DerivationParameters( null, salt, 1));

		ParametersWithIV cdp = null;
		// Only the parameters from the last of the 100 calls are kept and printed.
		for (int i = 0; i < 100; i++) {
		cdp = (ParametersWithIV) kdpg.generateDerivedParameters(16,16);
		}
		System.out.println( com.sg.welleza.common.util.Base64.encode(cdp.getIV()) );
		System.out.println( com.sg.welleza.common.util.Base64.encode(((KeyParameter)cdp.getParameters()).getKey()) );
	}
}
