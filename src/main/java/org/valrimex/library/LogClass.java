/*
 * Passes messages to Android's debug log, tagged by class name or a given tag.
 */
package org.valrimex.library;

import android.util.Log;

public class LogClass {

	public static void d(Class<?> cls, String message, Exception e)
	{
		Log.d(cls.getName(), message, e);
	}

	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}
}
