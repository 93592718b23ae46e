/*
 * Holds a list of allowed program names, each with an optional template, parsed from a
 * semicolon-separated string. Names are stored and looked up in lower case. An empty list lets
 * every program run.
 */
package zim.CGIServer;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Security {
	// map of allowed programs and program templates
	private Map allowedPrograms = new HashMap();

	public Security() {
		allowedPrograms = new HashMap();
	}

	// The parameter is a string of following
	// "program1(template);...programN(template)"
	protected void add(String s) {
		StringTokenizer st;
		String token, programName, programTemplate;
		int pos;

		if (s == null)
			return;

		st = new StringTokenizer(s, ";");
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			programName = new String(token).trim();
			programTemplate = "";

			// The template keeps its parenthesis, so "Calc(x,y)" gives key "calc" and template
			// "(x,y)". A space before the parenthesis stays in the key. A repeated name replaces
			// the earlier entry.
			pos = programName.indexOf('(');
			if (pos != -1) {
				programTemplate = programName.substring(pos);
				programName = programName.substring(0, pos);
			}
			allowedPrograms.put(programName.toLowerCase(), programTemplate);
		}
	}

	public Map getAllowedPrograms() {
		return allowedPrograms;
	}
	
	// If the template is not available then return "".
	protected String getTemplate(String s) {
		// For a name missing from a non-empty map, get returns null rather than "".
		if (allowedPrograms.isEmpty())
			return "";
		return (String) allowedPrograms.get(s.toLowerCase());
	}

	/**
	 * True only when the name is listed with a non-empty template. It expects the name to be
	 * listed whenever the map is not empty.
	 */
	protected boolean hasTemplate(String s) {
		if (allowedPrograms.isEmpty())
			return false;
		return !((String) allowedPrograms.get(s.toLowerCase())).equals("");
	}

	protected boolean isRunnable(String s) {
		if (allowedPrograms.isEmpty())
			return true;
		return allowedPrograms.containsKey(s.toLowerCase());
	}
}
