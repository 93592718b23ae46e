package biz.quasalia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/*
* A general cache
*/
public abstract class Cache {
	private Hashtable cache;
	
	/*
	* Creates a new cache
	*/
	public Cache() {
		clear(); 
	}
	
	/*
	* Clears all cached information from memory
	*/
	public synchronized void clear() { 
		// Replacing the table instead of emptying it leaves any Enumeration already returned by
		// keys() walking the old entries.
		cache = new Hashtable(); 
	}
	
	/*
	* Returns the keys stored in the cache
	*/
	public synchronized Enumeration keys() { 
		return cache.keys(); 
	}

	/*
	* Used to create an object added to the cache
	*/
	abstract protected Object newEntry(String key) throws Exception;
	
	/*
	* Returns the number of entries in the cache
	*/
	public synchronized int size() { 
		return cache.size(); 
	}

	/*
	* Tries to return an object stored in memory, if the object is not in memory then it is created and then cached
	*/
	public synchronized Object tryCache(String key) throws Exception {
		// Hashtable rejects null keys and values, so a null key, or a null returned by newEntry,
		// throws here.
		Object obj = cache.get(key);
		if (obj == null) {
			// newEntry runs under the lock, so each key is built once and other callers wait. If
			// it throws, nothing is stored and the next call tries again.
			obj = newEntry(key);
			cache.put(key,obj);
		}
		return obj;
	}
	
}
