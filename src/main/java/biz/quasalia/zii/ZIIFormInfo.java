/*
 * Turns one servlet request into a Zim command line plus a set of control settings. The
 * constructor merges request parameters, session attributes and cookies into one ordered map, with
 * earlier sources taking precedence. It then pulls control values such as program, template,
 * connection, style and debug out of that map and adds environment and credential entries. The
 * getters then expose the parsed settings, and getCommandLine turns the remaining values into a
 * CAPTURE or CALL statement. After construction, only putTemplate and setSessionIDParam change
 * state, and their changes show up in later command lines and template checks.
 */
package biz.quasalia.zii;

import biz.quasalia.util.Base64Decoder;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import zim.CGIServer.CGIDef;
import zim.CGIServer.ZimCGIGenException;

public class ZIIFormInfo {
   // Maximum length of a string literal
   static final int MAXZIMSTRINGLENGTH = 255;
   
   // Name of parameter to specify program name
   static final String PROGNAME = "program";
   
   // Name of the parameter to specify the template
   static final String TEMPLATE = "template";
   
   // Name of the button parameter passed by image type buttons
   static final String BUTTONNAME = "buttonname";
   
   // Name of the parameter to toggle the debug status
   static final String DEBUG = "debug";
   
   // Name of the parameter to pass the session id
   static final String SESSIONID = "sessionid";
   
   // Name of the parameter to request the end of a session
   static final String ENDSESSION = "endsession";
   
   // Name of the parameter to pass the connection name
   static final String CONNECTION = "connection";
   
   // Name of the parameter to trigger a command line cancellation
   static final String CANCELSESSION = "cancelsession";
   
   /**
    * Control parameter names for style, FO render and page template; for each of these, the value
    * "none" turns the feature off and clears the related setting, while any other value turns it
    * on.
    */
   static final String STYLE = "style";
   static final String STYLENONE = "none";
   static final String RENDER = "render";
   static final String RENDERNONE = "none";
   static final String PAGETEMPLATE = "pagetemplate";
   static final String PAGETEMPLATENONE = "none";
   static final String PATHINFO = "pathinfo";
   static final String REMOTEADDR = "remoteaddr";
   static final String AUTHUSERNAME = "authusername";
   static final String AUTHTYPE = "authtype";
   static final String CLIENTUSERNAME = "clientusername"; // Browser client credentials
   static final String CLIENTPASSWORD = "clientpassword";
   static final String REQUESTURL = "requesturl";
   static final String SESSIONFROMCOOKIE = "sessionfromcookie";
   static final String SESSIONFROMURL = "sessionfromurl";
   /**
    * Names starting with these prefixes are filtered: request parameters may carry neither prefix,
    * session attributes skip "cookie." and cookies skip "session.".
    */
   static final String PARM_SESSION = "session.";
   static final String PARM_COOKIE = "cookie.";
   static final String HDR_AUTHORIZATION = "Authorization";
   static final String JSESSIONID = "jsessionid";
   /**
    * Flag values written into the map for the two session-origin entries.
    */
   static final String STR_TRUE = "1";
   static final String STR_FALSE = "0";
   
   /**
    * Merged, lower-cased parameter map; insertion order is kept because the untemplated command
    * line lists the values in that order.
    */
   private Map<String, String> parms;
   private String connection;
   private String programname;
   private String template;
   private String sessionid;
   private String style;
   private String renderer;
   private String pageTemplate;
   private boolean fApplyStyle = false;
   private boolean fApplyPageTemplate = false;
   private boolean fNoStyle = false;
   private boolean fApplyFO = false;
   private boolean fNoFO = false;
   private boolean fCancelSession = false;
   private boolean fEndSession = false;
   private boolean fNewSession = false;
   private boolean fDebug = false;
   
