package biz.quasalia.util;

import java.io.IOException;

public class PageTemplateCache extends Cache {
	/*
	* Used to create an object to add to cache, requires a String of the filepath
	*/
	protected Object newEntry(String key) throws IOException {
		// The key is the template file path; a changed file is only reread after clear().
		return new PageTemplate(key);
	}
	
}
