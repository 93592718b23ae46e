/*
 * Collects response headers in three tables keyed by header name (string, int and date values),
 * then write copies them onto a servlet response and starts over empty. The default setters only
 * fill a name its own table does not yet hold, while deleteHeader removes a name from all three. A
 * name may sit in more than one table and is then written once per table.
 */
package biz.quasalia.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/*
* Helper class for setting HTTP Response headers
*/
public class HttpResponseHeader {
	Hashtable headers;
	Hashtable intHeaders;
	Hashtable dateHeaders;
	
	/*
	* Constructs a new HttpResponseHeader
	*/
	public HttpResponseHeader() { 
		clear(); 
	}
	
	/*
	* Sets a header
	*/
	public void setHeader(String name, String value) { 
		headers.put(name,value); 
	}
	
	/*
	* Sets an integer header
	*/
	public void setIntHeader(String name, int value) { 
		intHeaders.put(name, new Integer(value)); 
	}
	
	/*
	* Clears all headers from this object
	*/
	public void clear() { 
		// The constructor relies on this to create the tables; every other method assumes they
		// exist.
		headers = new Hashtable();  
		intHeaders = new Hashtable();  
		dateHeaders = new Hashtable();
	}
	
	/*
	* Sets a date header
	*/
	public void setDateHeader(String name, long value) { 
		dateHeaders.put(name, new Long(value));
	}	
	
	/*
	* Writes all of the headers to the servlet response, then clears this ResponseHeader object
	*/
	public void write(HttpServletResponse response) {
		String name;
		String value;
		int intValue;
		long dateValue;
		Set names;
		Iterator i;

		names = headers.keySet();
		i = names.iterator();
		while(i.hasNext()) {
			name = (String)i.next();
			value = (String)headers.get(name);
			// addHeader, not setHeader, so a name the response already carries gets a second value
			// rather than being replaced.
			response.addHeader(name, value);
		}
		names = intHeaders.keySet();
		i = names.iterator();
		while(i.hasNext()) {
			name = (String)i.next();
			intValue = ((Integer)intHeaders.get(name)).intValue();
			response.addIntHeader(name, intValue);
		}
		names = dateHeaders.keySet();
		i = names.iterator();
		while(i.hasNext()) {
			name = (String)i.next();
			dateValue = ((Long)dateHeaders.get(name)).longValue();
			response.addDateHeader(name, dateValue);
		}
		
		// Resets the state, so a second write with no new settings adds nothing.
		clear();
	}
	
	public void deleteHeader(String name) {
		if (headers.containsKey(name)) headers.remove(name);
		if (intHeaders.containsKey(name)) intHeaders.remove(name);
		if (dateHeaders.containsKey(name)) dateHeaders.remove(name);
	}
	
	public void setDefaultDateHeader(String name, long value) {
		// Checks only the date table, so a same-named string header does not block it; after
		// setDateHeader("Expires", 0), a call with 5 leaves 0.
		if (!dateHeaders.containsKey(name)) dateHeaders.put(name, new Long(value));
	}
	
	public void setDefaultHeader(String name, String value) {
		if (!headers.containsKey(name)) headers.put(name, value);
	}
	
	public void setDefaultIntHeader(String name, int value) {
		if (!intHeaders.containsKey(name)) intHeaders.put(name, new Integer(value));
	}
	
}
