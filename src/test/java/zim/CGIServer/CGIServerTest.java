/*
 * Tests the CGI server over its socket protocol. One server is started in a thread from a config
 * with four sections, each test sends requests as a client does, and CGIEnd stops the server when
 * all tests are done. request writes a request code, a method, the form text and an optional file
 * name. It then reads length-prefixed packets, asking for more after each data packet, until a
 * packet with another code ends the reply. Shell scripts in the db folder play the programs, so a
 * test picks a program by what it prints, how long it takes or how it exits.
 */
package zim.CGIServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Starts the real CGI server on a free port and talks to it as a client does */
public class CGIServerTest {
	/**
	 * Shared by all tests: it holds the db folder with the scripts and one config file per started
	 * server.
	 */
	@TempDir
	static Path dir;
	static int port;
	static Thread server;

	/* What the server answered: the code, the message or the program's lines, and how many data packets came */
	static class Reply {
		short code;
		String message;
		List<String> lines = new ArrayList<String>();
		int packets;
	}

	/**
	 * Each program is a shell script in the db folder that the connections name as their database.
	 */
	static void program(String name, String script) throws IOException {
		File f = dir.resolve("db").resolve(name).toFile();
		Files.writeString(f.toPath(), "#!/bin/sh\n" + script + "\n");
		f.setExecutable(true);
	}

	static int freePort() throws IOException {
		// Port 0 gives a free port, which is released when the socket closes so the server can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The config file is named after the port, so two servers never share a file. The method polls
	 * for up to 10 s, 100 tries 100 ms apart, until a connection succeeds and a request code is
	 * sent. The reply is not read.
	 */
	static Thread start(String config, int p) throws Exception {
		Path cfg = dir.resolve("cfg" + p);
		Files.writeString(cfg, config);
		// CGIStart.main blocks while the server runs, so it gets its own thread, which is returned
		// for joining.
		Thread t = new Thread(() -> CGIStart.main(new String[] { "-f", cfg.toString(), "-p", String.valueOf(p) }));
		t.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", p)) {
				ClientInputStream out = new ClientInputStream(s);
				out.putInt16((short) 1003);
				out.send();
				return t;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("server did not start");
	}

	@BeforeAll
	static void startServer() throws Exception {
		Files.createDirectory(dir.resolve("db"));
		// hello prints each argument in brackets, and many prints 20000 lines. quit prints bye and
		// exits 1 only when an argument is end. result writes result.html, and slow answers after
		// one second.
		program("hello", "for a in \"$@\"; do echo \"[$a]\"; done");
		program("many", "seq 1 20000");
		program("quit", "echo bye; for a in \"$@\"; do [ \"$a\" = end ] && exit 1; done; exit 0");
		program("result", "echo \"<p>$1</p>\" > result.html");
		program("slow", "sleep 1; echo done");
		String db = "zim_server_port 1\nzim_server_database " + dir.resolve("db") + "\n";
		port = freePort();
		// The section between << and >> is not loaded, since connection=ignored is answered like
		// an unknown connection. demo allows three connections at once, which the tests below
		// fill.
		server = start("% test connections\n[demo]\n" + db + "max_server_connections 3\n"
				+ "<<\n[ignored]\n" + db + ">>\n"
				+ "[secure]\n" + db + "security hello;quit\n"
				+ "[capture]\n" + db + "captureno\n", port);
	}

	@AfterAll
	static void stopServer() throws Exception {
		// CGIEnd asks the server on this port to stop, and the join waits up to 10 s for its
		// thread.
		CGIEnd.main(new String[] { "-p", String.valueOf(port) });
		server.join(10000);
	}

	/**
	 * Each packet starts with its whole length as an int, with its own 4 bytes counted, then a
	 * short code. Code 0 packets carry a line count and, for each line, a length, a short that is
	 * skipped, and the bytes; the client then asks for more. Any other code, or the first packet
	 * when a file name was sent, ends the reply. Codes other than 0 and 9276 carry a message: a
	 * short length, then text from offset 4.
	 */
	static Reply request(int method, String form, String fileName) throws IOException {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(10000);
			ClientInputStream out = new ClientInputStream(s);
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.putInt16(CGIDef.CGI_REQUEST);
			out.putInt16((short) method);
			out.putLengthChar(form);
			if (fileName != null)
				out.putLengthChar(fileName);
			out.send();
			Reply r = new Reply();
			while (true) {
				byte[] packet = new byte[in.readInt() - 4];
				in.readFully(packet);
				ByteBuffer b = ByteBuffer.wrap(packet);
				r.code = b.getShort();
				if (r.code != 0 || fileName != null) {
					if (r.code != 9276 && r.code != 0)
						r.message = new String(packet, 4, b.getShort());
					return r;
				}
				r.packets++;
				for (int lines = b.getShort(); lines > 0; lines--) {
					byte[] line = new byte[b.getShort()];
					b.getShort();
					b.get(line);
					r.lines.add(new String(line).trim());
				}
				out.putInt16(CGIDef.CGI_SENDMOREBUFFERS);
				out.send();
			}
		}
	}

