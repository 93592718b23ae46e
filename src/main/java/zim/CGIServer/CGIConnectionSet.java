/*
 * Reads a connection config file into a list of connected CGIConnection objects and keeps set-wide
 * request statistics. The constructor parses the file line by line. A bracketed line starts a new
 * connection, and other non-comment lines are passed to the current one. Each finished connection
 * goes through addConnection, which rejects invalid or duplicate names and connects before adding.
 * Lookups, the getFirst/getNextConnection cursor, statistics reset, shutdown and config writing
 * all walk the same vector, and saveConfig backs up the old file before rewriting it from that
 * vector.
 */
package zim.CGIServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class CGIConnectionSet {
	/**
	 * Replaced in the constructor when a non-null name is given; saveConfig later writes back to
	 * whatever name is held here.
	 */
	private String configFile = new String("zimcgis.cfg");
	private Vector connlist; // CGIConnection vector.
	/**
	 * Position for getFirstConnection/getNextConnection; there is one cursor per set, so
	 * interleaved walks move the same position.
	 */
	private int connindex;

	private short connnotfound = 0; // Tracks # of requests for nonexistant
									// conns send from Servlet
	private Date startstats;
	private boolean modified = false; // True if configFile has been modified
										// since it was last saved

// EX: ZimCGIGenException
	public CGIConnectionSet(String cfgfile) throws ZimCGIGenException {
		String cfgline;
		CGIConnection cgiconn = null;
		String connname = null;
		boolean ignoreline = false; // When true, lines in the config file are
									// discarded until the '>>' directive is
									// encountered (ensuring it is turned off)

		connlist = new Vector();
		RandomAccessFile cfg = null;

		try {
			if (cfgfile != null)
				configFile = cfgfile;

			// Opened read-only; the finally block closes it whether parsing succeeds or throws.
			cfg = new RandomAccessFile(configFile, "r");

			CGILog.logEvent("Accessing config file " + configFile + ".",
					0, CGILog.CGI_INFORMATIONMSG,
					CGIDef.ZCGISERVER);
			// readLine leaves the file pointer after each line's terminator, so the loop ends once
			// the last line has been consumed.
			while (cfg.getFilePointer() < cfg.length()) {
				cfgline = cfg.readLine().trim();
				if (cfgline.length() > 0) {
					// A header needs '[' first and ']' last after trimming, and counts only
					// outside a "<<" ... ">>" block; e.g. "[ sales ]" yields the name "sales".
					if ((!ignoreline) && (cfgline.charAt(0) == '[')
							&& (cfgline.charAt(cfgline.length() - 1) == ']')) {
						// this is a connection name
						addConnection(cgiconn); // Flush last added connection

						connname = new String(cfgline.substring(1,
								cfgline.length() - 1).trim());
						// An empty name such as "[]" leaves cgiconn null, so the setting lines
						// under it are dropped until the next valid header.
						if (connname.length() > 0)
							cgiconn = new CGIConnection(connname);
						else
							cgiconn = null;
						continue;
					} else if (cfgline.equals("<<")) {
						// Begin Ignoring Lines
						ignoreline = true;
						continue;
					} else if (cfgline.equals(">>")) {
						// End Ignoring Lines
						ignoreline = false;
						continue;
					}
					// lines starting with '%' are comments
					if ((!ignoreline) && (cfgline.charAt(0) != '%')
							&& (cgiconn != null)) // valid connection
						cgiconn.processCfgLine(new String(cfgline));
				} // if goodline
			} // while
			// The last section has no following header to flush it, so it is added here.
			addConnection(cgiconn);

			// Runs only after every connection is loaded, so the set's start time and each
			// connection's counters begin together.
			resetStats();
		} catch (java.net.UnknownHostException e) {
			String failmsg = new String("Connection " + cgiconn.toString()
					+ " failed: " + e.getMessage());
			CGILog.logEvent(failmsg, CGILog.CGI_ERRORMSG, CGILog.CGI_ERRORMSG,
					CGIDef.ZCGISERVER);
			// Disconnects the connections already added before the failure is reported.
			shutdown();
			throw new ZimCGIGenException(failmsg);
		} catch (IOException e) {
			String failmsg = new String("Failed to open " + configFile + ": "
					+ e.getMessage());
			CGILog.logEvent(failmsg, CGILog.CGI_ERRORMSG, CGILog.CGI_ERRORMSG,
					CGIDef.ZCGISERVER);
			throw new ZimCGIGenException(failmsg);
		} catch (SQLException e) {
			String failmsg = new String("Connection " + cgiconn.toString()
					+ " failed: " + e.getMessage());
			CGILog.logEvent(failmsg, CGILog.CGI_ERRORMSG, CGILog.CGI_ERRORMSG,
					CGIDef.ZCGISERVER);
			shutdown();
			throw new ZimCGIGenException(failmsg);
		} finally {
			try {
				if (cfg != null)
					cfg.close();
			} catch (IOException e) {
			}
		}
	}

// EX: SQLException, UnknownHostException
	private boolean addConnection(CGIConnection cgiconn) throws SQLException,
			UnknownHostException {
		// Null is ignored without logging; true is returned only after connect succeeded and the
		// connection was appended.
		if (cgiconn == null)
			return false;
		if (!cgiconn.valid()) {
			CGILog.logEvent("Connection " + cgiconn.toString()
					+ " invalid. Connection ignored.", CGILog.CGI_ERRORMSG,
					CGILog.CGI_ERRORMSG, CGIDef.ZCGISERVER);
			return false;
		}
		// The duplicate test is by case-insensitive name through getConnection(String), so
		// "[Sales]" after "[sales]" is logged and skipped.
		if (onList(cgiconn)) {
			CGILog.logEvent("Connection " + cgiconn.toString()
					+ " already on list. Connection ignored.",
					CGILog.CGI_ERRORMSG, CGILog.CGI_ERRORMSG, CGIDef.ZCGISERVER);
			return false;
		}

		// Connects before adding: if this throws, the connection stays off the list and the
		// exception reaches the constructor's handlers.
		cgiconn.connect(); // EX: SQLException, UnknownHostException
		connlist.addElement(cgiconn);

		return true;
	}

	protected void addNoConn() {
		connnotfound++;
	}

	/**
	 * Any out-of-range index returns null instead of throwing.
	 */
	public CGIConnection getConnection(int i) {
		if ((connlist != null) && (i >= 0) && (i < connlist.size()))
			return (CGIConnection) (connlist.elementAt(i));
		return null;
	}

	/**
	 * Linear search comparing toString() without regard to case; the first match wins, and null
	 * means no match.
	 */
	public CGIConnection getConnection(String s) {
		CGIConnection cgic;
		int i;
		for (i = 0; i < connlist.size(); i++) {
			cgic = (CGIConnection) (connlist.elementAt(i));
			if (s.equalsIgnoreCase(cgic.toString()))
				return cgic;
		}
		return null;
	}

	protected short getConnNotFound() {
		return connnotfound;
	}

	/**
	 * Resets the shared cursor; callers then call getNextConnection until it returns null.
	 */
	protected CGIConnection getFirstConnection() {
		connindex = 0;
		return getNextConnection();
	}

	protected CGIConnection getNextConnection() {
		if (connindex < connlist.size()) {
			CGIConnection c = (CGIConnection) (connlist.elementAt(connindex));
			connindex++;
			return c;
		} else
			return null;
	}

	public String getStatsStart() {
		return startstats.toString();
	}

	public boolean isModified() {
		return (modified);
	}

	private boolean onList(CGIConnection c) {
		if ((getConnection(c.toString())) != null)
			return (true);
		else
			return (false);
	}

	/**
	 * Clears the set-wide not-found counter and start time, then each connection's own counters.
	 */
	public void resetStats() {
		CGIConnection cgic;
		int i;

		// Top level stats
		connnotfound = 0;
		startstats = new Date();

		// Reset all lower level stats
		for (i = 0; i < connlist.size(); i++) {
			cgic = (CGIConnection) (connlist.elementAt(i));
			cgic.resetStats();
		}
	}

	/**
	 * Copies the existing file character by character to configFile + ".backup", overwriting any
	 * earlier backup, then rewrites the config from the in-memory connections.
	 */
	public void saveConfig() throws java.io.IOException {
		int c;

		File cfgFile = new File(configFile);
		File backupFile = new File(configFile + ".backup");
		if (cfgFile.exists()) {
			FileReader cfg = new FileReader(cfgFile);
			FileWriter backupCfg = new FileWriter(backupFile);
			while ((c = cfg.read()) != -1)
				backupCfg.write(c);
			cfg.close();
			backupCfg.close();
		}
		PrintWriter cfg = new PrintWriter(new FileWriter(cfgFile));
		writeConfig(cfg);
		cfg.close();
		// Reached only when the writing did not throw, so a failed save leaves isModified
		// unchanged.
		setModified(false);
	}

	public void setModified(boolean newModified) {
		this.modified = newModified;
	}

	/**
	 * Disconnects each connection but leaves it in the list.
	 */
	public void shutdown() {
		CGIConnection cgic;
		int i;

		for (i = 0; i < connlist.size(); i++) {
			cgic = (CGIConnection) (connlist.elementAt(i));
			cgic.disconnect();
		}
	}

	public int size() {
		if (connlist == null)
			return 0;
		return (connlist.size());
	}

	/**
	 * Each connection writes its own section in list order, which is the order the sections were
	 * loaded.
	 */
	public void writeConfig(PrintWriter out) throws java.io.IOException {
		int i;
		CGIConnection cgic;

		for (i = 0; i < connlist.size(); i++) {
			cgic = (CGIConnection) connlist.elementAt(i);
			cgic.writeConfig(out);
		}
	}
}
