package zim.CGIServer;

import java.util.StringTokenizer;
import java.util.Vector;

public class CGIFormInfo {
	
	private final static String PROGNAME = "program";
	private final static String TEMPLATE = "template";
	private final static String BUTTONNAME = "buttonname";
	private final static String DEBUG = "debug";
	private final static String SESSIONID = "sessionid";
	private final static String ENDSESSION = "endsession";
	private final static String CONNECTION = "connection";
	private final static String OUTPUTPARAM = "cancelsession";
	private final static String OUTPUTPARAMSTR = "?";

	private String template;
	private String programname;
	private String buttonname;
	private int methodtype = -1;
	private String sessionid;

	private Vector paramlist;	// Vector of CGIParameters
	private String forminput;
	private boolean fEndSession = false;
	private boolean fNewSession = false; // true if session request made with sessionid of 0.
	private boolean fDebug = false;
	private String connection;			// name of connection used to access db
	private CGIParameter sidparam = null;
	private boolean fEndSessionParamPresent = false; // true if the cancelsession parameter was submitted
	
	private int paramlistelem;

	public CGIFormInfo()
	{
	}
	
// EX: ZimCGIGenException
	
	public CGIFormInfo (String fi, int methodtype) throws ZimCGIGenException
	{
		int i = 0;

		paramlist = new Vector();

		sessionid = null;
		sidparam = null;

		if (CGIDef.isVerbose())
			System.out.println("ZimWeb: Form Input = " + fi + ".");
		if (methodtype == CGIDef.CGI_GETMETHOD) {
			// skip string up to START OF REAL FORM INPUT
			for (i = 0; (i < fi.length()) && (fi.charAt(i) != '?'); i++);
		
			if (i == fi.length())	//?ed form input not found
				throw new ZimCGIGenException(
					"Expecting '?' in form input string.", CGIDef.CGI_COMMANDLINEERROR);
			i++;	// the form input starts after the '?'
		}
		// the string is decoded here 
		forminput = new String(decodeString(fi.substring(i).trim()));

		StringTokenizer tok = new StringTokenizer(forminput, "&\0", false);
		while (tok.hasMoreTokens()) {
			String nameandvalue = tok.nextToken();
			i = nameandvalue.indexOf("=");
			if (i != -1) {
				int valueindex = i + 1;
				String name = new String(nameandvalue.substring(0, i).trim());

				int ampindex = nameandvalue.indexOf("%");
				if (ampindex != -1)
					nameandvalue = convertCode(nameandvalue);

				if (name.equalsIgnoreCase(CGIFormInfo.OUTPUTPARAM)) {
					// add 'cancelsession' to parameter list of Template call
					// without value
					paramlist.addElement(new CGIParameter(name.trim(),
							CGIFormInfo.OUTPUTPARAM, false));
					fEndSessionParamPresent = true;
				} else if (name.equalsIgnoreCase(CGIFormInfo.ENDSESSION)) {
					fEndSession = true;
				} else if (name.equalsIgnoreCase(CGIFormInfo.DEBUG)) {
					fDebug = true;
				} else if (name.endsWith(".y")) {
					// single ".y" coordinate parameter was submitted - don't
					// deal with it.
				} else if (name.endsWith(".x")) {
					paramlist.addElement(new CGIParameter(
							CGIFormInfo.BUTTONNAME, name.substring(0, name.length() - 2)
									.trim()));
				} else if (name.equalsIgnoreCase(CGIFormInfo.PROGNAME)) {
					programname = new String(nameandvalue.substring(valueindex)
							.trim());
				} else if (name.equalsIgnoreCase(CGIFormInfo.TEMPLATE)) {
					template = new String(nameandvalue.substring(valueindex)
							.trim());
				} else if (name.equalsIgnoreCase(CGIFormInfo.CONNECTION)) {
					connection = new String(nameandvalue.substring(valueindex)
							.trim());
				} else if (name.equalsIgnoreCase(CGIFormInfo.SESSIONID)) {
					if (nameandvalue.trim().length() == valueindex) {
						// An empty sessionid marks a new session request.
						sessionid = String.valueOf(0);
						fNewSession = true;
					} else {
						sessionid = new String(nameandvalue.substring(
								valueindex).trim());
						fNewSession = false;
					}
					// Save a reference to the CGIParameter object that records
					// the sessionID.
					sidparam = new CGIParameter(CGIFormInfo.SESSIONID,
							sessionid);
					paramlist.addElement(sidparam);
				} else {
					paramlist.addElement(new CGIParameter(name.trim(),
							nameandvalue.substring(valueindex).trim()));
				}
			}
		}
		
		if (connection == null)
			throw new ZimCGIGenException(
				"No connection name specified." ,CGIDef.CGI_NOCONNECTSPECIFIED);
		
		if (programname == null) {
				throw new ZimCGIGenException(
					"Program name not found.", CGIDef.CGI_COMMANDLINEERROR);
		}

		if (debugOn()) {
			System.out.println("Form input: " + fi);
			System.out.println("Converted:  " + forminput);
		}
	}

	// convert the translated encoded URL string to ASCII
	private String convertCode(String s) {
		byte b[] = new byte[s.length()];
		int i, bpos = 0;
		Byte sb = null;

		for (i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			if (c == '+')
				b[bpos] = 0x20;
			else if (c == '%') {
				// copy the non-native character has hex as if it were
				// already translated
				if (i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
					sb = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
					b[bpos] = sb.byteValue();
					i = i + 2;
				} else
					b[bpos] = (byte) c;
			} else
				b[bpos] = (byte) c;

			bpos++;
		}
		
		return (new String(b, 0, bpos).trim());
	}

