/*
 * Runs Zim server command lines for HTTP requests and turns what the server sends back into an
 * HTTP response. init reads the servlet parameters into static fields and may open the shared
 * connection set. doPost checks the connection, the program permission and the session rules, then
 * picks or resumes a session connection and executes the command line through JDBC.
 * sendClientResults reads the server's length-prefixed output on a helper thread through a pipe
 * and treats the leading lines, up to a blank one, as directives for headers, cookies, session
 * attributes and styling. It then runs the rest through a Processor into a buffer that is copied
 * to the response. All configuration and the connection set are static, so every instance shares
 * them, and startConns and stopConns guard the set with one lock.
 */
package biz.quasalia.zii;

import biz.quasalia.util.HttpResponseHeader;
import biz.quasalia.util.HttpServletUtils;
import biz.quasalia.util.PageTemplateCache;
import biz.quasalia.util.Processor;
import biz.quasalia.util.XSLFODriverException;
import biz.quasalia.util.XSLFODriverSet;
import biz.quasalia.util.XSLTCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import zim.CGIServer.CGIConnection;
import zim.CGIServer.CGIConnectionSet;
import zim.CGIServer.CGIDef;
import zim.CGIServer.CGILog;
import zim.CGIServer.ZISConnection;
import zim.CGIServer.ZimCGIGenException;

/**
 * All configuration and the pooled connections live in static fields. They are shared by every
 * instance of this servlet in the same class loader, and init fills them only once.
 */
public class ZIIServlet extends HttpServlet {

    /**
     * Once the servlet is initialized, it can respond to client requests
	 * for Zim server data.
     */
	
    private static final long serialVersionUID = 1L;

	/**
	 * Shared connection set. It is null until startConns succeeds and again after stopConns, and
	 * doPost answers 503 whenever it is null.
	 */
	static CGIConnectionSet conns               = null;
    /**
     * Lock object for startConns and stopConns. Both synchronize on this same String instance, so
     * their bodies never run at the same time.
     */
    static String           connsSync           = "";
    static String           configFile          = null;
    static int              lastSessionID       = 100000;
    static String           logFile             = null;
    /**
     * Set by the first init call and never cleared by destroy, so every later init call skips all
     * setup.
     */
    static boolean          alreadyStarted      = false;
    static String           autoStart           = null;
    static String           verbose             = null;
    /**
     * Default HttpSession inactivity limit in seconds, as passed to setMaxInactiveInterval; 3600
     * is one hour. The default-session-timeout parameter can override it, and a session-timeout:
     * line can override it for one response.
     */
    static int              defaultSessionTimeout =      3600;
    /**
     * Default cookie max age in seconds for set-cookie-parm: cookies; 31536000 / 86400 = 365 days.
     * The default-cookie-timeout parameter can override it, and a cookie-timeout: line can
     * override it for one response.
     */
    static int              defaultCookieTimeout  = 31536000;
    static String           baseDir             = null;
    static String           zimSessionSecurity  = null;
    /**
     * The session flags below are all derived together in init from zimSessionSecurity and can be
     * true at once; disable-start, for example, sets three of them.
     */
    static boolean          fZimSessionOpen             = false;
    static boolean          fZimSessionRestrictStart    = false;
    static boolean          fZimSessionRestrictContinue = false;
    static boolean          fZimSessionDisableStart     = false;
    static boolean          fZimSessionHttpSession      = false;
    static boolean          fZimSessionDisable          = false;
    /**
     * File URL of zii.xml under the web root, given to every Processor as its system ID.
     */
    static String           ziiSystemId         = null;
    /**
     * The caches and the driver set are created once in init and shared by all requests.
     */
    static XSLTCache        xsltCache           = null;
    static PageTemplateCache pageTemplateCache  = null;
    static XSLFODriverSet   xslfoDriverSet      = null;
    static String           useXsltOutputType   = null;
    static boolean          fUseXsltOutputType  = false;
    static String           allowDebug          = null;
    static boolean          fAllowDebug         = false;