   /**
    * Throws when no connection or program name is found in any of the three sources, but only
    * after all parsing is done.
    */
   ZIIFormInfo(HttpServletRequest _request,
               HttpSession _session,
               Cookie[] _cookies,
               boolean disableSessionParms) throws ZimCGIGenException {
      parms = new LinkedHashMap<String,String>();
      Enumeration<?> e = _request.getParameterNames();
      while (e.hasMoreElements()) {
         String rawParameterName = (String) e.nextElement();
         String parameterName = rawParameterName.toLowerCase();
         // When disableSessionParms is set, the request cannot supply sessionid, endsession or
         // cancelsession, though a session attribute or cookie still may supply them.
         if (parameterName.startsWith(PARM_SESSION) ||
             parameterName.startsWith(PARM_COOKIE) ||
             (disableSessionParms &&
              (parameterName.equalsIgnoreCase(SESSIONID) ||
               parameterName.equalsIgnoreCase(ENDSESSION) ||
               parameterName.equalsIgnoreCase(CANCELSESSION))))
         {
            continue;
         }
         // Values are looked up by the raw name, so mixed-case parameters still resolve; only the
         // map key is lower-cased.
         String parameterValue = _request.getParameter(rawParameterName);
         if (!parameterName.endsWith(".x")) {
            // If there is both an X and a Y for this button, we don't want to save it.
            if (!parameterName.endsWith(".y")) {
               parms.put(parameterName, parameterValue);
            }
         } else {
            // We treat both X and Y (handled above) as one, sending the X to the CAPTURE.
            parms.put(BUTTONNAME, parameterName.substring(0, parameterName.length() - 2));
         }
      }
      
      // Second, the session and cookies
      e = _session.getAttributeNames();
      // Session attributes only fill names the request did not supply; for example, a request
      // parameter "color" hides a session attribute "color".
      while (e.hasMoreElements()) {
         String parameterName = ((String) e.nextElement()).toLowerCase();
         // Request parameters take precedence over session attributes.
         if (parameterName.startsWith(PARM_COOKIE) ||
             parameterName.equalsIgnoreCase(ENDSESSION) ||
             parameterName.equalsIgnoreCase(CANCELSESSION) ||
             parms.containsKey(parameterName))
         {
            continue;
         }
         String parameterValue = (String) _session.getAttribute(parameterName);
         parms.put(parameterName, parameterValue);
      }
      
      // The cookie array may be null when the request has none; cookies can never supply
      // sessionid, so that value only comes from the request or the session.
      if (_cookies != null) {
         for (int i = 0;i < _cookies.length;i++) {
            String parameterName = _cookies[i].getName().toLowerCase();
            // Request parameters and session attributes take precedence over cookies.
            if (parameterName.startsWith(PARM_SESSION) ||
                parameterName.equalsIgnoreCase(SESSIONID) ||
                parameterName.equalsIgnoreCase(ENDSESSION) ||
                parameterName.equalsIgnoreCase(CANCELSESSION) ||
                parms.containsKey(parameterName))
            {
               continue;
            }
            String parameterValue = _cookies[i].getValue();
            parms.put(parameterName, parameterValue);
         }
      }
      
      // Each flag parameter is recognised by its presence alone and removed, so an empty "debug="
      // still turns debugging on and the flag never reaches the command line.
      if (parms.containsKey(DEBUG)) {
         fDebug = true;
         parms.remove(DEBUG);
      }
      if (parms.containsKey(CANCELSESSION)) {
         fCancelSession = true;
         parms.remove(CANCELSESSION);
      }
      if (parms.containsKey(ENDSESSION)) {
         fEndSession = true;
         parms.remove(ENDSESSION);
      }
      if (parms.containsKey(PROGNAME)) {
         programname = parms.remove(PROGNAME); 
      }
      if (parms.containsKey(TEMPLATE)) {
         template = parms.remove(TEMPLATE).toLowerCase(); 
      }
      if (parms.containsKey(CONNECTION)) {
         connection = parms.remove(CONNECTION); 
      }
      // Unlike the other control values, sessionid stays in the map and is therefore passed as a
      // program argument.
      if (parms.containsKey(SESSIONID)) {
         // Was the SESSIONID parameter passed in?
         sessionid = parms.get(SESSIONID);
         // An empty sessionid marks a new session and is replaced by "0"; for example,
         // "sessionid=" gives fNewSession true and sessionid "0".
         if ((fNewSession = sessionid.equals(""))) {
            sessionid = "0";
         }
      }
      // Style, render and page template are checked in this order; the value "none" clears the
      // related name and sets the matching "no" flag.
      if (parms.containsKey(STYLE)) {
         style = parms.remove(STYLE);
         if (style.equalsIgnoreCase(STYLENONE)) {
            style = null;
            pageTemplate = null;
            fNoStyle = true;
         } else {
            fApplyStyle = true;
         }
      }
      if (parms.containsKey(RENDER)) {
         renderer = parms.remove(RENDER);
         if (renderer.equalsIgnoreCase(RENDERNONE)) {
            renderer = null;
            fNoFO = true;
         } else {
            fApplyFO = true;
         }
      }
      if (parms.containsKey(PAGETEMPLATE)) {
         pageTemplate = parms.remove(PAGETEMPLATE);
         if (pageTemplate.equalsIgnoreCase(PAGETEMPLATENONE)) {
            pageTemplate = null;
            style = null;
            fNoStyle = true;
         } else {
            fApplyPageTemplate = true;
         }
      }
      // Set some environment variables into the request parameters
      parms.put(PATHINFO, _request.getPathInfo());
      // These entries are written after user input is merged, so they replace any same-named
      // request, session or cookie value; values may be null when the container has none.
      parms.put(REMOTEADDR, _request.getRemoteAddr());
      parms.put(AUTHUSERNAME, _request.getRemoteUser());
      parms.put(AUTHTYPE, _request.getAuthType());
      parms.put(REQUESTURL, HttpUtils.getRequestURL(_request).toString());
      parms.put(SESSIONFROMCOOKIE,
                _request.isRequestedSessionIdFromCookie() ? STR_TRUE : STR_FALSE);
      parms.put(SESSIONFROMURL,
                _request.isRequestedSessionIdFromURL() ? STR_TRUE : STR_FALSE);

      String clientUserName = null;
      String clientPassword = null;
      // Handle the basic authentication
      String auth = _request.getHeader(HDR_AUTHORIZATION);
      // The header prefix is matched without regard to case, and the remainder after "Basic " is
      // decoded; for example, a decoded "bob:pw:x" gives user "bob" and password "pw:x".
      if (auth != null &&
          auth.toUpperCase().startsWith("BASIC ")) {
         String userpassDecoded = Base64Decoder.decode(auth.substring(6));
         int i = userpassDecoded.indexOf(':');
         // When the decoded text has no colon or starts with one, both credential entries stay
         // null.
         if (i > 0) {
            clientUserName = userpassDecoded.substring(0, i);
            clientPassword = userpassDecoded.substring(i+1);
         }   
      }
      parms.put(CLIENTUSERNAME, clientUserName);
      parms.put(CLIENTPASSWORD, clientPassword);
      
      // Don't pass JSESSIONID along - in case it was included in a form.
      if (parms.containsKey(JSESSIONID)) {
         parms.remove(JSESSIONID);
      }
      
      // The required-value checks come last, so the flags and the map are already filled when the
      // exception is raised.
      if (connection == null) {
         throw new ZimCGIGenException(
               "Connection name not specified.", CGIDef.CGI_NOCONNECTSPECIFIED);
      }
      if (programname == null) {
         throw new ZimCGIGenException("Program name not specified.", CGIDef.CGI_COMMANDLINEERROR);
      }
   }