	// Create a parameter list for program call using all available parameters
	private String createParamListWithOutTemplate() {
		CGIParameter p;
		String paramstr = new String("(");
		boolean first = true;

		for (p = getFirstParam(); p != null; p = getNextParam()) {
			if (!first)
				paramstr += ", ";
			paramstr += p.getValue();
			first = false;
		}
		paramstr += ")";
		return (paramstr);
	}

	// Create a parameter list for program call based on template.
	// Indicate parameters for which a value was not sent with
	// default value of "".
// EX: ZimCGIGenException
	private String createParamListWithTemplate() throws ZimCGIGenException {
		int j, s;
		String p, param, paramstr = new String("(");

		if ((s = template.indexOf('(')) == -1)
			throw new ZimCGIGenException(
				"Expected '(' in template[" + template + "].", 
				CGIDef.CGI_COMMANDLINEERROR);

		StringTokenizer temptok = new StringTokenizer(template.substring(s + 1), ",)");
		for (j = 0; temptok.hasMoreTokens(); j++) {
			// For each parameter ...
			p = temptok.nextToken().trim();
			if (j > 0)
				paramstr += ", ";
			if ((param = findParamListElem(p)) == null)
				// No value associated with this parameter
				paramstr += "\"\"";
			else
				// Found parameter in parameter list - add its value to the
				// commandline
				paramstr += param;
		}
		paramstr += ")";
		return (paramstr);
	}

	protected boolean debugOn() {
		return (fDebug);
	}

	// decode the 'ENCODED' string received and translated by the client web
	// browser through the 'x-www-form-urlencoded' algorithm.
	private String decodeString(String s) {
		byte b[] = new byte[s.length()];
		int i, bpos = 0, j;
		Byte sb = null;

		// ampersand standan (value '&');
		int amperstan = 38;

		for (i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			// IF THE CURRENT BYTE IS ONE OF THE % TYPE CHARS.
			if (c == '+')
				b[bpos] = 0x20;
			else if (c == '%') {
				// IF THE CURRENT BYTE IS ONE OF THE HEX VALUES
				if (i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {

					sb = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
					// CHECKS IF THE DECODED HEX VALUES IS A MATCH FOR THE
					// 'AMPERSAN STANDARD'.
					if (sb.intValue() == amperstan) {
						for (j = i; j < i + 3; j++) {
							b[bpos] = (byte) s.charAt(j);
							if (j < i + 2)
								bpos++;
						}
					} else
						b[bpos] = sb.byteValue();
					i = i + 2;
				} else
					b[bpos] = (byte) c;
			} else
				b[bpos] = (byte) c;

			bpos++;
		}
		// Creates a new `String' using the specified bytes array as the
		// content.
		return (new String(b, 0, bpos).trim());
	}

	public boolean endSession() {
		return (fEndSession);
	}
	
	public boolean endSessionParamIsPresent() {
		return (fEndSessionParamPresent);
	}

	protected String findParamListElem(String p) {
		CGIParameter cgip;

		for (int i = 0; i < paramlist.size(); i++) {
			// For each CGIParameter in the list ...
			cgip = (CGIParameter) (paramlist.elementAt(i));
			if (p.equalsIgnoreCase(cgip.getName()))
				return (cgip.getValue());
		}
		return null;
	}	
	
// EX: ZimCGIGenException
	public String getCommandLine(boolean CaptureNo) throws ZimCGIGenException {
		String cmdLine;

		if (!getProgramName().matches("\\w+"))
			throw new ZimCGIGenException(
				"Program name \"" + getProgramName() + "\" not valid.",
				CGIDef.CGI_COMMANDLINEERROR);

		// Prefix the program with CALL when the cancel session parameter was
		// submitted, and with CAPTURE unless CaptureNo is set.
		if (endSessionParamIsPresent())
			cmdLine = new String("CALL " + getProgramName());
		else
			cmdLine = new String(getProgramName());

		if ( !CaptureNo)
			cmdLine = new String(	"CAPTURE " + cmdLine);

		// If a template was not sent from the HTML, figure out parameters
		if (template == null)
			cmdLine += createParamListWithOutTemplate();
		else
			// we have a template.
			cmdLine += createParamListWithTemplate();

		return (new String(cmdLine));
	}

	public String getConnectionName() {
		return (new String(connection));
	}

	protected CGIParameter getFirstParam() {
		paramlistelem = 0;
		if (paramlist.size() == 0)
			return null;
		return (CGIParameter) (paramlist.elementAt(0));
	}

	protected CGIParameter getNextParam() {
		paramlistelem++;
		if (paramlistelem >= paramlist.size())
			return null;
		return (CGIParameter) (paramlist.elementAt(paramlistelem));
	}

	public String getProgramName() {
		return (programname);
	}
	
	public boolean isNewSession() {
		return (fNewSession);
	}

	protected int paramCount() {
		return (paramlist.size());
	}

	protected String sessionID() {
		return (sessionid);
	}

// Return true if we received a sessionid with request.
	public boolean sessionRequest() {
		if (sessionid != null)
			return true;
		else
			return false;
	}

	protected void setSessionIDParam(int i) {
		if (sidparam == null)
			return;
		sidparam.setValue(i);
	}

	public void spewInfo() {
		CGIParameter cgip;

		if (paramlist.size() > 0) {
			System.out.println("Parameter List:");
			for (int i = 0; i < paramlist.size(); i++) {
				cgip = (CGIParameter) (paramlist.elementAt(i));
				System.out.println("Name\\Value:" + cgip.getName() + "\\"
						+ cgip.getValue());
			}
		}
	}

}
