/*
 * Converts objects to bytes or Base64 text and back. getByteArray and setByteArray use Java object
 * serialization, getString and setString add Base64 on top, and serializeBundle and
 * deserializeBundle store a Bundle as Base64 text of its gzipped Parcel bytes. Failures print the
 * stack trace and return null.
 */
package org.valrimex.library;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Serializer {
	/**
	 * The object and everything it references must be Serializable; otherwise writeObject throws
	 * and null is returned.
	 */
	public static byte[] getByteArray (Object object)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static Object setByteArray (byte[] array)
	{
		try {
	        ByteArrayInputStream in = new ByteArrayInputStream(array);
	        ObjectInputStream into = new ObjectInputStream(in);
	        return into.readObject();	    
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static String getString (Object input)
	{
	    try {
	    	// Base64.DEFAULT output contains line breaks; setString decodes with the same flag.
	    	return Base64.encodeToString(getByteArray(input), Base64.DEFAULT);
	    }
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	

	public static Object setString (String string)
	{
		if (string == null)
			return null;
		
	    try {
			return setByteArray (Base64.decode(string, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	public static String serializeBundle (Bundle input)
	{
		String result = null;
		Parcel p = Parcel.obtain();		
		
		try
		{
			// The Bundle is flattened into the Parcel, marshall() yields its raw bytes, and those
			// are gzipped; deserializeBundle undoes these steps in reverse order. The Parcel is
			// recycled even on failure.
			p.writeBundle(input);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(bos));
			
			gz.write(p.marshall());
			gz.close();
			
			result = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally {
			p.recycle ();			
		}
		
		return result;
	}
	
	public static Bundle deserializeBundle (String str)
	{
		Bundle result = null;		
		Parcel p = Parcel.obtain();		
		GZIPInputStream is = null;

		try
		{
			ByteArrayOutputStream os= new ByteArrayOutputStream();
		 
			byte[] buffer= new byte[1024];
			int read;
			
			is = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
				
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
				
			is.close();
	
			byte[] data = os.toByteArray();
			
			p.unmarshall(data, 0, data.length);
			
		    // unmarshall leaves the position at the end of the data, so it must be reset to 0
		    // before readBundle.
		    p.setDataPosition(0);

		    result =  p.readBundle();			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally {
			p.recycle ();			
			if (is != null)
				try { is.close(); } catch (IOException e) {}
		}
		
		return result;
	}
}