   boolean applyFO() {
      return fApplyFO;
   }
   
   boolean applyPageTemplate() {
      return fApplyPageTemplate;
   }
   
   boolean applyStyle() {
      return fApplyStyle;
   }
   
   boolean cancelSession() {
      return fCancelSession;
   }
   
   /**
    * Builds "(v1, v2, ...)" from every map value in insertion order, with null values becoming "".
    */
   private String createParamListWithOutTemplate() {
      String paramstr = "(";
      Set<?> s = parms.entrySet();
      Iterator<?> i = s.iterator();
      boolean first = true;

      while (i.hasNext()) {
         Map.Entry<?,?> me = (Map.Entry<?,?>) i.next();
         if (!first) {
            paramstr += ", ";
         } else {
            first = false;
         }
         paramstr += zimStringExpression(me.getValue() == null ? "" : String.valueOf(me.getValue()));
      }
      paramstr += ")";
      return paramstr;
   }

   // Builds a Zim string expression for the given value. Each literal is
   // delimited by a quote character that does not occur inside it and is at
   // most MAXZIMSTRINGLENGTH long; longer or mixed-quote values are joined
   // with $concat.
   private static String zimStringExpression(String value) {
      // Short values with at most one quote kind get one literal: the value ab becomes "ab", and
      // the value say "hi" becomes 'say "hi"' because it contains double quotes.
      if (value.length() <= MAXZIMSTRINGLENGTH &&
          (value.indexOf('"') == -1 || value.indexOf('\'') == -1)) {
         return (value.indexOf('"') == -1) ? "\"" + value + "\"" : "'" + value + "'";
      }
      StringBuilder expr = new StringBuilder("$concat(");
      int start = 0;
      // Each pass cuts one chunk that ends before MAXZIMSTRINGLENGTH characters or before the
      // first quote of the kind that has not yet been seen; for example, a"b'c becomes
      // $concat('a"b', "'c"), and a 300-character plain value splits into chunks of 255 and 45.
      while (start < value.length()) {
         int end = start;
         boolean hasDouble = false;
         boolean hasSingle = false;
         while (end < value.length() && end - start < MAXZIMSTRINGLENGTH) {
            char c = value.charAt(end);
            if (c == '"') {
               if (hasSingle) {
                  break;
               }
               hasDouble = true;
            } else if (c == '\'') {
               if (hasDouble) {
                  break;
               }
               hasSingle = true;
            }
            end++;
         }
         if (start > 0) {
            expr.append(", ");
         }
         // A chunk holding double quotes is wrapped in single quotes; otherwise double quotes are
         // used, which is also the case for chunks with no quotes.
         char delim = hasDouble ? '\'' : '"';
         expr.append(delim).append(value, start, end).append(delim);
         start = end;
      }
      expr.append(")");
      return expr.toString();
   }
  