	static Reply post(String form) throws IOException {
		return request(CGIDef.CGI_POSTMETHOD, form, null);
	}

	/* Starts a session; the program "hello" prints the new session id as its first argument */
	static int startSession() throws IOException {
		// Strips the brackets hello adds, leaving only the number.
		return Integer.parseInt(post("connection=demo&program=hello&sessionid=").lines.get(0).replaceAll("[\\[\\]]", ""));
	}

	@Test
	void runsProgramForPostAndGet() throws Exception {
		// The form is decoded, with plus becoming a space and %XX escapes resolved. The quote and
		// backslash reach the program as they are.
		Reply r = post("connection=demo&program=hello&name=Hello+World%21&q=say+%22hi%22+%5C");
		assertEquals(9276, r.code);
		assertEquals(List.of("[Hello World!]", "[say \"hi\" \\]"), r.lines);
		// caf%C3%A9 gives a single é, so escapes are read as UTF-8.
		assertEquals(List.of("[caf\u00e9]"), post("connection=demo&program=hello&name=caf%C3%A9").lines);

		// With GET the form is a path and query. The template orders the arguments, and missing,
		// which is never sent, comes out empty.
		r = request(CGIDef.CGI_GETMETHOD, "/cgi-bin/zim?connection=demo&program=hello&template=hello(b,missing,a)&a=1&b=2", null);
		assertEquals(List.of("[2]", "[]", "[1]"), r.lines);

		r = post("connection=demo&program=many");
		assertEquals(20000, r.lines.size());
		assertEquals("20000", r.lines.get(19999));
		// 20000 lines need more than one packet, so the loop that sends CGI_SENDMOREBUFFERS gets
		// exercised.
		assertTrue(r.packets > 1, "output comes in several buffers");
	}

	@Test
	void sessionsStartContinueAndEnd() throws Exception {
		int sid = startSession();
		// Session ids come out above 100000.
		assertTrue(sid > 100000);

		Reply r = post("connection=demo&program=hello&sessionid=" + sid + "&x=again");
		// On later requests hello still gets the session id as its first argument.
		assertEquals(List.of("[" + sid + "]", "[again]"), r.lines);
		post("connection=demo&program=hello&sessionid=" + sid + "&endsession=1");
		r = post("connection=demo&program=hello&sessionid=" + sid);
		// -8003 is the answer for a session that has ended.
		assertEquals(-8003, r.code);

		// cancelsession runs CALL; the session ends only when the program's exit status says so
		sid = startSession();
		// stay makes quit exit 0, so the session stays. end makes it exit 1, which ends the
		// session.
		r = post("connection=demo&program=quit&sessionid=" + sid + "&how=stay&cancelsession=");
		assertEquals(List.of("bye"), r.lines);
		r = post("connection=demo&program=quit&sessionid=" + sid + "&how=end&cancelsession=");
		assertEquals(List.of("bye"), r.lines);
		assertEquals(-8003, post("connection=demo&program=hello&sessionid=" + sid).code);

		// a request that waits for its session while another request ends it
		int ending = startSession();
		// slow holds the session for a second with endsession set. The request sent 300 ms later
		// waits for that session and is then refused as ended.
		Thread first = new Thread(() -> {
			try {
				post("connection=demo&program=slow&sessionid=" + ending + "&endsession=1");
			} catch (IOException e) {
			}
		});
		first.start();
		Thread.sleep(300);
		assertEquals(-8003, post("connection=demo&program=hello&sessionid=" + ending).code);
		first.join();
	}

