/*
 * Wraps one JDBC connection opened through ZJ_Driver and tracks whether it is checked out and
 * which session it is bound to. A thread checks it out for a new session, for non-session work, or
 * for the session it is already bound to, and then calls checkIn. checkIn records the elapsed time
 * in the shared ZISConnectionStats and wakes one thread waiting in checkOutSession. A session
 * binding survives check-in, and for timeout seconds only that session can take the connection
 * back. After that, either new-checkout method can take it.
 */
package zim.CGIServer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import zim.jdbc.ZJ_Driver;

public class ZISConnection {
	private Connection zisconnection = null;
	private boolean CheckedOut;
	private int sessionid;
	private long checkintime;
	private long checkouttime;
	private boolean inSession;
	private int timeoutmills;
	private boolean connected;
	private boolean fDebug;
	private String logID;
	private int previoussid; // previous session id
	private ZISConnectionStats ziscs;

	/**
	 * timeout is in seconds and is stored as milliseconds. If the driver returns no connection,
	 * the constructor returns early, so connected stays false and the stats object and log id are
	 * never set.
	 */
	public ZISConnection(int timeout, String url, String userid, String password, String sotimeout, String logid)
	throws SQLException {
		Driver driver = new ZJ_Driver();
		timeoutmills = timeout * 1000;
		CGILog.logEvent("Attempting to access " + url + ".", 0, CGILog.CGI_INFORMATIONMSG, logid);
		long tBeforeConnect = System.currentTimeMillis();
		Properties p = new Properties();
		p.put("user", userid);
		p.put("password", password);
		// The driver receives the user, the password and the socket timeout as connection
		// properties.
		p.put("SOTimeout", sotimeout);
		zisconnection = driver.connect(url, p);
		
		if (zisconnection == null) {
			CGILog.logEvent("Connect to " + url + " failed.", 0, CGILog.CGI_ERRORMSG, logid);
			return;
		}
		long tAfterConnect = System.currentTimeMillis();
		displayWarning(zisconnection.getWarnings());
		// Warnings are cleared once shown so later calls do not report them again.
		zisconnection.clearWarnings();
		DatabaseMetaData dma = zisconnection.getMetaData();

		CGILog.logEvent("Connected to " + dma.getURL() + ".", 0, CGILog.CGI_INFORMATIONMSG, logid);
		CGILog.logEvent("Connect time(ms): " + (tAfterConnect - tBeforeConnect), 0, CGILog.CGI_INFORMATIONMSG, logid);
		connected = true;
		sessionid = 0;
		previoussid = 0;
		fDebug = false;
		CheckedOut = false;
		inSession = false;
		checkintime = 0;
		logID = new String(logid);
		ziscs = new ZISConnectionStats(logid, this);
	}

	/**
	 * The time since checkout is credited to session or non-session totals depending on the
	 * current binding. The debug flag lasts for one checkout only, and notify wakes one thread
	 * blocked in checkOutSession.
	 */
	public synchronized void checkIn() {
		checkintime = System.currentTimeMillis();

		if (inSession())
			ziscs.addSessionTime((int) (checkintime - checkouttime));
		else
			ziscs.addNonSessionTime((int) (checkintime - checkouttime));

		CheckedOut = false;
		if (debugOn()) 
			System.out.println("ZIS Connection " + getLogID() + " checked in at " + checkintime + " (" + CheckedOut + ").");
		fDebug = false;
		notify();
	}

	/**
	 * Fails if the connection is checked out, or if it is bound to a session that checked in less
	 * than timeoutmills ago. With a 60-second timeout, a session checked in 30 s ago blocks the
	 * checkout, while one checked in 90 s ago is reset and rebound to sid.
	 */
	public synchronized boolean checkOutNewSession(int sid, boolean fdebug) {
		if (!CheckedOut) {
			if (inSession) {
				if ((System.currentTimeMillis() - checkintime) < timeoutmills)
					return false;
				else
					doCGIReset();
			}

			if (fdebug) {
				System.out.println("ZIS Connection " + getLogID() + " checked out new session " + sid + "(old session " + sessionID() + ").");
				setDebugOn();
			}
			previoussid = sessionid;
			inSession(sid);
			CheckedOut = true;
			checkouttime = System.currentTimeMillis();
			return true;
		}
		else
			return false;
	}

