/*
 * Accumulates, for one ZIS connection, counts and total milliseconds of session and non-session
 * checkouts, a restart count and an activity string, which StatsAgent reports. Averages are
 * returned in whole seconds. The activity text falls back to "inactive" or "not connected" after
 * each check-in and on reset.
 */
package zim.CGIServer;

public class ZISConnectionStats {
	private String connid;
	private ZISConnection myzis;
	private String currentcmd;
	private int sessioncnt;
	private int sessiontime;
	private int nonsessioncnt;
	private int nonsessiontime;
	private int currentSID;
	private int restartcnt;

	public ZISConnectionStats() {

	}

	public ZISConnectionStats(String connectionID, ZISConnection parent) {
		connid = new String(connectionID);
		myzis = parent;
		resetAll();
	}

	protected void addNonSessionTime(int t) {
		nonsessiontime += t;
		nonsessioncnt++;
		setAsInactive();
	}

	protected void addRestart() {
		restartcnt++;
	}

	protected void addSessionTime(int t) {
		sessiontime += t;
		sessioncnt++;
		setAsInactive();
	}

	public String connectionName() {
		return new String(myzis.getLogID());
	}

	protected String getActivity() {
		return new String(currentcmd);
	}

	protected short getAveNonSessionTime() {
		if (nonsessioncnt == 0)
			return 0;

		// Integer division truncates at each step: 3 checkouts totalling 4500 ms give 1500 and
		// then 1 second. The result is then narrowed to short.
		return (short) (nonsessiontime / nonsessioncnt / 1000);
	}

	protected short getAveSessionTime() {
		if (sessioncnt == 0)
			return 0;

		return (short) (sessiontime / sessioncnt / 1000);
	}

	protected short getRestarts() {
		return (short) restartcnt;
	}

	protected int getSID() {
		// Reports 0 whenever the parent connection is not bound to a session.
		if (myzis.inSession())
			return myzis.sessionID();
		return 0;
	}

	protected boolean isConnected() {
		return myzis.isConnected();
	}

	public void resetAll() {
		setAsInactive();
		sessioncnt = 0;
		sessiontime = 0;
		nonsessioncnt = 0;
		nonsessiontime = 0;
		currentSID = 0;
		restartcnt = 0;
	}

	public void setActivity(String s) {
		currentcmd = new String(s);
	}

	/**
	 * The idle text depends on whether the parent connection is still connected.
	 */
	protected void setAsInactive() {
		if (isConnected())
			currentcmd = new String("inactive");
		else
			currentcmd = new String("not connected");
	}

	protected void setSID(int sid) {
		currentSID = sid;
	}
}