	@Test
	void captureNoCopiesResultFile() throws Exception {
		File target = dir.resolve("copy.html").toFile();
		// With a file name, the server copies the result.html the program writes to the given
		// path, and answers code 0 with no lines.
		Reply r = request(CGIDef.CGI_POSTMETHOD, "connection=capture&program=result&v=done", target.getPath());
		assertEquals(0, r.code);
		assertEquals("<p>done</p>", Files.readString(target.toPath()).trim());
	}

	@Test
	void errorsAnsweredWithCodes() throws Exception {
		// Codes seen below: -8007 unknown connection, with its name in the message; -8005 program
		// outside the security list; -8006 no connection; -8008 no program or a bad template;
		// -8004 a program that cannot run.
		Reply r = post("connection=nosuch&program=hello");
		assertEquals(-8007, r.code);
		assertTrue(r.message.contains("nosuch"));
		r = post("connection=secure&program=many");
		assertEquals(-8005, r.code);
		// HELLO passes the security list hello;quit, so the check ignores case.
		assertEquals(9276, post("connection=secure&program=HELLO").code);
		assertEquals(-8007, post("connection=ignored&program=hello").code);
		assertEquals(-8006, post("program=hello").code);
		assertEquals(-8008, post("connection=demo").code);
		// A GET without a template is refused, although a POST without one runs.
		assertEquals(-8008, request(CGIDef.CGI_GETMETHOD, "connection=demo&program=hello", null).code);
		assertEquals(-8008, post("connection=demo&program=hello()").code);
		// a malformed template gives its connection back, and ends the session it was checked out for
		for (int i = 0; i < 4; i++)
			assertEquals(-8008, post("connection=demo&program=hello&template=hello").code);
		// There were four failures against demo's limit of three connections, and hello still
		// runs.
		assertEquals(List.of("[ok]"), post("connection=demo&program=hello&v=ok").lines);
		int sid = startSession();
		assertEquals(-8008, post("connection=demo&program=hello&template=hello&sessionid=" + sid).code);
		assertEquals(-8003, post("connection=demo&program=hello&sessionid=" + sid).code);
		r = post("connection=demo&program=nosuch");
		assertEquals(-8004, r.code);
		assertTrue(r.message.startsWith("Execution Failure"));

		// clients that are gone before their output is sent leave their connections free
		List<Socket> gone = new ArrayList<Socket>();
		// Three slow requests take all of demo's connections. Linger 0 makes close reset each
		// socket, and once slow's second has passed a new request still gets a connection.
		for (int i = 0; i < 3; i++) {
			Socket s = new Socket("localhost", port);
			ClientInputStream out = new ClientInputStream(s);
			s.setSoLinger(true, 0);
			out.putInt16(CGIDef.CGI_REQUEST);
			out.putInt16(CGIDef.CGI_POSTMETHOD);
			out.putLengthChar("connection=demo&program=slow");
			out.send();
			gone.add(s);
		}
		Thread.sleep(300);
		for (Socket s : gone)
			s.close();
		Thread.sleep(1500);
		assertEquals(9276, post("connection=demo&program=hello").code);

		try (Socket s = new Socket("localhost", port)) {
			ClientInputStream out = new ClientInputStream(s);
			ClientOutputStream in = new ClientOutputStream(s);
			// An unknown request code is answered with -8001 and the code in the message.
			out.putInt16((short) 4242);
			out.send();
			in.receive();
			assertEquals(-8001, in.getInt16());
			assertTrue(in.getLenString().contains("4242"));
		}
	}