   /**
    * Only the names listed after the first '(' of the template are passed, in template order.
    */
   private String createParamListWithTemplate() throws ZimCGIGenException {
      int pos;
      String p, param;
      int j;
      
      if ((pos = template.indexOf('(')) == -1) {
         throw new ZimCGIGenException("Expected '(' in template[" + template + "].",
                                      CGIDef.CGI_COMMANDLINEERROR);
      }
      // Splitting on ',' and ')' with trimming turns "x(name, age)" into "name" and "age"; empty
      // tokens are dropped, so "x()" yields "()".
      StringTokenizer temptok = new StringTokenizer(template.substring(pos+1), ",)");
      
      String paramstr = "(";
      j = 0;
      while (temptok.hasMoreTokens()) {
         p = temptok.nextToken().trim();
         if (j > 0) {
            paramstr += ", ";
         }
         param = parms.get(p);
         // Names not in the map become an empty literal; because the template and the keys are
         // both lower case, lookups match however the form spelled them.
         if (param == null) {
            paramstr += "\"\"";
         } else {
            // Long values become a big concat
            paramstr += zimStringExpression(param);
         }
         j++;
      }
      
      paramstr += ")";
      return paramstr;
   }

   // Escapes text for safe inclusion in the HTML debug output.
   private static String escapeHtml(String s) {
      // Null passes through, so absent values print as "null" in the tables.
      if (s == null) {
         return null;
      }
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Writes HTML tables for request data, headers, raw parameters, parsed control values and the
    * merged map, followed by the command that getCommandLine would build.
    */
   void debugInfo(HttpServletRequest _request, PrintWriter _out) {
      _out.println("<h1>ZimWeb Debug Information</h1>");
      _out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/ZimWeb/zim.css\" media=\"screen\" />");
      _out.println("<h2>Request Information</h2>");
      _out.println("<table border=\"1\" class=\"ztable\">");
      _out.println("<tr><th>Parameter</th><th>Value</th></tr>");
      _out.println("<tr><td>Method</td><td>" + escapeHtml(_request.getMethod()) + "</td></tr>");
      _out.println("<tr><td>RequestURI</td><td>" + escapeHtml(_request.getRequestURI()) + "</td></tr>");
      _out.println("<tr><td>Protocol</td><td>" + escapeHtml(_request.getProtocol()) + "</td></tr>");
      _out.println("<tr><td>PathInfo</td><td>" + escapeHtml(_request.getPathInfo()) + "</td></tr>");
      _out.println("<tr><td>RemoteAddr</td><td>" + escapeHtml(_request.getRemoteAddr()) + "</td></tr>");
      _out.println("</table>");
      _out.println("<h2>Header Information</h2>");
      _out.println("<table border=\"1\" class=\"ztable\">");
      _out.println("<tr><th>Parameter</th><th>Value</th></tr>");
      Enumeration<?> enumera = _request.getHeaderNames();
      while (enumera.hasMoreElements()) {
         String headerName = (String) enumera.nextElement();
         String headerValue = _request.getHeader(headerName);
         _out.println("<tr><td>" + escapeHtml(headerName) + "</td><td>" + escapeHtml(headerValue) + "</td></tr>");
      }
      _out.println("</table>");
      _out.println("<h2>Raw Request Parameters</h2>");
      _out.println("<table border=\"1\" class=\"ztable\">");
      _out.println("<tr><th>Parameter</th><th>Value</th></tr>");
      enumera = _request.getParameterNames();
      while (enumera.hasMoreElements()) {
         String parameterName = (String) enumera.nextElement();
         String parameterValue = _request.getParameter(parameterName);
         _out.println("<tr><td>" + escapeHtml(parameterName) + "</td><td>" + escapeHtml(parameterValue) + "</td></tr>");
      }
      _out.println("</table>");
      _out.println("<h2>System Parameters</h2>");
      _out.println("<table border=\"1\" class=\"ztable\">");
      _out.println("<tr><th>Parameter</th><th>Value</th></tr>");
      _out.println("<tr><td>connection</td><td>" + escapeHtml(connection) + "</td></tr>");
      _out.println("<tr><td>program" + "</td><td>" + escapeHtml(programname) + "</td></tr>");
      _out.println("<tr><td>sessionid" + "</td><td>" + escapeHtml(sessionid) + "</td></tr>");
      _out.println("<tr><td>template" + "</td><td>" + escapeHtml(template) + "</td></tr>");
      _out.println("<tr><td>endsession" + "</td><td>" + fEndSession + "</td></tr>");
      _out.println("<tr><td>cancelsession" + "</td><td>" + fCancelSession + "</td></tr>");
      _out.println("<tr><td>" + STYLE + "</td><td>" + escapeHtml(style) + "</td></tr>");
      _out.println("<tr><td>" + PAGETEMPLATE + "</td><td>" + escapeHtml(pageTemplate) + "</td></tr>");
      _out.println("<tr><td>" + RENDER + "</td><td>" + escapeHtml(renderer) + "</td></tr>");
      _out.println("<tr><td>debug" + "</td><td>" + fDebug + "</td></tr>");
      _out.println("</table>");
      
      _out.println("<h2>Refined Request Parameters</h2>");
      _out.println("<table border=\"1\" class=\"ztable\">");
      _out.println("<tr><th>Parameter</th><th>Value</th></tr>");
      Set<?> s = parms.entrySet();
      Iterator<?> i = s.iterator();
      while (i.hasNext()) {
         Map.Entry<?,?> me = (Map.Entry<?,?>) i.next();
         String parameterName = (String) me.getKey();
         String parameterValue = (String) me.getValue();
         _out.println("<tr><td>" + escapeHtml(parameterName) + "</td><td>" + escapeHtml(parameterValue) + "</td></tr>");
      }
      // A failure to build the command is shown in the table instead of being thrown, so the page
      // still renders.
      String commandLine;
      try {
         commandLine = getCommandLine();
      } catch (ZimCGIGenException e) {
         commandLine = "Error generating command: " + e;
      }
      _out.println("<tr><td>Zim command" + "</td><td>" + escapeHtml(commandLine) + "</td></tr>");
      _out.println("</table>");
   }
   