	/**
	 * Follows the same availability rules as checkOutNewSession but leaves the connection unbound,
	 * with session id 0.
	 */
	public synchronized boolean checkOutNonSession(boolean fdebug) {
		if (!CheckedOut) {
			if (inSession) {
				if ((System.currentTimeMillis() - checkintime) < timeoutmills)
					return false;
				else
					doCGIReset();
			}
			if (fdebug) {
				System.out.println("ZIS Connection " + getLogID() + " checked out non-session (old session " + sessionID() + ").");
				setDebugOn();
			}
			previoussid = sessionid;
			sessionid = 0;
			inSession = false;
			CheckedOut = true;
			checkouttime = System.currentTimeMillis();
			return true;
		}
		else
			return false;
	}

	/**
	 * Succeeds only for the session the connection is already bound to, waiting while another
	 * checkout holds it. The session id is checked again after waking because the binding may have
	 * changed in the meantime. An interrupt restores the thread's interrupt flag and returns
	 * false.
	 */
	public synchronized boolean checkOutSession(int sid, boolean fdebug) {
		if (sessionID() == sid) {
			while (isBusy()) {
				try {
					wait();
				}
				catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			if (sessionID() != sid)
				return false;
			CheckedOut = true;
			if (fdebug) {
				System.out.println("ZIS Connection " + getLogID() + " checked out session " + sid + ".");
				setDebugOn();
			}
			checkouttime = System.currentTimeMillis();
			return true;
		}
		else
			return false;
	}

	private boolean debugOn() {
		return fDebug;
	}

	public void disconnect() {
		if (zisconnection == null)
			return;

		try {
			zisconnection.close();
			zisconnection = null;
			connected = false;
			if (debugOn())
				System.out.println("You have disconnected!");
		}
		catch (SQLException e) {
			SQLException ex = e;
			System.out.println("\n*** SQLException caught ***\n");
			while (ex != null) {
				System.out.println("SQLState: " +
						ex.getSQLState());
				System.out.println("Message:  " +
						ex.getMessage());
				System.out.println("Vendor:   " +
						ex.getErrorCode());
				ex = ex.getNextException();
				System.out.println("");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints each warning in the chain and returns whether there was at least one.
	 */
	public boolean displayWarning(SQLWarning sqlWarning)
	throws SQLException {
		boolean warning = false;

		if (sqlWarning != null) {
			System.out.println("\n *** Warning ***\n");
			warning = true;

			while (sqlWarning != null) {
				System.out.println("SQLState: " +
						sqlWarning.getSQLState());
				System.out.println("Message:  " +
						sqlWarning.getMessage());
				System.out.println("Vendor:   " +
						sqlWarning.getErrorCode());
				System.out.println("");
				sqlWarning = sqlWarning.getNextWarning();
			}
		}
		return warning;
	}

	public void doCGIReset() {
		Connection conn;

		conn = getZISConnection();
		if (conn == null)
			return;

		if (debugOn())
			System.out.println("Calling CGIReset on session " + sessionID());
	}

	/**
	 * Unbinding lets the next new-session or non-session checkout take the connection without
	 * waiting for the timeout.
	 */
	public synchronized void endSession() {
		inSession = false;
		sessionid = 0;
	}

	public ZISConnectionStats getConnStats() {
		return ziscs;
	}

	/**
	 * Falls back to a fixed label when the constructor returned before setting the log id.
	 */
	public String getLogID() {
		if (logID == null)
			return new String("ZIS Connection");
		else
			return new String(logID);
	}

	public Connection getZISConnection() {
		return zisconnection;
	}

	protected boolean inSession() {
		return inSession;
	}

	public synchronized void inSession(int sid) {
		inSession = true;
		sessionid = sid;
	}

	protected boolean isBusy() {
		return CheckedOut;
	}

	public boolean isConnected() {
		return connected;
	}

	public void resetStats() {
		ziscs.resetAll();
	}

	public int sessionID() {
		return sessionid;
	}

	public void setDebugOn() {
		fDebug = true;
	}

	/**
	 * Marks the connection as failed: it closes it while ignoring close errors apart from a log
	 * entry, drops the reference, and shows "not connected" in the stats.
	 */
	public void toasted() {
		CGILog.logEvent("Connection has failed.", sessionID(), CGILog.CGI_ERRORMSG, logID);
		if (zisconnection != null) {
			try {
				zisconnection.close();
			}
			catch (SQLException ex) {
				CGILog.logEvent("Failed to disconnect connection.", sessionID(), CGILog.CGI_WARNINGMSG, logID);
			}
			zisconnection = null;
		}
		connected = false;
		ziscs.setActivity("not connected");

	}
}
