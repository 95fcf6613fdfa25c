/*
 * Formats a date in the JVM's default time zone, building a new SimpleDateFormat on each call.
 */
package com.sg.welleza.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil
{
	/**
	 * @return "yyyy-MM-dd HH:mm:ss" 형식의 시각
	 */
	public static String getTime(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
