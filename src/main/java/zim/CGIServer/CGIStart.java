/*
 * Parses command-line flags, opens a listening socket and handles each accepted connection by the
 * opcode in its first packet. A statistics request is handed to a StatsAgent thread and an
 * ordinary request to an Agent thread, and both share one CGIConnectionSet built from the -f file.
 * A shutdown opcode ends the accept loop. An unknown opcode gets an error reply and its socket is
 * closed. Session ids for the whole server come from one static counter.
 */
package zim.CGIServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class CGIStart {
	static int lastSessionID = 100000;
	static int portnum = CGIDef.DEFAULTLISTENINGPORT;
	static String filename = null;

	/**
	 * -f and -p each take the next argument as their value, and a flag given last with no value is
	 * ignored. Flags match in any case and unknown arguments are skipped. A non-numeric -p value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private static void handleProgramArgs(String[] args) {
		if (args.length == 0)
			return;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-f")) {
				// file
				i++;
				if (i < args.length)
					filename = args[i];
			}
			else if (args[i].equalsIgnoreCase("-p")) {
				// port number
				i++;
				if (i < args.length)
					portnum = Integer.parseInt(args[i]);
			}
			else if (args[i].equalsIgnoreCase("-v")) {
				// beVerbose
				if (i < args.length)
					CGIDef.beVerbose();
			}
		}
	}

	public static void main(String[] args) {
		ServerSocket sSock;
		CGIConnectionSet conns = null;
		Socket clientSock = null;

		try {
			// Arguments are parsed first so that filename, portnum and verbosity are set before
			// the connection set and the socket use them.
			handleProgramArgs(args);
			CGILog.init();
			conns = new CGIConnectionSet(filename);
			CGILog.logEvent("CGI Server starting with args: " + filename + " " + portnum, 0, CGILog.CGI_INFORMATIONMSG, CGIDef.ZCGISERVER);
			if (CGIDef.isVerbose())
				System.err.println("ZimWeb: Opening server socket with port number " + portnum);
			sSock = new ServerSocket(portnum);
			ClientOutputStream cos;

			boolean done = false;
			int opcode;

			while (!done) {
				try {
					// Resetting to null keeps the IOException handler from closing the previous
					// client's socket when accept itself fails.
					clientSock = null;
					clientSock = sSock.accept();
					cos = new ClientOutputStream(clientSock);
					cos.receive();
					// The opcode is the first 16-bit field of the received packet body.
					opcode = cos.getOpCode();

					switch (opcode) {
					case CGIDef.CGI_STATSREQUEST:
						StatsAgent sagt = new StatsAgent(conns, clientSock);
						sagt.start();
						break;
					case CGIDef.CGI_REQUEST:
						Agent agent = new Agent(conns, clientSock, cos);
						agent.start();
						break;
					case CGIDef.CGI_SHUTDOWN:
						conns.shutdown();
						done = true;
						break;
					default:
						ClientInputStream cis = new ClientInputStream(clientSock);
						// The exception's constructor writes and sends the error reply itself, so
						// the handler below only closes the socket.
						throw new ZimCGIReplyException("Unknown opcode: " + opcode + ".", cis, CGIDef.CGI_UNKNOWNOPCODE);
					}
				}
				catch (IOException e) {
					System.err.println("ZimWeb (Main): " + e);
					if (clientSock != null)
						clientSock.close();
				}
				catch (ZimCGIReplyException e) {
					clientSock.close();
				}

			} // end while loop.
		}
		catch (IOException e) {
			CGILog.logEvent("IOExeception " + e.getMessage(), 0, CGILog.CGI_ERRORMSG, CGIDef.ZCGISERVER);
		}
		catch (ZimCGIGenException e) {
			CGILog.logEvent("General ZIMCGI Exception " + e.getMessage(), 0, CGILog.CGI_ERRORMSG, CGIDef.ZCGISERVER);
		}
		catch (NoClassDefFoundError e) {
			CGILog.logEvent("Failed to find class " + e.getMessage(), 0, CGILog.CGI_ERRORMSG, CGIDef.ZCGISERVER);
		}
		finally {
			// On the shutdown path conns.shutdown() has already run inside the loop and runs here
			// a second time.
			if (conns != null)
				conns.shutdown();
			CGILog.logEvent("CGI Server terminating.", 0, CGILog.CGI_INFORMATIONMSG, CGIDef.ZCGISERVER);
		}
	}

	/**
	 * Counts upward and wraps within 100000..999999, so every id has six digits. The first call
	 * returns 100001, and after 999999 the next id is 100000.
	 */
	protected static int nextSessionID() {
		lastSessionID = lastSessionID + 1;
		if (lastSessionID > 999999)
			lastSessionID = 100000;
		return lastSessionID;
	}
}
