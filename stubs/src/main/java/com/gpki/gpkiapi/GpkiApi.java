/*
 * Stand-in for the outside GPKI API library (com.gpki.gpkiapi), which no package registry
 * serves: only the members this project calls, handing on to the JDK and BouncyCastle 1.46.
 */
package com.gpki.gpkiapi;

import com.gpki.gpkiapi.exception.GpkiApiException;

public class GpkiApi
{
	private static String workDir;

	/**
	 * Records the working folder; the stand-in needs no license or data files from it.
	 */
	public static void init(String dir) throws GpkiApiException
	{
		workDir = dir;
	}
}
