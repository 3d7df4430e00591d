/*
 * Reads a whole file into a String, decoded with the platform's default charset.
 */
package org.valrimex.library;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class StringClass {

	// the file's whole text, null when it can't be read
	public static String fileToString(String path)
	{
		try {
			File file = new File(path);
			// The buffer is sized from file.length(), which is 0 for a missing file; opening it
			// then throws, and any exception gives null.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new String(data);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
