/*
 * Appends timestamped, word-wrapped event records to a log file whose name is held in one static
 * field shared by all callers. When that name contains "{DATE}", the token is replaced by the
 * current yyyy-MM-dd date each time a file name is needed, so records go to a new file each day.
 * init sets the name and checks that the file can be opened, and logEvent writes each record.
 * writeLog copies one day's file to a writer, and the constructors only set the same static name.
 */
package zim.CGIServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class CGILog {
		public static final int CGI_ERRORMSG = 0; //Error
		public static final int CGI_WARNINGMSG = 1; //Warning
		public static final int CGI_INFORMATIONMSG = 2; //Info
		
		/**
		 * Static, so every constructor and init call replaces the name for all users of the class.
		 */
		static String logFileName;
		
		static final String DEFAULTLOGFILE = "zimcgisrv.log";
		static final String DATETOKEN = "{DATE}";
		
		public CGILog() {
			setLogFileName(DEFAULTLOGFILE);
		}
		
		public CGILog(String filename) {
			setLogFileName(filename);
		}
		
		/**
		 * Unknown levels are reported as "Error".
		 */
		private static String getEventLevel(int el) {
			if (el == CGILog.CGI_ERRORMSG)
				return ("Error");
			if (el == CGILog.CGI_WARNINGMSG)
				return ("Warning");
			if (el == CGILog.CGI_INFORMATIONMSG)
				return ("Info");
			else
				return ("Error"); //default if unknown level
		}
		
		private static String getLogFileName()
		{
			SimpleDateFormat SDF = new SimpleDateFormat ("yyyy-MM-dd");
			String dateString = SDF.format(new Date());
			return getLogFileName(dateString);
		}
		
		/**
		 * Only the first "{DATE}" is replaced; e.g. "cgi-{DATE}.log" becomes "cgi-" + dateString +
		 * ".log", and a name without the token is returned unchanged.
		 */
		private static String getLogFileName(String dateString) {
			String lfn = logFileName;
			int i = lfn.indexOf(DATETOKEN);
			if (i != -1) {
				lfn = lfn.substring(0,i) + dateString + lfn.substring(i+DATETOKEN.length(),lfn.length());
			}
			return lfn;
		}
		
		public static void init () {
			init(DEFAULTLOGFILE);
		}
		
		public static void init (String filename) {
			//Just make sure we can create the logs
			String lfn=null;
			try{
				setLogFileName(filename);
				lfn = getLogFileName();
				// Append mode creates a missing file without truncating an existing one; the
				// stream is closed at once because this only checks access.
				FileOutputStream f = new FileOutputStream(lfn,true);
				f.close();
			}catch (IOException e){
				System.out.println("Failed to open " + lfn + ".");
			}
		}
		
		public static boolean isDatedLogs (){
			if (logFileName.indexOf(DATETOKEN) != -1) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Synchronized so that records written by different threads in this process do not
		 * interleave.
		 */
		public static synchronized void logEvent(String event, int sid, int eventlvl, String who){
			Date today = new Date();
			int i;
			String ssid;
			boolean written = false;
			
			// A session id of zero or less, such as the 0 used for server-level events, is
			// labelled "non-session".
			if (sid <= 0)
				ssid = "non-session";
			else
				ssid = String.valueOf(sid);
			String entrymsg = new String(who + " " + ssid + " " + today.toString() + " " + getEventLevel(eventlvl));
			
			try{
				String lfn = getLogFileName();
				FileOutputStream logfile = new FileOutputStream(lfn, true);
				
				// write(int) keeps only the low 8 bits of each char.
				for (i = 0; i < entrymsg.length(); i++)
					logfile.write(entrymsg.charAt(i));
				// CR LF
				logfile.write('\r');
				logfile.write('\n');
				StringTokenizer st = new StringTokenizer(event);
				int thislinesize = 0;
				while (st.hasMoreTokens()) {
					String tok = st.nextToken();
					// A token starts a new line when it would push the line past 79 columns, with
					// the leading tab counted as 8; e.g. at 75 a 5-character token wraps. A single
					// token longer than that still goes on one line.
					if (thislinesize + tok.length() > 79) {
						//CR LF
						logfile.write('\r');
						logfile.write('\n');
						thislinesize = 0;
					}
					if (thislinesize == 0) {
						//add 'TAB' to beginning of line
						logfile.write('\t');
						thislinesize = thislinesize + 8;
					}
					for (i = 0; i < tok.length(); i++) {
						logfile.write(tok.charAt(i));
						thislinesize++;
					}
					//ADD SPACE AFTER TOKEN
					logfile.write(' ');
					thislinesize++;
				}
				// CR LF
				logfile.write('\r');
				logfile.write('\n');
				written = true;
				logfile.close();
			}catch (IOException e) {
				// When the header line was already written, the catch block prints only the event
				// text to standard output.
				if (!written)
					System.out.println(entrymsg);
				System.out.println(event);
			}
		}
		
		private static void setLogFileName(String newLogFileName) {
			logFileName = newLogFileName;
		}
		
		
		/**
		 * void writeLog(String dateString, Writer out) throws IOException
		 *		Copies the log file for the given date string to the out stream
		 */
		public static void writeLog (String dateString, Writer out) throws IOException
		{
			// The caller supplies the date string, so it must match the yyyy-MM-dd form to find a
			// dated file; if the file is missing, nothing is written.
			int c;
			try {
				File logFile = new File(getLogFileName(dateString));
				FileReader in = new FileReader(logFile);
				try {
					while ((c=in.read()) != -1)
						out.write(c);
				} finally {
					in.close();
				}
			}catch (FileNotFoundException e) {
				// no file to show
			}
		}
		

}
