/*
 * Thin helpers over SharedPreferences: opening the default preferences file, optionally in a given
 * mode, building a preferences file's on-disk path to test for it or log it, and saving edits.
 */
package org.valrimex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;

public class PreferenceWrapper {
	
	public static SharedPreferences getDefaultSharedPreferences (Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences (context);
	}

	/**
	 * Same values as Context.MODE_PRIVATE and Context.MODE_MULTI_PROCESS.
	 */
	public static final int MODE_PRIVATE = 0x0000;

	public static final int MODE_MULTI_PROCESS = 0x0004;

	public static SharedPreferences getSharedPreferences (Context context, int mode)
	{
		// Opens the default file by its name, packageName + "_preferences", so that a mode such as
		// MODE_MULTI_PROCESS can be passed, which getDefaultSharedPreferences does not accept.
		return context.getSharedPreferences (context.getPackageName() + "_preferences", mode);
	}

	public static SharedPreferences getSharedPreferences (Context context, String name, int mode) {
		return context.getSharedPreferences (name, mode);
	}

	// check if the default shared preference file exists
	public static boolean defaultSharedPreferencesExist(Context context)
	{
		try {
			File file = new File(getSharedPreferencesFileName(context, getDefaultSharedPreferencesFileName(context)));
			return file.exists();
		}
		catch (Exception ex)
		{
			// Any exception counts as the file not existing.
			return false;
		}
	}

    public static void apply (SharedPreferences.Editor editor)
    {
		// apply is not available on old API levels, commit there
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
			editor.commit();
		else
        	editor.apply();
    }

	// return name of the default shared preferences file
	public static String getDefaultSharedPreferencesFileName (Context context)
	{
		return context.getPackageName() + "_preferences";
	}
	
	public static String getSharedPreferencesFileName (Context context, String name)
	{
		// The parent of the files directory is the app's data directory, giving "<data
		// dir>/shared_prefs/<name>.xml".
		return context.getFilesDir().getParent() + "/shared_prefs/" + name + ".xml";
	}

	// log all set preferences as string
	public static void logSettings (Context context, String label)
	{
		// Logs the raw XML content of the default preferences file after the label.
		LogClass.d(PreferenceWrapper.class.getName(), label + " " + StringClass.fileToString(getSharedPreferencesFileName(context, getDefaultSharedPreferencesFileName(context))));
	}
}