	@Test
	void statisticsReportAndReset() throws Exception {
		post("connection=nosuch&program=hello");
		post("connection=secure&program=many");
		int sid = startSession();
		// The statistics reply gives the server name, the connection count and each connection's
		// name.
		try (Socket s = new Socket("localhost", port)) {
			ClientInputStream out = new ClientInputStream(s);
			ClientOutputStream in = new ClientOutputStream(s);
			out.putInt16(CGIDef.CGI_STATSREQUEST);
			out.send();
			in.receive();
			assertEquals("ZimWeb", in.getLenString());
			assertEquals(3, in.getInt16());
			assertEquals(List.of("demo", "secure", "capture"), List.of(in.getLenString(), in.getLenString(), in.getLenString()));

			// The per-connection reply holds a string, then the count of requests for unknown
			// connections. For each connection it gives a -8009 marker, its name, its connection
			// count, a skipped short and its no-permission count. One entry follows per
			// connection, with a name#, a session id and four more fields, and -8011 ends the
			// list.
			out.putInt16(CGIDef.CGI_CONNSTATSREQUEST);
			out.putLengthChar("all");
			out.send();
			in.receive();
			in.getLenString();
			assertTrue(in.getInt16() >= 1, "requests for unknown connections are counted");
			List<Integer> sids = new ArrayList<Integer>();
			int noPermission = 0;
			for (String name : new String[] { "demo", "secure", "capture" }) {
				assertEquals(-8009, in.getInt16());
				assertEquals(name, in.getLenString());
				int conns = in.getInt16();
				in.getInt16();
				noPermission += in.getInt16();
				for (int i = 0; i < conns; i++) {
					assertTrue(in.getLenString().startsWith(name + "#"));
					sids.add(in.getInt32());
					in.getInt16();
					in.getLenString();
					in.getInt16();
					in.getInt16();
				}
			}
			assertEquals(-8011, in.getInt16());
			assertTrue(sids.contains(sid));
			assertTrue(noPermission >= 1);

			// CGI_RESETSTATS gets no reply, so the next reply read belongs to the following
			// request. Both counters are back to 0.
			out.putInt16(CGIDef.CGI_RESETSTATS);
			out.send();
			out.putInt16(CGIDef.CGI_CONNSTATSREQUEST);
			out.putLengthChar("secure");
			out.send();
			in.receive();
			in.getLenString();
			assertEquals(0, in.getInt16());
			assertEquals(-8009, in.getInt16());
			assertEquals("secure", in.getLenString());
			in.getInt16();
			in.getInt16();
			assertEquals(0, in.getInt16());
		}
	}

	@Test
	void savedConfigReadsBack() throws Throwable {
		Path cfg = dir.resolve("saved.cfg");
		Files.writeString(cfg, "[saved]\nzim_server_port 1\nzim_server_database " + dir.resolve("db") + "\n");
		// saveConfig writes the connections back to the same file, and reading that file again
		// gives the one connection.
		CGIConnectionSet set = new CGIConnectionSet(cfg.toString());
		set.saveConfig();
		set.shutdown();
		set = new CGIConnectionSet(cfg.toString());
		assertEquals(1, set.size());
		set.shutdown();
	}

	@Test
	void cgiEndStopsServer() throws Exception {
		int p = freePort();
		// A second server on its own port, so stopping it leaves the shared server running.
		Thread t = start("[other]\nzim_server_port 1\nzim_server_database " + dir.resolve("db") + "\n", p);
		CGIEnd.main(new String[] { "-p", String.valueOf(p) });
		t.join(10000);
		assertFalse(t.isAlive());
		// The termination line is written to the default log file.
		assertTrue(Files.readString(Path.of(CGILog.DEFAULTLOGFILE)).contains("CGI Server terminating."));
	}
}
