package zim.CGIServer;

public class CGIDef {
	
/* Requests */
	public final static short CGI_DISC = 1000;			// Client -> CGIServer, CGI -> CGIServer, disconnect session.
	public final static short CGI_SHUTDOWN = 1001;		// Client -> CGIServer, CGI -> CGIServer, shut down server.
	public final static short CGI_REQUEST = 1002;		// Client -> CGIServer, CGI -> CGIServer, do something to/for session.
	public final static short CGI_STATSREQUEST = 1003;  // Servlet -> CGIServer, return global statistics info.
	public final static short CGI_CONNSTATSREQUEST = 1004;  // Servlet -> CGIServer, return connection statistics info.	 
	public final static short CGI_SENDMOREBUFFERS = 1005;	// Client -> CGIServer, request more buffers.	
    public final static short CGI_RESETSTATS = 1006;        // Servlet -> CGIServer, clear Global and Connection Statistics

// Java to CGI interface error/returncodes 
	public final static short CGI_OK = 0;
	public final static short CGI_ERROR = 1;
	
// CGI error messages	
	public final static short CGI_UNKNOWNOPCODE = -8001;		// unknown message opcode
	public final static short CGI_NOCONNECTIONS = -8002;		// no connections in Connection Tab of config file
	public final static short CGI_SESSIONTIMEOUT = -8003;		// no incoming activity in specified # of minutes
	public final static short CGI_EXECUTIONFAILURE = -8004;		// error executing command in Zim
	public final static short CGI_NOPERMISSION = -8005;			// working without USER Role in Zim
	public final static short CGI_NOCONNECTSPECIFIED = -8006;	// Client did not send database connection name to Zim.
    public final static short CGI_CONNECTIONNOTFOUND = -8007;   // Database connection number is out of range
	public final static short CGI_COMMANDLINEERROR = -8008;		// Error parsing the command line parameters
    public final static short CGI_STATSSET=-8009;            // Send CGI-specific statistics. 
    public final static short CGI_STATSSETELEMENT=-8010;     // An element of stats set. 
    public final static short CGI_NOMORESTATS=-8011;         // End of statistics reached.
    public final static short CGI_READERROR=-8012;           // Log file read error.
    public final static short CGI_WRITEERROR=-8013;          // Log file write error.
	public final static short CGI_GETMESSAGEERROR = -8014;	// too many bytes specified or other error reading socket - check server log
	public final static short CGI_MEMALLOCERROR = -8015;		// unable to allocate memory
	public final static short CGI_NOSTARTERROR = -8016;		// Could not start instance of Zim
	public final static short CGI_COMMERROR = -8017;			// Program unable to communicate with process running Zim via pipe
	
	protected final static int MAXBUFFER = 64*1024;			// Default read block when fetching file results
	protected final static String DEFAULTGETFILE = ")result.html";

	protected final static short CGI_POSTMETHOD = 1;
	protected final static short CGI_GETMETHOD = 2;
	protected final static int INVALIDPARAMINDEX = -1;
	
	private static boolean debug = false;
	protected final static int DEFAULTLISTENINGPORT =  5002;
	protected final static int DEFAULTTIMEOUT = 900; // 900s = 15min
	protected final static int DEFAULTMAXZISCONNS = 5;
	protected final static int DEFAULTSOTIMEOUT = 60;
	protected final static String ZCGISERVER = "ZimWeb"; 
	protected static boolean verbose = false;

// Methods
	public static void beUnverbose() {
		CGIDef.verbose = false;
	}
	
	public static void beVerbose() {
		CGIDef.verbose = true;
	}

	public static boolean isVerbose() {
		return CGIDef.verbose;
	}
}
