/*
 * Holds one name/value pair used when building a program call. The value is rendered either raw or
 * in double quotes with a backslash added after each quote or backslash.
 */
package zim.CGIServer;

import java.util.StringTokenizer;

public class CGIParameter
{
    private String name;
    private String value;
    private boolean quotes = false;
    
    private CGIParameter() { }

    public CGIParameter(String n, String v)
    {
    	this(n,v,true);
    }
    
    public CGIParameter(String n, String v, boolean addquotes)
    {
    	this.quotes = addquotes;
    	name = new String(n);
        value = new String(v);
    }

    // Process a string so that quotes and backslashes are followed by a backslash
    private String encode(String s)
    {
        String tok, param = "";
        // Delimiters are returned as tokens so each quote or backslash can have a backslash
        // appended; e.g. a"b becomes a"\b. Output stops at the first NUL character.
        StringTokenizer t = new StringTokenizer(s, "\\\"\0", true);
        while (t.hasMoreTokens())
        {
            tok = t.nextToken();
            param += tok;
            if (tok.equals("\0"))
                break;
            if (tok.equals("\\") || tok.equals("\""))
                param += "\\";
        }
        return(param);      
    }

    public String getName() { return(name); }

    public String getValue() {
    	if (value == null)
    		return("\"" + value + "\"");
    	else if (this.quotes==true)
    		return("\"" + encode(value) + "\"");
    	else
    		return (value);
    }

    /**
     * Stores the number as decimal digits and keeps the quoting setting, so with quotes 42 renders
     * as "42".
     */
    protected void setValue(int i) {	value = String.valueOf(i); }
}
