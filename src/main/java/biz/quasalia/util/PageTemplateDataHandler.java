package biz.quasalia.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
* Implimentation of DefaultHandler used to parse data for the PageTemplate
*/
class PageTemplateDataHandler extends DefaultHandler {
	/**
	 * Expects a flat document: a root whose children are fields, e.g.
	 * <page><title>Hi</title></page> gives title = "Hi".
	 */
	private int depth = 0;
	private String fieldName;
	private Map templateParms;
	
	public PageTemplateDataHandler() {
		templateParms = new HashMap();
	}
	
	/** Appends non-blank character data found directly inside a field element
	* (second level of the document) to that field's value.
	*
	* @param ch The characters.
	* @param start The start position in the character array.
	* @param length The number of characters to use from the
	*        character array.
	* @exception SAXException Any SAX exception
	*/
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only text directly inside a root child is kept; text at other depths is ignored.
		if (depth==2) {
			String fieldData = new String(ch,start,length);
			// Text may arrive in several chunks, hence the appending. Whitespace-only chunks are
			// skipped so indentation is not stored.
			if (!fieldData.trim().equals(""))
				templateParms.put(fieldName, templateParms.get(fieldName) + fieldData );
		}
	}
	
	/** Tracks the end of an element by decreasing the current depth.
	*
	* @param namespaceURI The Namespace URI
	* @param localName The local name
	* @param rawName The qualified name
	* @exception SAXException Any SAX exception
	*/
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		// Depth must fall on every end tag to keep the level count right for later siblings.
		depth--;
	}

	public Map getTemplateParms() {
		return templateParms;
	}
	
	/** Tracks the start of an element; elements at the second level
	* start a new, empty field.
	*
	* @param namespaceURI The Namespace URI
	* @param localName The local name
	* @param rawName The qualified name, used as the field name
	* @param attributes The attributes attached to the element
	* @exception SAXException Any SAX exception
	*/
	public void startElement(String namespaceURI, String localName, String rawName, Attributes attributes) throws SAXException {
		depth++;
		fieldName = rawName.trim();
		// A repeated field element starts over, so its last occurrence wins.
		if (depth==2)
			templateParms.put(fieldName, "");
	}	
	
}