    /**
     * Web-app paths resolved with getRealPath in init: the root gives baseDir and zii.xml gives
     * ziiSystemId.
     */
    final static String ROOT                    = "/";
    final static String ZIISOURCE               = "/zii.xml";
    /**
     * Names of the servlet init parameters read in init.
     */
    final static String AUTOSTART               = "auto-start";
	final static String CONFIGFILE              = "config-file";
	final static String LOGFILE                 = "log-file";
	final static String VERBOSE                 = "verbose";
    final static String USEXSLTOUTPUTTYPE       = "use-xslt-output-type";
    final static String DEFAULTSESSIONTIMEOUT   = "default-session-timeout";
    final static String DEFAULTCOOKIETIMEOUT    = "default-cookie-timeout";
    final static String ZIMSESSIONSECURITY      = "zim-session-security";
    final static String ALLOWDEBUG              = "allow-debug";
    /**
     * Accepted values for yes/no parameters; a missing or other value falls back to no.
     */
    final static String YES                     = "yes";
    final static String NO                      = "no";
	final static String DEFAULTLOGFILE          = "zimcgisrv.log";
    /**
     * Accepted zim-session-security values; a missing or other value falls back to restrict-start.
     */
    final static String OPEN                    = "open";
    final static String DISABLESTART            = "disable-start";
    final static String RESTRICTSTART           = "restrict-start";
    final static String RESTRICTCONTINUE        = "restrict-continue";
    final static String HTTPSESSION             = "http-session";
    final static String DISABLE                 = "disable";
    /**
     * Directive keywords matched against the leading lines of server output in sendClientResults,
     * ignoring case. Keywords ending in a colon carry an argument after it and are matched by
     * prefix; the others must equal the whole trimmed line.
     */
    final static String CONTENTTYPE             = "content-type:";
    final static String APPLYXSLT               = "apply-xslt:";
    final static String APPLYXSLFO              = "apply-xslfo:";
    final static String APPLYPAGETEMPLATE       = "apply-page-template:";
    final static String STARTZIMSESSION         = "start-zim-session";
    final static String ENDZIMSESSION           = "end-zim-session";
    final static String CANCELZIMSESSION        = "cancel-zim-session";
    final static String SETSESSIONPARM          = "set-session-parm:";
    final static String CLEARSESSIONPARM        = "clear-session-parm:";
    final static String INVALIDATESESSION       = "invalidate-session";
    final static String SESSIONTIMEOUT          = "session-timeout:";
    final static String SETCOOKIEPARM           = "set-cookie-parm:";
    final static String CLEARCOOKIEPARM         = "clear-cookie-parm:";
    final static String CLEARALLCOOKIES         = "clear-all-cookies";
    final static String COOKIETIMEOUT           = "cookie-timeout:";
    final static String REDIRECT                = "redirect:";
    final static String SETCACHETIME            = "set-cache-time:";
    final static String REQUESTAUTHENTICATION   = "request-authentication:";
    final static String SETSTATUS               = "set-status:";
    final static String SENDERROR               = "send-error:";
    final static String SETHEADER               = "set-header:";
    final static String SETINTHEADER            = "set-int-header:";
    final static String SETDATEHEADER           = "set-date-header:";
    /**
     * Cookie name that clear-all-cookies leaves in place.
     */
    final static String JSESSIONID              = "JSESSIONID";
    final static String CONTENTTYPEHTML         = "text/html";
    final static String CONTENTTYPEXML          = "text/xml";
    final static String HTTP_WWWAUTHENTICATE    = "WWW-Authenticate";
    
    
	/* (non-Java-doc)
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {

        // Release resources
       
        xslfoDriverSet.resetConfig();

        // The XSL-FO driver set is reset first, then the shared connection set is shut down and
        // cleared. Requests arriving afterwards get 503.
        stopConns();
        
        // The container's own cleanup runs last, after the shared resources are released.
        super.destroy();

    }

    /* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest _request, HttpServletResponse _response)
	 */
	public void doGet(
                HttpServletRequest _request,
                HttpServletResponse _response)
		throws
                ServletException,
                IOException 
    {
		// Serve requests the same as posts
		doPost(_request, _response);
	}

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest _request, HttpServletResponse _response)
	 */
	public void doPost(
                HttpServletRequest _request,
                HttpServletResponse _response)
		throws
                ServletException,
                IOException 
    {
        ZISConnection         zisconn           = null;
        String                connectionName    = "";

		try {

			// conns is null when auto-start was off, the config file was missing, startConns
			// failed, or stopConns ran. The client then gets 503 and nothing is logged.
			if (conns == null) {
				_response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Database connections not started.");
				return;
			}

            // The disable-session-parms switch is set before parse runs. fZimSessionDisable is
            // true in both the disable and the http-session modes.
            ZIIRequestState ziiReq = new ZIIRequestState();
            ziiReq.setRequest(_request);
            ziiReq.setResponse(_response);
            ziiReq.setDisableSessionParms(fZimSessionDisable);
			ziiReq.parse();
            // Unless allow-debug is yes, any debug request from the client is switched off after
            // parsing, so sendClientResults never writes the debug page.
            if (fAllowDebug != true) {
                ziiReq.setDebug(false);
            }
            
			connectionName = ziiReq.getConnectionName();
			
            // A null lookup result becomes a connection-not-found error. The outer handler logs it
            // under the connection name and sends a 500.
            CGIConnection cgiconn = conns.getConnection(connectionName);
			
            if (cgiconn == null) {

				throw new ZimCGIGenException(
                                "Connection 2\"" + connectionName + "\" not found.",
                                CGIDef.CGI_CONNECTIONNOTFOUND);

            } // if

			String programName = ziiReq.getProgramName();

			// Permission is checked per program, and the refusal is counted on the connection
			// before the error is raised.
			if (!cgiconn.isRunnable(programName)) {

				cgiconn.addNoPermission();
				throw new ZimCGIGenException(
                                "No permission to run program \"" + programName + "\".",
                                CGIDef.CGI_NOPERMISSION);

			} // if

            // A template configured on the connection for this program replaces whatever parse
            // set. With neither one, the request fails as a command-line error.
            if (cgiconn.hasTemplate(programName)) {
                ziiReq.setTemplate(cgiconn.getTemplate(programName));
            } // if

            if (ziiReq.getTemplate() == null) {
				throw new ZimCGIGenException(
                                "Template not specified.",
                                CGIDef.CGI_COMMANDLINEERROR);
            }

            // Session rules apply only to session requests, and not in http-session mode. A
            // request becomes a plain one when disable-start meets a new session. It also does
            // when the template lacks the session ID field and either restrict-start meets a new
            // session or restrict-continue meets a continuing one that is neither ending nor
            // cancelling. Example: with restrict-continue and no field, a new session is also
            // downgraded, since init sets the restrict-start flag for restrict-continue too.
            if (ziiReq.isSessionRequest() && fZimSessionHttpSession != true) {

                boolean newSessionRequest       = ziiReq.isNewSessionRequest();
                boolean templateMissingSessionID = (ziiReq.templateIncludes(ZIIFormInfo.SESSIONID) == false);

                if (     (fZimSessionDisableStart && newSessionRequest)
                      || (templateMissingSessionID && (  (fZimSessionRestrictStart && newSessionRequest)
                                                      || (fZimSessionRestrictContinue
                                                            && newSessionRequest == false 
                                                            && ziiReq.isEndSession() == false
                                                            && ziiReq.isCancelSession() == false)
                                                      )
                         )
                   ) 
                {
                    // With all four flags cleared, the request takes a free connection below and
                    // its session is ended after execution, as for any non-session request.
                    ziiReq.setSessionRequest(false);
                    ziiReq.setNewSessionRequest(false);
                    ziiReq.setEndSession(false);
                    ziiReq.setCancelSession(false);
                } // if

            } // if

			// A continuing session reuses the connection bound to its ID; new sessions and plain
			// requests both take a free connection.
			if (ziiReq.isSessionRequest() && !ziiReq.isNewSessionRequest()) {

				int sessionid = 0;

				try {

					// A null or non-numeric ID makes parseInt throw, so -1 is passed to the lookup
					// instead. A null result is counted as a timeout and reported as an invalid or
					// timed-out session.
					sessionid = Integer.parseInt(ziiReq.getSessionID());

				} catch(NumberFormatException e) {

					sessionid = -1;

                } // try

				zisconn = cgiconn.getSessionConnection(sessionid, ziiReq.isDebug());

				if (zisconn == null) {

					cgiconn.addTimeout();
					throw new ZimCGIGenException(
                                    "Session ID "+ sessionid + " is not valid."
                                      + " Possibly timed out.",
                                    CGIDef.CGI_SESSIONTIMEOUT);

                } // if

			} else {

				// No free connection means all sessions are busy; the busy count is raised before
				// the error.
				zisconn = cgiconn.getConnectionForSession(ziiReq.isDebug());

				if (zisconn == null) {

					cgiconn.addTooBusy();
					throw new ZimCGIGenException(
                                       "All sessions busy.",
                                       CGIDef.CGI_NOCONNECTIONS);

                } // if

				// The new connection's session number is stored in the request state before the
				// command line is built below.
				ziiReq.setSessionID(String.valueOf(zisconn.sessionID()));

            } // if

            String cmdline;
			try {

				// An error building the command line is rethrown with the same message and code.
				// It reaches the outer handler while zisconn is still held, so the connection is
				// reset, ended and checked in there.
				cmdline = ziiReq.getCommandLine();

			} catch (ZimCGIGenException e) {

				throw new ZimCGIGenException(
                                             e.getMessage(),
                                             e.getErrorCode());
			}

			try {

                Connection conn = zisconn.getZISConnection();
                
                PreparedStatement pstatement = null;

                // In verbose mode, each command line is logged together with the remote user and
                // IP address under the connection's log ID.
                if (CGIDef.isVerbose()) {
                    CGILog.logEvent(
                                    "User " + _request.getRemoteUser()
                                      + " at IP address " + _request.getRemoteAddr()
                                      + " is running command line: " + cmdline
                                    , zisconn.sessionID()
                                    , CGILog.CGI_INFORMATIONMSG
                                    , zisconn.getLogID()) ;
                } // if

                // Debug requests also print the command line to standard output.
                if (ziiReq.isDebug()) {
                        System.out.println("Connection "
                                           + zisconn.getLogID() 
                                           + " session #" 
                                           + zisconn.sessionID() 
                                           + " running command line: " 
                                           + cmdline);
                } // if

                // Cancel requests run as a callable statement whose first parameter is an out
                // SMALLINT. Its value is read with getShort only after sendClientResults has
                // consumed the result set. Any nonzero value, for example 1, turns the cancel into
                // an end of session, so the connection is reset and ended below.
                if (ziiReq.isCancelSession()) {

                    CallableStatement cstatement = null;

                    // The command line is recorded as the connection's current activity before it
                    // is prepared.
                    zisconn.getConnStats().setActivity(cmdline);
                    cstatement = conn.prepareCall(cmdline);
				
                    try {
                        cstatement.registerOutParameter(1, Types.SMALLINT, 0);
                        cstatement.execute();
                        sendClientResults(cstatement.getResultSet(), ziiReq);
                    
                        short es = cstatement.getShort(1);
                        if (es != 0) {
                            ziiReq.setEndSession(true);
                        }
                        if (ziiReq.isDebug()) {
                            System.out.println("EndSession flag = " + es);
                        }
                    } finally {
                        // Closing in finally releases the statement even when execute or
                        // sendClientResults throws; the exception still reaches the catch blocks
                        // below.
                        cstatement.close();
                    } // try

                } else {

                    zisconn.getConnStats().setActivity(cmdline);
                    pstatement = conn.prepareStatement(cmdline);
                    try {
                        pstatement.execute();
                        sendClientResults(pstatement.getResultSet(), ziiReq);
                    } finally {
                        // The plain-statement path is released the same way, whatever
                        // sendClientResults does.
                        pstatement.close();
                    } // try

                } // if

				// These flags may have been changed by sendClientResults: start-zim-session makes
				// the request a new session, and end-zim-session or cancel-zim-session set
				// end-session. An ended session is reset and ended, and in http-session mode its
				// ID is removed from the HttpSession. A new session in that mode stores its ID
				// there instead. A non-session request ends its session at once.
				if (ziiReq.isSessionRequest()) {
                    if (ziiReq.isEndSession()) {
                        zisconn.doCGIReset();
                        zisconn.endSession();
                        if (fZimSessionHttpSession) {
                            ziiReq.getSession().removeAttribute(ZIIFormInfo.SESSIONID);
                        }
                    } else {
                        if (ziiReq.isNewSessionRequest() && fZimSessionHttpSession) {
                            ziiReq.getSession().setAttribute(ZIIFormInfo.SESSIONID, ziiReq.getSessionID());
                        }
                    }
				} else {
					zisconn.endSession();
                } // if
					
                // Nulling the local after check-in marks the connection as handed back. The outer
                // handler acts only on a non-null zisconn, so it does not reset and check the
                // connection in a second time.
                zisconn.checkIn();
                zisconn = null;

            } catch(SQLException e) {

                // Each checked failure below is printed to standard output and wrapped in a
                // ZimCGIGenException with the execution-failure code. zisconn stays set, so the
                // outer handler cleans up the connection. A readFailure rethrown by
                // sendClientResults lands in the matching catch by its type, so an SQLException
                // from the reader thread is handled here.
                System.out.println(e);
				// These error codes mean the connection has gone bad.
				if (   (e.getErrorCode() == 9261)
                    || (e.getErrorCode() == 9262)
                    || (e.getErrorCode() == 9264))
                {

                    zisconn.toasted();

				}

				// The message joins the driver's text and its numeric vendor error code.
				throw new ZimCGIGenException(
                                      "Execution Failure: " + e.getMessage() +
                                        " Error Code: " + e.getErrorCode() ,
                                      CGIDef.CGI_EXECUTIONFAILURE);

			} catch(javax.xml.transform.TransformerConfigurationException e) {

                System.out.println(e);
				throw new ZimCGIGenException(
                                      "Transformation Configuration Failure: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

			} catch(javax.xml.transform.TransformerException e) {

                System.out.println(e);
				throw new ZimCGIGenException(
                                      "Transformation Failure: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

			} catch(javax.xml.parsers.ParserConfigurationException e) {

                System.out.println(e);
				throw new ZimCGIGenException(
                                      "Parser Configuration Failure: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

			} catch(org.xml.sax.SAXException e) {

                System.out.println(e);
				throw new ZimCGIGenException(
                                      "SAX Failure: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

			} catch(biz.quasalia.util.XSLFODriverException e) {
                System.out.println(e);
				throw new ZimCGIGenException(
                                      "XSL-FO Failure: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

            } catch(Exception e) {

                // Anything not matched above ends here, such as the IOException raised for a
                // missing stylesheet or page template.
                System.out.println(e);
				throw new ZimCGIGenException(
                                      "Exception: " + e.getMessage(),
                                      CGIDef.CGI_EXECUTIONFAILURE);

			}

		} catch(ZimCGIGenException e) {

			// A held connection is reset, ended and checked in only when isConnected returns true;
			// otherwise it is left as it is.
			if (zisconn != null && zisconn.isConnected()) {

				zisconn.doCGIReset();
				zisconn.endSession();
				zisconn.checkIn();

            } // if

            // Errors are logged against the session and log ID when a connection was taken.
            // Otherwise they are logged against session 0 and the connection name, which is still
            // empty if the failure came before getConnectionName.
            if (zisconn != null) {

                CGILog.logEvent(
                                "Exception: " + e.getMessage()
                                , zisconn.sessionID()
                                , CGILog.CGI_ERRORMSG
                                , zisconn.getLogID()) ;
                
            } else {

                CGILog.logEvent(
                                "Exception: " + e.getMessage()
                                , 0
                                , CGILog.CGI_ERRORMSG
                                , connectionName) ;

            } // if

			// The message is also written to the servlet log and sent to the client with status
			// 500.
			log(e.getMessage(), e);

			_response.sendError(
                                 HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                 e.getMessage());

		} // try

	} // doPost

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#getServletInfo()
	 */
	public String getServletInfo() {

        return "ZimWeb servlet";

    } // getServletInfo

	/* (non-Java-doc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init(ServletConfig _config) throws ServletException {

		// This must run first, because getServletContext below relies on the config stored by the
		// superclass.
		super.init(_config);

        // Only the first init in the class loader gets past this block. Later instances return
        // after super.init and use the static setup made here.
        synchronized (this) {
            
            if (alreadyStarted) {
                
                return;

            } else {

                alreadyStarted = true;

            } // if

        } // synchronized

        // Set up base URL
        try {
            // Both paths are turned into file URLs. A MalformedURLException is swallowed, leaving
            // baseDir or ziiSystemId null.
            baseDir = new File(getServletContext().getRealPath(ROOT)).
            toURL().toExternalForm();
            ziiSystemId = new File(getServletContext().getRealPath(ZIISOURCE)).
                                toURL().toExternalForm();
        } catch(MalformedURLException e) {
        } // try

        // Instantiate XSLT and template caches
        xsltCache = new XSLTCache();
        pageTemplateCache = new PageTemplateCache();

        // Instantiate global XSL-FO Driver Set
        xslfoDriverSet = new XSLFODriverSet();
        // The XSL-FO driver set is configured from baseDir, which is set just above.
        xslfoDriverSet.setConfig(baseDir);
		
        // auto-start (optional)
		autoStart = _config.getInitParameter(AUTOSTART);

        // A missing or unrecognised value becomes no. The verbose, use-xslt-output-type and
        // allow-debug parameters follow the same pattern.
        if (   autoStart == null
            || (    !autoStart.equalsIgnoreCase(YES)
                 && !autoStart.equalsIgnoreCase(NO)))
		{
            autoStart = NO;
		} // if

		// conf-file (required)
		configFile = _config.getInitParameter(CONFIGFILE);

		// log-file (optional)
		logFile = _config.getInitParameter(LOGFILE);
        // Without log-file, events go to zimcgisrv.log. config-file has no default, and startConns
        // refuses to start while it is null.
        if (logFile == null) {
            logFile = DEFAULTLOGFILE;
        }
        
		// verbose (optional)
		verbose = _config.getInitParameter(VERBOSE);

        if (   verbose == null 
            || (    !verbose.equalsIgnoreCase(YES) 
                 && !verbose.equalsIgnoreCase(NO)) )
        {
            verbose = NO;
        } // if

		// Verbose mode switches CGIDef into the state that doPost checks before logging each
		// command line.
		if (verbose.equalsIgnoreCase(YES)) {

			CGIDef.beVerbose();
			
        } // if

        // use-xslt-output-type (optional)
        useXsltOutputType = _config.getInitParameter(USEXSLTOUTPUTTYPE);
        if (   useXsltOutputType == null
            || (    !useXsltOutputType.equalsIgnoreCase(YES)
                 && !useXsltOutputType.equalsIgnoreCase(NO)))
        {
            useXsltOutputType = NO;
        } // if
        fUseXsltOutputType = useXsltOutputType.equalsIgnoreCase(YES);
            
        // defaultSessionTimeout (optional)
        String param = _config.getInitParameter(DEFAULTSESSIONTIMEOUT);
        // An empty value is skipped without parsing. A value such as "90m" fails to parse and
        // leaves 3600 in place.
        if (param != null && param.length() != 0) {
            try {
                defaultSessionTimeout = Integer.parseInt(param);
            } catch(NumberFormatException e) {
                // ignore it and use the default
            } // try
        } // if

        // defaultCookieTimeout (optional)
        param = _config.getInitParameter(DEFAULTCOOKIETIMEOUT);
        if (param != null && param.length() != 0) {
            try {
                defaultCookieTimeout = Integer.parseInt(param);
            } catch(NumberFormatException e) {
                // ignore it and use the default
            } // try
        } // if

        // Set Zim Session Security flags according to value of session-security parm (optional)
        zimSessionSecurity = _config.getInitParameter(ZIMSESSIONSECURITY);
        // A missing or unrecognised security setting becomes restrict-start.
        if (   zimSessionSecurity == null
            || (    !zimSessionSecurity.equalsIgnoreCase(OPEN)
                 && !zimSessionSecurity.equalsIgnoreCase(RESTRICTSTART)
                 && !zimSessionSecurity.equalsIgnoreCase(RESTRICTCONTINUE)
                 && !zimSessionSecurity.equalsIgnoreCase(DISABLESTART)
                 && !zimSessionSecurity.equalsIgnoreCase(HTTPSESSION)
                 && !zimSessionSecurity.equalsIgnoreCase(DISABLE)))
        {
            zimSessionSecurity = RESTRICTSTART;
        } // if
        // Each later flag reads one set above it, so the order matters. disable-start sets
        // DisableStart, RestrictContinue and RestrictStart; restrict-continue sets
        // RestrictContinue and RestrictStart; restrict-start sets only RestrictStart. http-session
        // sets HttpSession and Disable, disable sets only Disable, and open sets only Open.
        fZimSessionHttpSession      = zimSessionSecurity.equalsIgnoreCase(HTTPSESSION);
        fZimSessionDisable          = fZimSessionHttpSession 
                                    || zimSessionSecurity.equalsIgnoreCase(DISABLE);
        fZimSessionDisableStart     = zimSessionSecurity.equalsIgnoreCase(DISABLESTART);
        fZimSessionRestrictContinue = fZimSessionDisableStart
                                    || zimSessionSecurity.equalsIgnoreCase(RESTRICTCONTINUE);
        fZimSessionRestrictStart    = fZimSessionRestrictContinue 
                                    || zimSessionSecurity.equalsIgnoreCase(RESTRICTSTART);
        fZimSessionOpen             = zimSessionSecurity.equalsIgnoreCase(OPEN);

        // allow-debug (optional)
        allowDebug = _config.getInitParameter(ALLOWDEBUG);
        if (   allowDebug == null
            || (   !allowDebug.equalsIgnoreCase(YES)
                && !allowDebug.equalsIgnoreCase(NO)))
        {
            allowDebug = NO;
        } // if
        // Read per request by doPost; setAllowDebug can change it later.
        fAllowDebug = allowDebug.equalsIgnoreCase(YES);
 
        // Initialize the log file
        CGILog.init(logFile);
        // The effective values are logged after defaults are applied. The log therefore shows
        // zim-session-security=restrict-start even when the parameter was absent.
        CGILog.logEvent(
                            "Servlet starting with parameters: "
                            + AUTOSTART + "=" + autoStart + " "
                            + CONFIGFILE + "=" + configFile + " "
                            + LOGFILE + "=" + logFile + " "
                            + VERBOSE + "=" + verbose + " "
                            + USEXSLTOUTPUTTYPE + "=" + useXsltOutputType + " "
                            + DEFAULTSESSIONTIMEOUT + "=" + defaultSessionTimeout + " "
                            + DEFAULTCOOKIETIMEOUT + "=" + defaultCookieTimeout + " "
                            + ZIMSESSIONSECURITY + "=" + zimSessionSecurity + " "
                            + ALLOWDEBUG + "=" + allowDebug
                        , 0
                        , CGILog.CGI_INFORMATIONMSG
                        , ZIIDef.ZIINAME);

		// Start up the connections
		if ((conns == null) && autoStart.equalsIgnoreCase(YES)) {

			// Connections open at startup only with auto-start=yes. Otherwise conns stays null,
			// and doPost answers 503 until startConns or restartConns runs.
			startConns();
			
        } // if
        
	} // init

    /**
     * Returns the static allow-debug flag shared by all instances.
     */
    public static boolean isAllowDebug() {

        return fAllowDebug;

    } // isAllowDebug
    
    /**
     * Replaces every occurrence of fnd in str with rpl, resuming the search one character after
     * the start of each replacement. Example: replace("a<b<", "<", "&lt;") finds index 1 and gives
     * "a&lt;b<". It then searches from 2, finds 6, and gives "a&lt;b&lt;".
     */
    private String replace (
                             String str,
                             String fnd,
                             String rpl) 
    {
        int i = str.indexOf(fnd);
        while (i != -1) {
            try {
                str = str.substring(0,i) + rpl + str.substring(i+fnd.length(), str.length());
                i = str.indexOf(fnd,i+1);
            } catch(Exception _e) {}
        } // while
    
        return str;

    } // replace
    
    /**
     * Shuts the shared set down and builds a new one from configFile. Each of the two steps takes
     * connsSync on its own.
     */
    static void restartConns() {

		CGILog.logEvent("Restaring connections"
                        , 0
                        , CGILog.CGI_INFORMATIONMSG
                        , ZIIDef.ZIINAME);
		stopConns();
		startConns();
    
    } // restartConns

	/**
	 * Turns the result set into the HTTP response and writes nothing when _rs is null. Directive
	 * lines can change the request's session flags, which doPost reads after this returns.
	 */
	private void sendClientResults(
                                    final ResultSet                   _rs, 
                                    final ZIIRequestState             _ziiReq
                           )
                           throws IOException,
                                  SQLException,
                                  TransformerException,
                                  TransformerConfigurationException,
                                  ParserConfigurationException,
                                  SAXException,
                                  XSLFODriverException,
                                  Exception
	{
		final HttpServletRequest  request       = _ziiReq.getRequest();
		final HttpServletResponse response      = _ziiReq.getResponse();
		HttpSession               session       = _ziiReq.getSession();
		final Cookie[]            cookies       = _ziiReq.getCookies();
        String                    contentType   = null;
        boolean                   applyXslt     = false;
        String                    styleSheet    = null;
        boolean                   applyXslfo    = false;
        String                    renderer      = null;
        boolean                   applyPageTemplate = false;
        String                    pageTemplate  = null;
        // These per-response copies start from the defaults, so timeout directives affect only
        // this response.
        int                       sessionTimeout = defaultSessionTimeout;
        int                       cookieTimeout  = defaultCookieTimeout;
        boolean                   cacheTimeSet   = false;
        boolean                   discardOutput  = false;
        
        // A null result set leaves the response untouched.
        if (_rs != null ) {

            // The helper thread writes decoded text into the PipedWriter while this thread reads
            // lines from the BufferedReader. readFailure is a one-slot array so the anonymous
            // Runnable can hand an exception back to this thread.
            final PipedReader          pr                = new PipedReader();
            final BufferedReader       bpr               = new BufferedReader(pr);
            final PrintWriter          pw                = new PrintWriter(new PipedWriter(pr));
            final Exception[]          readFailure       = new Exception[1];
            // Unpack the length-prefixed lines sent by the Zim server into the pipe
            Thread getZimServerData = new Thread(new Runnable() {
                public void run() {

                    try {
                        byte[] b;
                        // Each getBytes(0) call returns one block, and a null ends the stream. A
                        // block starts with a two-byte unsigned big-endian line count. Each line
                        // has four header bytes, the first two holding its unsigned big-endian
                        // length, followed by that many bytes of text. Example: count bytes 0x01
                        // 0x2C give 1*256 + 44 = 300 lines; a byte read as -56 becomes -56 + 256 =
                        // 200.
                        while ((b = _rs.getBytes(0)) != null) {
                            int hibyte, lobyte;
                            int lines = ( ( (hibyte = b[0]) < 0 ? (hibyte + 256) : hibyte) * 256)
                                        + ((lobyte = b[1]) < 0  ? (lobyte + 256) : lobyte);
                            int ptr = 2;
                            for ( int l = 1; l <= lines; l++) {
                                int linelength = ( ( (hibyte = b[ptr]) < 0 ? (hibyte + 256) : hibyte) * 256)
                                                 + ((lobyte = b[ptr + 1]) < 0  ? (lobyte + 256) : lobyte);
                                ptr += 4;
                                // Text is decoded with the platform default charset and printed
                                // without added line breaks, so line boundaries come only from the
                                // data.
                                pw.print(new String(b, ptr, linelength));
                                ptr += linelength;
                            } // for
                        } // while
                    } catch(Exception err) {
                        System.out.println(err.getMessage());
                        err.printStackTrace();
                        readFailure[0] = err;
                    } finally {
                        // Closing the writer in finally lets readLine on the other side return
                        // null once the buffered text is read, after a normal end or a failure.
                        pw.close();
                    } // try
                } // run
            });
            getZimServerData.start();
            // Debug mode sends an HTML page with the request details and the raw server output,
            // with < and > escaped. It skips directives, styling and cache headers.
            if (_ziiReq.isDebug()) {
                PrintWriter out         = response.getWriter();
                HttpServletUtils.setNoCache(response);
                response.setContentType(CONTENTTYPEHTML);
				out.println("<html>");
				out.println("<img style=\"float: right; margin: 0px 0px 15px 15px;\" src=\"/ZimWeb/zimlogo.jpg\" alt=\"ZIM\" width=\"224\" height=\"128\" longdesc=\"http://www.vendor.example\" />");
                out.println("<head><title>Debug</title></head>");
				out.println("<body>");
				_ziiReq.writeDebugInfo(request, out);
                out.println("<h2>Zim Server Output</h2>");
                out.println("<pre>");
                String line;
                while ((line = bpr.readLine()) != null) {
                    out.println(replace(replace(line,"<", "&lt;"), ">", "&gt;"));
                } // while
                out.println("</pre></body></html>");
                out.close();
                return;
            } // if is Debug

            // Cookies, redirects, status codes and errors go to the response at once. set-header,
            // set-int-header, set-date-header and cache lines collect here, and are written only
            // after the body has been processed.
            HttpResponseHeader header = new HttpResponseHeader();

            String line;
            // Lines are read as directives until the first one that is blank after trimming;
            // everything after it is the body. Unrecognised directive lines are ignored.
            loopOverHeader: while ((line = bpr.readLine()) != null) {
                // CR and LF become spaces before trimming, so a line holding only line-end
                // characters counts as blank.
                String headerLine = line.replace('\r', ' ')
                                        .replace('\n', ' ')
                                        .trim();
                if (headerLine.toLowerCase().startsWith(CONTENTTYPE)) {
                    contentType = headerLine.substring(CONTENTTYPE.length()).trim();
                } else if (headerLine.toLowerCase().startsWith(APPLYXSLT)) {
                    applyXslt = true;
                    styleSheet = headerLine.substring(APPLYXSLT.length()).trim();
                } else if (headerLine.toLowerCase().startsWith(APPLYXSLFO)) {
                    applyXslfo = true;
                    renderer = headerLine.substring(APPLYXSLFO.length()).trim();
                } else if (headerLine.toLowerCase().startsWith(APPLYPAGETEMPLATE)) {
                    applyPageTemplate = true;
                    pageTemplate = headerLine.substring(APPLYPAGETEMPLATE.length()).trim();
                } else if (headerLine.equalsIgnoreCase(STARTZIMSESSION)) {
                    // start-zim-session marks the request as a new session. doPost then keeps the
                    // connection open, and in http-session mode it stores the ID.
                    _ziiReq.setSessionRequest(true);
                    _ziiReq.setNewSessionRequest(true);
                } else if (headerLine.equalsIgnoreCase(ENDZIMSESSION)) {
                    _ziiReq.setEndSession(true);
                } else if (headerLine.equalsIgnoreCase(CANCELZIMSESSION)) {
                    // cancel-zim-session also suppresses the body, while end-zim-session still
                    // sends it.
                    discardOutput = true;
                    _ziiReq.setEndSession(true);
                } else if (headerLine.toLowerCase().startsWith(SETSESSIONPARM)) {
                    // The argument has the form name=value, with the name lower-cased and both
                    // sides trimmed. A line with no '=', or with '=' first, is ignored. Example:
                    // "set-session-parm: Lang = en" stores attribute "lang" with value "en".
                    String parm = headerLine.substring(SETSESSIONPARM.length()).trim();
                    int i = parm.indexOf('=');
                    if (i > 0) {
                        String parmName = parm.substring(0, i).toLowerCase().trim();
                        String parmValue = parm.substring(i + 1).trim();
                        session.setAttribute(parmName,parmValue);
                    } // if
                } else if (headerLine.toLowerCase().startsWith(CLEARSESSIONPARM)) {
                    String parmName = headerLine.substring(CLEARSESSIONPARM.length()).toLowerCase().trim();
                    if (parmName.length() != 0) {
                        session.removeAttribute(parmName);
                    } // if
                } else if (headerLine.equalsIgnoreCase(INVALIDATESESSION)) {
                    // After invalidation a new HttpSession is taken, so later directives and the
                    // timeout below act on the new session.
                    session.invalidate();
                    session = request.getSession();
                } else if (headerLine.toLowerCase().startsWith(SESSIONTIMEOUT)) {
                    try {
                        // A non-numeric value leaves the current timeout in place.
                        sessionTimeout = Integer.parseInt(headerLine.substring(SESSIONTIMEOUT.length()).trim());
                    } catch(NumberFormatException e) {
                        // ignore it
                    } // try
                } else if (headerLine.toLowerCase().startsWith(SETCOOKIEPARM)) {
                    String parm = headerLine.substring(SETCOOKIEPARM.length()).trim();
                    int i = parm.indexOf('=');
                    if (i > 0) {
                        String parmName = parm.substring(0, i).toLowerCase().trim();
                        String parmValue = parm.substring(i + 1).trim();
                        // Each cookie takes cookieTimeout as it stands when its line is read.
                        // Example: cookie-timeout:600 followed by set-cookie-parm:a=1 gives max
                        // age 600, but the reverse order gives the default 31536000.
                        Cookie cookie = new Cookie(parmName,parmValue);
                        cookie.setMaxAge(cookieTimeout);
                        response.addCookie(cookie);
                    } // if
                } else if (headerLine.toLowerCase().startsWith(CLEARCOOKIEPARM)) {
                    String parmName = headerLine.substring(CLEARCOOKIEPARM.length()).toLowerCase().trim();
                    // Clearing acts on the cookies the request sent. Each matching cookie is sent
                    // back with max age 0, which tells the browser to delete it.
                    if (parmName.length() != 0 && cookies != null) {
                        for ( int i = 0; i < cookies.length; i++) {
                            String cookieName = cookies[i].getName().toLowerCase();
                            if (cookieName.equalsIgnoreCase(parmName)) {
                                Cookie cookie = cookies[i];
                                cookie.setMaxAge(0);
                                response.addCookie(cookie);
                            } // if
                        } // for
                    } // if
                } else if (headerLine.equalsIgnoreCase(CLEARALLCOOKIES)) {
                    if (cookies != null) {
                        for ( int i = 0; i < cookies.length; i++) {
                            String cookieName = cookies[i].getName().toLowerCase();
                            // Every request cookie except the container's session cookie is
                            // expired.
                            if (    cookieName.equalsIgnoreCase(JSESSIONID) == false) {
                                Cookie cookie = cookies[i];
                                cookie.setMaxAge(0);
                                response.addCookie(cookie);
                            } // if
                        } // for
                    } // if
                } else if (headerLine.toLowerCase().startsWith(COOKIETIMEOUT)) {
                    try {
                        cookieTimeout = Integer.parseInt(headerLine.substring(COOKIETIMEOUT.length()).trim());
                    } catch(NumberFormatException e) {
                        // ignore it
                    } // try
                } else if (headerLine.toLowerCase().startsWith(REDIRECT)) {
                    String redirectURL = headerLine.substring(REDIRECT.length()).trim();
                    // Redirect, request-authentication and send-error answer the client directly.
                    // They set discardOutput so the body is drained instead of sent.
                    response.sendRedirect(redirectURL);
                    discardOutput = true;
                } else if (headerLine.toLowerCase().startsWith(SETCACHETIME)) {
                    try {
                        int cacheTime = Integer.parseInt(headerLine.substring(SETCACHETIME.length()).trim());
                        // A cache time of 0 means no caching, and any other number sets a cache
                        // time. A non-numeric value leaves cacheTimeSet false, so the defaults
                        // below still apply.
                        if (cacheTime != 0) {
                            HttpServletUtils.setCacheTime(header, cacheTime);
                        } else {
                            HttpServletUtils.setNoCache(header);
                        } // if
                        cacheTimeSet = true;
                    } catch(NumberFormatException e) {
                    } // if
                } else if (headerLine.toLowerCase().startsWith(REQUESTAUTHENTICATION)) {
                    String realm = headerLine.substring(REQUESTAUTHENTICATION.length()).trim();
                    // Sends a Basic challenge for the given realm with status 401.
                    response.setHeader(HTTP_WWWAUTHENTICATE,"BASIC realm=\"" + realm + "\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    discardOutput = true;
                } else if (headerLine.toLowerCase().startsWith(SETSTATUS)) {
                    try {
                        int statusCode = Integer.parseInt(headerLine.substring(SETSTATUS.length()).trim());
                        // A non-numeric status leaves the response status as it was.
                        response.setStatus(statusCode);
                    } catch(NumberFormatException e) {
                    } // if
                } else if (headerLine.toLowerCase().startsWith(SENDERROR)) {
                    try {
                        String parm = headerLine.substring(SENDERROR.length()).trim();
                        int i = parm.indexOf(':');
                        // A colon at index 2 or later splits the code from a message. Example:
                        // "404:Not found" gives i = 3 and calls sendError(404, "Not found"), while
                        // "404" alone calls sendError(404). "4:x" has i = 1 and fails to parse, so
                        // it is ignored and the body is still sent.
                        if (i > 1) {
                            int statusCode = Integer.parseInt(parm.substring(0, i).trim());
                            String message = parm.substring(i + 1).trim();
                            response.sendError(statusCode, message);
                        } else {
                            int statusCode = Integer.parseInt(parm);
                            response.sendError(statusCode);
                        } // if
                        discardOutput = true;
                    } catch(NumberFormatException e) {
                    } // if
                } else if (headerLine.toLowerCase().startsWith(SETHEADER)) {
                    String parm = headerLine.substring(SETHEADER.length()).trim();
                    int i = parm.indexOf('=');
                    if (i > 0) {
                        // Header names are lower-cased. For int and date headers the value must
                        // parse as a number, or the line is ignored.
                        String name = parm.substring(0, i).toLowerCase().trim();
                        String value = parm.substring(i + 1).trim();
                        header.setHeader(name, value);
                    } // if
                } else if (headerLine.toLowerCase().startsWith(SETINTHEADER)) {
                    try {
                        String parm = headerLine.substring(SETINTHEADER.length()).trim();
                        int i = parm.indexOf('=');
                        if (i > 0) {
                            String name = parm.substring(0, i).toLowerCase().trim();
                            int value = Integer.parseInt(parm.substring(i + 1).trim());
                            header.setIntHeader(name, value);
                        } // if
                    } catch(NumberFormatException e) {
                    } // try
                } else if (headerLine.toLowerCase().startsWith(SETDATEHEADER)) {
                    try {
                        String parm = headerLine.substring(SETDATEHEADER.length()).trim();
                        int i = parm.indexOf('=');
                        if (i > 0) {
                            String name = parm.substring(0, i).toLowerCase().trim();
                            long value = Long.parseLong(parm.substring(i + 1).trim());
                            header.setDateHeader(name, value);
                        } // if
                    } catch(NumberFormatException e) {
                    } // try
                } else if (headerLine.equals("")) {
                    // Only a blank line ends the directive section; the lines after it are left in
                    // the pipe for the Processor.
                    break loopOverHeader;
                } // if
            } // while loopOverHeader

            // Now that we have handled all custom attributes and parameters from the Zim server,
            // see if there are any override parameters set in the request. First any general
            // overrides follow from the request
            if (_ziiReq.isNoStyle()) {
                // A no-style request overrides everything else: no XSLT, page template or XSL-FO,
                // and the content type is forced to text/xml.
                applyXslt = false;
                applyPageTemplate = false;
                applyXslfo = false;
                contentType = CONTENTTYPEXML;
            } else {
                // An explicit stylesheet wins over a page template. Either one turns XSL-FO off
                // unless the FO override below turns it back on.
                if (_ziiReq.isApplyStyle()) {
                    applyXslt = true;
                    styleSheet = _ziiReq.getStyle();
                    applyXslfo = false;
                } else if (_ziiReq.isApplyPageTemplate()) {
                    applyPageTemplate = true;
                    pageTemplate = _ziiReq.getPageTemplate();
                    applyXslfo = false;
                } // if
                // Check for XSL-FO overrides
                if (_ziiReq.isNoFO()) {
                    // A no-FO request forces text/xml even when a stylesheet stays active.
                    applyXslfo = false;
                    contentType = CONTENTTYPEXML;
                } else if (_ziiReq.isApplyFO()) {
                    applyXslfo = true;
                    renderer = _ziiReq.getRenderer();
                } // if
            } // if

            // Dynamically change javax.servlet.http.HttpSession timeout if different
            if (session.getMaxInactiveInterval() != sessionTimeout) {
                // The HttpSession timeout is changed only when it differs from the value for this
                // response.
                session.setMaxInactiveInterval(sessionTimeout);
            } // if

            // Discard any output left in the input buffer, and return
            if (discardOutput) {
                // Draining the pipe lets the writer thread finish, because a PipedWriter blocks
                // once its buffer is full until the reader takes data.
                while ((line = bpr.readLine()) != null) {}
                return;
            } // if discardOutput

            // Process the Zim server output into a buffer
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The Processor reads the remaining body lines from bpr and writes its output into
            // baos.
            final Processor p = new Processor();
            p.setInput(bpr);
            p.setOutput(baos);
            p.setSystemId(ziiSystemId);
            try {
                if (applyXslt) {
                    // Stylesheet and page-template names are web-app paths resolved with
                    // getRealPath. When that returns null, an IOException is raised, which doPost
                    // reports as an execution failure.
                    String styleSheetRealPath = getServletContext().getRealPath(styleSheet);
                    if (styleSheetRealPath == null) {
                        throw new IOException("Stylesheet " + styleSheet + " not found");
                    } // if
                    p.setXSLTPath(styleSheetRealPath);
                    p.setUseXSLTOutputType(fUseXsltOutputType);
                    p.setXSLTCache(xsltCache);
                } // applyXslt
                if (applyPageTemplate) {
                    String pageTemplateRealPath = getServletContext().getRealPath(pageTemplate);
                    if (pageTemplateRealPath == null) {
                        throw new IOException("Page template " + pageTemplate + " not found");
                    } // if
                    p.setPageTemplatePath(pageTemplateRealPath);
                    p.setPageTemplateCache(pageTemplateCache);
                } // applyPageTemplate
                // The XSL-FO medium comes from the directive or from the request override chosen
                // above.
                if (applyXslfo) {
                    p.setXSLFODriverSet(xslfoDriverSet);
                    p.setXSLFOMedium(renderer);
                } // if
                p.process();
            } catch(Exception e) {
                // Closing the pipe ends the thread that fills it
                bpr.close();
                throw e;
            } // try
            // A reader-thread failure is checked only after processing has consumed the pipe. The
            // thread records the failure before it closes the writer, and the body is not sent
            // when a failure is found.
            if (readFailure[0] != null) {
                throw readFailure[0];
            } // if

            // Content type comes first from a content-type: line or a request override, then from
            // the Processor, and finally defaults to text/html.
            if (contentType == null) {
                contentType = p.getContentType();
            } // if
            if (contentType == null) {
                contentType = CONTENTTYPEHTML;
            } // if
            response.setContentType(contentType);

            // Without a set-cache-time line, XSL-FO output gets a default cache time of 15 from
            // the helper, and anything else gets the default no-cache headers.
            if (!cacheTimeSet) {
                if (applyXslfo) {
                    HttpServletUtils.setDefaultCacheTime(header, 15);
                } else {
                    HttpServletUtils.setDefaultNoCache(header);
                } // if
            } // if

            // Collected headers are written before any body bytes, because the response is
            // committed once output is written.
            header.write(response);

            // Copy output to the response
            baos.close();
            // The whole body is buffered so its exact length can be set as Content-Length before
            // writing.
            final byte[] content = baos.toByteArray();
            response.setContentLength(content.length);
            response.getOutputStream().write(content);

        } // _rs != null

	} // sendClientResults

    /**
     * Changes the static flag for all instances; doPost reads it on each request.
     */
    public static void setAllowDebug(boolean newAllowDebug) {

        fAllowDebug = newAllowDebug;
    
    } // setAllowDebug
    
	/**
	 * Creates the shared connection set from configFile under connsSync.
	 */
	static void startConns() {

		synchronized(connsSync) {

			// Does nothing if a set already exists. A missing config file, or a ZimCGIGenException
			// from the constructor, is only logged and leaves conns null, so doPost keeps
			// answering 503.
			if (conns == null) {

				try {

					if (configFile == null) {

						CGILog.logEvent("Cannot start connections without a configuration file"
                                        , 0
                                        , CGILog.CGI_ERRORMSG
                                        , ZIIDef.ZIINAME);
					} else {

						CGILog.logEvent("Starting connections"
                                        , 0
                                        , CGILog.CGI_INFORMATIONMSG
                                        , ZIIDef.ZIINAME);
						conns = new CGIConnectionSet(configFile);
						CGILog.logEvent("Connections started"
                                        , 0
                                        , CGILog.CGI_INFORMATIONMSG
                                        , ZIIDef.ZIINAME);

					} // if

				} catch (ZimCGIGenException e) {

					CGILog.logEvent("Connections failed to start"
                                    , 0
                                    , CGILog.CGI_ERRORMSG
                                    , ZIIDef.ZIINAME);

				} // try

			} // if

		} // synchronized

	} // startConns

	/**
	 * Shuts down and clears the shared connection set under connsSync; it does nothing when no set
	 * exists.
	 */
	static void stopConns() {

		synchronized(connsSync) {

			if (conns != null) {

				CGILog.logEvent("Shutting down connections"
                                , 0
                                , CGILog.CGI_INFORMATIONMSG
                                , ZIIDef.ZIINAME);
				// shutdown runs before the field is cleared. Requests that check conns afterwards
				// see null and get 503.
				conns.shutdown();
				conns = null;
				CGILog.logEvent("Connections shut down"
                                , 0
                                , CGILog.CGI_INFORMATIONMSG
                                , ZIIDef.ZIINAME);

			} // if

		} // synchronized

	} // stopConns

} // ZIIServlet
