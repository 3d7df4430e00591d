/*
 * Adds position-based access to an insertion-ordered LinkedHashMap: get and indexOf walk the
 * values in order, and put(index, ...) moves every later entry behind the new key.
 */
package org.valrimex.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class IndexHashMap<K, O> extends LinkedHashMap<K, O>
{

	private static final long serialVersionUID = 1L;

	/**
	 * Example: with keys A,B,C, put(1, X, v) collects B and C, appends X, then removes and re-adds
	 * B and C, giving A,X,B,C.
	 */
	public void put (int index, K id, O object)
	{
		List<Entry<K,O>> list = new ArrayList<Entry<K,O>>();
		
		int i = 0;
		
		for (Entry<K, O> e : entrySet())
		{
			if (i++ >= index)
				list.add(e);
		}
		
		put (id, object);

		for (i = 0; i < list.size(); i++)
		{
			Entry<K,O> e = list.get(i);
			remove(e.getKey());
			put(e.getKey(), e.getValue());
		}
	}
	
	public int indexOf (O object)
	{
		int i = 0;
		
		for (O o: values())
		{
			if (o.equals (object))
				return i;
			
			i++;
		}
		
		return -1;
	}
	
	public O get (int index)
	{
		int i = 0;
		
		for (O o: values())
		{
			if (i++ == index)
				return o;
		}
		
		return null;
	}
}
