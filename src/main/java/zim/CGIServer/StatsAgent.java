package zim.CGIServer;

import java.io.IOException;
import java.net.Socket;

/**
 * Daemon thread serving one statistics client on its own socket. It first sends the server name,
 * the connection count and every connection name. It then loops over request packets. A
 * connection-stats request is answered with stats for "all" connections or for one named
 * connection, ending with CGI_NOMORESTATS. A reset request resets the counters and sends no reply.
 * Any other opcode, or an I/O error, ends the thread and closes the socket. cis writes replies and
 * cos reads requests on the same socket.
 */
public class StatsAgent extends Thread {
	ClientInputStream cis;
	ClientOutputStream cos;
	CGIConnectionSet cgics;

	public StatsAgent() {
	}

	public StatsAgent(Runnable target) {
		super(target);
	}

	public StatsAgent(Runnable target, String name) {
		super(target, name);
	}

	public StatsAgent(String name) {
		super(name);
	}

	public StatsAgent(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public StatsAgent(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public StatsAgent(ThreadGroup group, String name) {
		super(group, name);
	}

	/**
	 * Marked daemon so an open stats client does not keep the JVM running.
	 */
	public StatsAgent(CGIConnectionSet cgicset, Socket s) throws IOException {
		cis = new ClientInputStream(s);
		cos = new ClientOutputStream(s);
		cgics = cgicset;
		setDaemon(true);
	}

	/**
	 * Appends one CGI_STATSSET record: the connection name, max connections, too-busy and
	 * no-permission counts, and then for each ZIS connection its name, session id, restarts,
	 * activity, and average non-session and session times in seconds.
	 */
	private void addConnStats(CGIConnection conn) throws IOException{
		ZISConnectionStats[] stats = conn.getZISStats();
		cis.putInt16(CGIDef.CGI_STATSSET);
		cis.putLengthChar(conn.toString());
		cis.putInt16((short) conn.getMaxConnections());
		cis.putInt16(conn.getTooBusy());
		cis.putInt16(conn.getNoPermission());

		for (int i = 0; i < stats.length; i++) {
			cis.putLengthChar(stats[i].connectionName());
			cis.putInt32(stats[i].getSID());
			cis.putInt16(stats[i].getRestarts());
			cis.putLengthChar(stats[i].getActivity());
			cis.putInt16(stats[i].getAveNonSessionTime());
			cis.putInt16(stats[i].getAveSessionTime());
		}
	}
	
	@Override
	public void run() {
		short opcode;
		CGIConnection conn;
		String connrequest;

		try {
			cis.clear();
			cis.putLengthChar(CGIDef.ZCGISERVER);
			cis.putInt16((short) cgics.size());
			conn = cgics.getFirstConnection();
			while (conn != null) {
				cis.putLengthChar(conn.toString());
				conn = cgics.getNextConnection();
			}
			cis.send();

			while (true) {
				cos.clear();
				cos.receive();
				opcode = cos.getInt16();
				if (opcode == CGIDef.CGI_CONNSTATSREQUEST) {
					connrequest = cos.getLenString();
					cis.clear();
					cis.putLengthChar(cgics.getStatsStart());
					cis.putInt16(cgics.getConnNotFound());
					// Matches "all" exactly, so the check is case-sensitive; any other text is
					// looked up as a connection name.
					if (connrequest.equals("all")) {
						conn = cgics.getFirstConnection();
						while (conn != null) {
							addConnStats(conn);
							conn = cgics.getNextConnection();
						}
					}
					else {
						conn = cgics.getConnection(connrequest);
						addConnStats(conn);
					}
					cis.putInt16(CGIDef.CGI_NOMORESTATS);
					cis.send();
				}
				else if (opcode == CGIDef.CGI_RESETSTATS) {
					cgics.resetStats();
				}
				else
					break;
			}
		}
		catch (IOException e) {}
		finally {
			try {
				cis.close();
			}
			catch (IOException e) {}
		}
	}
}