   boolean debugOn() {
      return fDebug;
   }
   
   boolean endSession() {
      return fEndSession;
   }
   
   // We always CALL if the session is being cancelled.
   String getCommandLine() throws ZimCGIGenException {
      String cmdLine;

      // The program name must be one or more word characters (letters, digits or underscore); for
      // example, "orders" with no template and no cancel gives CAPTURE orders("...", ...).
      if (!getProgramName().matches("\\w+")) {
         throw new ZimCGIGenException("Program name \"" + getProgramName() + "\" not valid.",
                                      CGIDef.CGI_COMMANDLINEERROR);
      }
      if (cancelSession()) {
         cmdLine = "CALL " + getProgramName();
      } else {
         cmdLine = "CAPTURE " + getProgramName();
      }
      // With no template, every merged value is passed; with a template, only the values it names
      // are passed.
      if (template == null) {
         cmdLine += createParamListWithOutTemplate();
      } else {
         cmdLine += createParamListWithTemplate();
      }
      return cmdLine;
   }
   
   String getConnectionName() {
      return connection;
   }

   String getPageTemplate() {
      return pageTemplate;
   }
   
   String getProgramName() {
      return programname;
   }

   String getRenderer() {
      return renderer;
   }

   String getStyle() {
      return style;
   }

   String getTemplate() {
      return template;
   }
   
