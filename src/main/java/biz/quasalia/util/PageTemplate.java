package biz.quasalia.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps a text file as lines and, on output, replaces markers of the form <!--name--> with values.
 */
public class PageTemplate {
	/**
	* The key to get data into a linked template
	* <br>In templates, it must be specified like follows instead: <!--keyname-->
	*/
	private static final String parmPrefix = "<!--";
	private static final String parmSuffix = "-->";

	private Vector lines = null;
	private String nameOfFile = "";

	/**
	* Construct a new PageTemplate
	* @param _filename (<B>required</B>) 			The filename of the template file
	* @exception IOException If the file can not be read
	*/
	public PageTemplate(String _filename) throws IOException {
		readInFile(_filename);
		nameOfFile = _filename;
	}

	/**
	* Outputs the Template Form to the supplied PrintWriter
	* @param _out (<B>required</B>) 			The PrintWriter to send output to
	* @param templateParms (<B>required</B>) 			Contains the data to fill into the page template
	* @exception IOException If an error occurs writing to the specified PrintWriter
	*/
	//**************************************************************************
	public void print(PrintWriter _out, Map templateParms) throws IOException {

		if (lines == null) {
			return;
		}

		Enumeration E = lines.elements(); // used to parse through
		String LineIn;
		int c1 = 0;

		while (E.hasMoreElements()) { // start parsing

			LineIn = (String) E.nextElement();

			Iterator i = templateParms.entrySet().iterator();
			String parmName; // name within code of an area specified in template with the prefix and suffix
			String parmValue;
			while (i.hasNext()) {
				Map.Entry me = (Map.Entry)i.next();
				// Each map key becomes a marker, e.g. key "title" matches "<!--title-->". Keys and
				// values must be Strings.
				parmName = parmPrefix + (String)me.getKey() + parmSuffix;
				parmValue =  (String)me.getValue();
				// process parm
				c1 = LineIn.indexOf(parmName);
				while (c1 != -1) {
					try {
						// Replacement works line by line, so a marker split across two lines is
						// never replaced.
						LineIn = LineIn.substring(0, c1) + parmValue + LineIn.substring(c1 + parmName.length(), LineIn.length());
						// Entries are taken in map order, so a value holding another key's marker
						// may be replaced by a later entry.
						c1 = LineIn.indexOf(parmName, c1 + parmValue.length()); // see if there is another one after the value
					}
					catch (Exception e) {
					}
				}
			}
			// println ends lines with the platform separator, whatever endings the file had.
			_out.println(LineIn); // print HTML line
		} // end while hasmoreelements

		_out.flush();
	}

	/**
	* Reads the page template information into memory as a Vector of Strings
	* @param _filename (<B>required</B>) 			The filename of the template file
	* @exception IOException If the file can not be read
	*/
	private void readInFile(String _filename) throws IOException {
		// The whole file is held in memory and read once; later edits to the file are not seen by
		// this instance.
		lines = new Vector(30, 5); // all possible lines of that file
		RandomAccessFile fptr = new RandomAccessFile(_filename, "r"); // the template file

		String line; // input line
		// RandomAccessFile.readLine turns each byte into one char, so multi-byte text is not
		// decoded.
		while ((line = fptr.readLine()) != null) { // clean up and put back on line
			try {
				if (line.indexOf("\r") != -1) {
					line = line.substring(0, line.length() - 1); // drop a trailing carriage return
				}
			}
			catch (Exception e) {
			}
			lines.addElement(line);
		}
		fptr.close();
	}

} // end class
