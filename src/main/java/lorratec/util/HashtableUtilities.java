/*
 * Static helper for copying Hashtables.
 */
package lorratec.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HashtableUtilities 
{
	private HashtableUtilities()
	{
	}
	
	/**
	 * Shallow copy: a new table holding the same key and value objects; null input returns null.
	 */
	public static Hashtable copy(Hashtable hashtable)
	{
		if (hashtable==null)
			return null;
		Hashtable result = new Hashtable();
		Object key;
		Enumeration enumeration = hashtable.keys();
		while(enumeration.hasMoreElements())
		{
			key = enumeration.nextElement();
			result.put(key, hashtable.get(key));
		}
		return result;
	}


}