   boolean isNewSession() {
      return fNewSession;
   }
   
   boolean noFO() {
      return fNoFO;
   }
   
   boolean noStyle() {
      return fNoStyle;
   }
   
   /**
    * The template is lower-cased to match the lower-case map keys used by
    * createParamListWithTemplate.
    */
   void putTemplate(String newTemplate) {
      template = newTemplate.toLowerCase();
      return;
   }
   
   String sessionID() {
      return sessionid;
   }

   /**
    * True whenever a sessionid was supplied, including an empty one that became "0", or after
    * setSessionIDParam has been called.
    */
   boolean sessionRequest() {
      if (sessionid != null) {
         return true;
      }
      return false;
   }
   
   /**
    * Updates both the field and the map entry, so a later getCommandLine passes the new id.
    */
   void setSessionIDParam(int i) {
      sessionid = String.valueOf(i);
      parms.put(SESSIONID, sessionid);
      return;
   }
   
   /** Would the given parameter be included in the current template?
    * 
    */
   public boolean templateIncludes(String parmName) throws ZimCGIGenException {
      boolean includesParm = false;
      int pos;
      
      // Requires a template to be set; the parsing matches createParamListWithTemplate, so the
      // answer agrees with what the command line would pass.
      if ((pos = template.indexOf('(')) == -1) {
         throw new ZimCGIGenException("Expected '(' in template[" + template + "].",
                                      CGIDef.CGI_COMMANDLINEERROR);
      }
      StringTokenizer temptok = new StringTokenizer(template.substring(pos+1), ",)");
      
      // The loop stops at the first name that matches without regard to case; if no token matches,
      // the result stays false.
      while (temptok.hasMoreTokens() && !(includesParm = temptok.nextToken().trim().equalsIgnoreCase(parmName))) {
         ;
      }
      return includesParm;
   }
}
