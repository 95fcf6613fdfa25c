package com.sg.welleza.api.util;

/**
 * 클래스 이름으로 구현체를 찾고 생성한다. A class that is absent or cannot be made gives null.
 */
public class ClassUtil
{
	public static Object getInstance(String className)
	{
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			return null;
		}
	}

	public static Object getInstance(String className, String arg)
	{
		try {
			return Class.forName(className).getDeclaredConstructor(String.class).newInstance(arg);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static boolean find(String className)
	{
		try {
			Class.forName(className);
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}
}
