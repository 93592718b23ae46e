/*
 * Tests the zii servlet end to end. The web app is copied to a temporary folder, given
 * stylesheets, a page template and a config whose connections run a shell script that prints each
 * argument as a line, then started in Jetty with an override descriptor. Each request chooses,
 * through emit, the lines the program prints. That lets the test control both the header lines the
 * servlet acts on and the body after the first empty line. The shared client keeps cookies, so
 * session and cookie parameters carry from one request to the next, and all tests share the one
 * server.
 */
package biz.quasalia.zii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.quasalia.util.XSLFODriverSet;

/* Runs the project's web app in Jetty, with the servlet's connections on programs in a temporary folder */
public class ZIIServletTest {
	@TempDir
	static Path dir;
	static Server server;
	static String base;
	/**
	 * The CookieManager keeps the servlet session and its cookies between requests. Tests rely on
	 * this when one request sets a parameter and a later one reads it.
	 */
	static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	static final String PAGE = "<page><title>T1</title></page>";
	static final String FO = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
			+ "<xsl:template match=\"/page\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\"title\"/></fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

	/**
	 * Gives an HTML stylesheet that wraps the page title in the named element, so the output shows
	 * which stylesheet ran.
	 */
	static String stylesheet(String element) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\"/>"
				+ "<xsl:template match=\"/page\"><" + element + "><xsl:value-of select=\"title\"/></" + element + "></xsl:template></xsl:stylesheet>";
	}

	@BeforeAll
	static void startJetty() throws Exception {
		Path webapp = dir.resolve("webapp");
		// The project root comes from the basedir property, or from the current folder when that
		// property is not set.
		Path source = Path.of(System.getProperty("basedir", "."), "src", "main", "webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists each folder before its contents, starting with source itself. So
			// Files.copy creates every folder, the web app root included, before any file is
			// copied into it.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, webapp.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(webapp.resolve("style.xsl"), stylesheet("p"));
		Files.writeString(webapp.resolve("other.xsl"), stylesheet("h1"));
		Files.writeString(webapp.resolve("fo.xsl"), FO);
		Files.writeString(webapp.resolve("page.html"), "<b><!--title--></b>");

		Path db = Files.createDirectory(dir.resolve("db"));
		File emit = db.resolve("emit").toFile();
		// The script prints each argument on its own line, so whatever a request passes as
		// arguments becomes the program's output.
		Files.writeString(emit.toPath(), "#!/bin/sh\nfor a in \"$@\"; do printf '%s\\n' \"$a\"; done\n");
		emit.setExecutable(true);
		String conn = "zim_server_port 1\nzim_server_database " + db + "\n";
		// demo and secure reach the same folder. secure adds a security template that replaces the
		// one a request sends.
		Files.writeString(dir.resolve("zim.cfg"), "[demo]\n" + conn + "[secure]\n" + conn + "security emit(h1,blank,h2)\n");
		// The override descriptor points the servlet named zii at the config and log in the
		// temporary folder, and allows debug pages.
		Files.writeString(dir.resolve("override.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>zii</servlet-name>"
				+ "<init-param><param-name>config-file</param-name><param-value>" + dir.resolve("zim.cfg") + "</param-value></init-param>"
				+ "<init-param><param-name>log-file</param-name><param-value>" + dir.resolve("zim.log") + "</param-value></init-param>"
				+ "<init-param><param-name>allow-debug</param-name><param-value>yes</param-value></init-param></servlet></web-app>");

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(webapp.toString(), "/ZimWeb");
		context.setOverrideDescriptor(dir.resolve("override.xml").toString());
		// Parent-first loading makes the web app use the test's own classes. That way the static
		// ZIIServlet fields the tests read and call are the ones the running servlet uses.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		// The connector's port is known only after start, since the server was bound to port 0.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ZimWeb";
	}

	@AfterAll
	static void stopJetty() throws Exception {
		server.stop();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/* The query that has the program "emit" print the given lines */
	static String emit(String... lines) {
		// Example: emit("a", "") gives the template emit(l0,l1) plus &l0=a&l1=, so the program
		// prints a and then an empty line.
		StringBuilder template = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			template.append(i > 0 ? "," : "").append("l").append(i);
			values.append("&l").append(i).append('=').append(enc(lines[i]));
		}
		return "connection=demo&program=emit&template=" + enc("emit(" + template + ")") + values;
	}

	/**
	 * headers are name, value pairs passed straight to the builder. The body is decoded as
	 * ISO-8859-1 so that PDF bytes survive as chars.
	 */
	static HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + pathAndQuery));
		if (headers.length > 0)
			b.headers(headers);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	static String header(HttpResponse<String> r, String name) {
		return r.headers().firstValue(name).orElse(null);
	}

	/* Waits up to 5 s for the threads that fill the servlet's and the processor's pipes to end */
	static boolean pipeThreadsEnd() throws InterruptedException {
		// Looks for any stack frame in a nested or anonymous class of ZIIServlet or Processor, as
		// the $ in the pattern requires. Fifty tries 100 ms apart make up the 5 s.
		for (int i = 0; i < 50; i++) {
			if (Thread.getAllStackTraces().keySet().stream().flatMap(t -> Arrays.stream(t.getStackTrace()))
					.noneMatch(f -> f.getClassName().matches("biz\\.quasalia\\.(zii\\.ZIIServlet|util\\.Processor)\\$.*")))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void runsProgramWithRequestSessionCookieAndAuthParameters() throws Exception {
		get("/zii?" + emit("set-session-parm: fromsession=S", "set-cookie-parm: fromcookie=C", ""));
		// The request before this one set one session and one cookie parameter through header
		// lines. Here blank and the other unsent parameters come out empty, so the empty line ends
		// the headers after h. The remaining lines are values the servlet supplies from the
		// session, the cookie, the path, the address and the Basic credentials.
		String query = "connection=demo&program=emit&name=Ann&h=" + enc("content-type: text/plain")
				+ "&template=" + enc("emit(h,blank,name,fromsession,fromcookie,pathinfo,remoteaddr,clientusername,clientpassword)");
		HttpResponse<String> r = get("/zii/extra/path?" + query,
				"Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()));
		assertEquals(200, r.statusCode());
		assertEquals("text/plain", header(r, "Content-Type"));
		// \r is removed so the check does not depend on how the lines end.
		assertEquals("Ann\nS\nC\n/extra/path\n127.0.0.1\nbob\npw\n", r.body().replace("\r", ""));

		// the config's security template replaces the request's
		r = get("/zii?connection=secure&program=emit&template=" + enc("emit(h2)") + "&h1=" + enc("content-type: text/plain") + "&h2=x");
		// The security template emit(h1,blank,h2) is used instead of emit(h2), so h1 becomes the
		// content type and only x follows.
		assertEquals("x", r.body().trim());
	}

	@Test
	void errorsAnswered() throws Exception {
		// Each failure gives status 500 with a message naming the cause: an unknown connection, a
		// program the security template does not allow, no template, a program that will not run,
		// and a program name that is not valid.
		HttpResponse<String> r = get("/zii?connection=nosuch&program=emit&template=emit()");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("nosuch") && r.body().contains("not found."));
		r = get("/zii?connection=secure&program=other&template=other()");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("No permission to run program"));
		r = get("/zii?connection=demo&program=emit");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Template not specified."));
		r = get("/zii?connection=demo&program=nosuch&template=nosuch()");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Execution Failure"));
		r = get("/zii?connection=demo&program=" + enc("emit()") + "&template=emit()");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("not valid."));

		// With connections stopped the servlet answers 503. They are started again in finally, so
		// later tests and the check below find them running.
		ZIIServlet.stopConns();
		try {
			assertEquals(503, get("/zii?" + emit("")).statusCode());
		} finally {
			ZIIServlet.startConns();
		}
		assertEquals(200, get("/zii?" + emit("")).statusCode());
	}

	@Test
	void headerLinesShapeTheResponse() throws Exception {
		// Each header line sets one part of the response, and the body follows the empty line.
		HttpResponse<String> r = get("/zii?" + emit("content-type: text/plain", "set-header: X-Zim=yes", "set-int-header: X-Count=7",
				"set-status: 201", "set-session-parm: colour=red", "set-cookie-parm: flavour=mint", "set-cache-time: 60",
				"set-date-header: X-When=1797537600000", "", "body"));
		assertEquals(201, r.statusCode());
		assertEquals("text/plain", header(r, "Content-Type"));
		assertEquals("yes", header(r, "X-Zim"));
		assertEquals("7", header(r, "X-Count"));
		assertEquals("Thu, 17 Dec 2026 20:00:00 GMT", header(r, "X-When"));
		assertEquals("max-age=60", header(r, "Cache-Control"));
		assertEquals(null, header(r, "Pragma"));
		assertEquals("body", r.body().trim());

		String shows = "connection=demo&program=emit&template=" + enc("emit(blank,colour,flavour)");
		r = get("/zii?" + shows);
		assertEquals("red\nmint", r.body().trim().replace("\r", ""));
		assertEquals("no-cache", header(r, "Cache-Control"));
		assertEquals("no-cache", header(r, "Pragma"));

		get("/zii?" + emit("clear-session-parm: colour", "clear-cookie-parm: flavour", ""));
		// Once both parameters are cleared, the same request prints only empty lines.
		assertEquals("", get("/zii?" + shows).body().trim());

		r = get("/zii?" + emit("send-error: 404:Gone away", "", "body"));
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Gone away"));
		// HttpClient does not follow redirects by default, so the 302 and its Location header are
		// visible here.
		r = get("/zii?" + emit("redirect: /ZimWeb/elsewhere", ""));
		assertEquals(302, r.statusCode());
		assertTrue(header(r, "Location").endsWith("/ZimWeb/elsewhere"));
		r = get("/zii?" + emit("request-authentication: Zim", ""));
		assertEquals(401, r.statusCode());
		assertEquals("BASIC realm=\"Zim\"", header(r, "WWW-Authenticate"));
	}

	@Test
	void outputProcessingAndOverrides() throws Exception {
		String xslt = emit("apply-xslt: /style.xsl", "", PAGE);
		assertTrue(get("/zii?" + xslt).body().contains("<p>T1</p>"));
		// The style parameter overrides the output's apply-xslt line. style=none sends the XML as
		// it is, typed text/xml.
		assertTrue(get("/zii?" + xslt + "&style=/other.xsl").body().contains("<h1>T1</h1>"));
		HttpResponse<String> r = get("/zii?" + xslt + "&style=none");
		assertEquals("text/xml", header(r, "Content-Type"));
		assertEquals(PAGE, r.body().trim());
		// A pagetemplate parameter applies a template even when the output names none, and
		// pagetemplate=none cancels one the output names.
		assertTrue(get("/zii?" + emit("", PAGE) + "&pagetemplate=/page.html").body().contains("<b>T1</b>"));

		String template = emit("apply-page-template: /page.html", "", PAGE);
		assertTrue(get("/zii?" + template).body().contains("<b>T1</b>"));
		assertEquals(PAGE, get("/zii?" + template + "&pagetemplate=none").body().trim());

		// The FO from fo.xsl is rendered to PDF, which gets a 15 s cache time without any
		// set-cache-time line. The render parameter overrides the format, and render=none sends
		// the FO itself as XML.
		String fo = emit("apply-xslt: /fo.xsl", "apply-xslfo: pdf", "", PAGE);
		r = get("/zii?" + fo);
		assertEquals("application/pdf", header(r, "Content-Type"));
		assertEquals("max-age=15", header(r, "Cache-Control"));
		assertTrue(r.body().startsWith("%PDF"));
		r = get("/zii?" + emit("apply-xslt: /fo.xsl", "apply-xslfo: rtf", "", PAGE));
		assertTrue(r.body().startsWith("{\\rtf1") && r.body().contains("T1\\par"));
		assertTrue(get("/zii?" + fo + "&render=rtf").body().startsWith("{\\rtf1"));
		r = get("/zii?" + fo + "&render=none");
		assertEquals("text/xml", header(r, "Content-Type"));
		assertTrue(r.body().contains("<fo:block>T1</fo:block>"));

		// a missing page template is an error, and no file is made for it
		assertEquals(500, get("/zii?" + emit("", PAGE) + "&pagetemplate=/missing.html").statusCode());
		assertFalse(Files.exists(dir.resolve("webapp").resolve("missing.html")));
		// processing that stops early gives its driver back and leaves no thread writing into a pipe
		String big = "connection=demo&program=emit&template=" + enc("emit(l0,l1" + ",l2".repeat(60) + ")")
				+ "&l0=" + enc("apply-xslt: /nosuch.xsl") + "&l1=&l2=" + "x".repeat(200);
		assertEquals(500, get("/zii?" + big).statusCode());
		// Sending a page template's HTML on to the PDF render fails as well.
		assertEquals(500, get("/zii?" + emit("apply-page-template: /page.html", "apply-xslfo: pdf", "", PAGE)).statusCode());
		// After both failures every driver has been given back, and no pipe thread is left
		// running.
		assertEquals(0, ZIIServlet.xslfoDriverSet.checkedOut());
		assertTrue(pipeThreadsEnd());
		// two renders at once get two drivers
		XSLFODriverSet set = new XSLFODriverSet();
		assertNotSame(set.checkOut("pdf"), set.checkOut("pdf"));
	}

	@Test
	void zimSessionsAcrossRequests() throws Exception {
		String template = "connection=demo&program=emit&template=" + enc("emit(blank,sessionid)");
		// An empty sessionid starts a session, and the program prints the new id after the blank
		// line.
		int sid = Integer.parseInt(get("/zii?" + template + "&sessionid=").body().trim());
		assertEquals(String.valueOf(sid), get("/zii?" + template + "&sessionid=" + sid).body().trim());
		// endsession ends the session after this request runs, so the next use of the id fails
		// with a message naming it.
		assertEquals(200, get("/zii?" + template + "&sessionid=" + sid + "&endsession=1").statusCode());
		HttpResponse<String> r = get("/zii?" + template + "&sessionid=" + sid);
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Session ID " + sid + " is not valid."));

		// restrict-start: a template without sessionid starts no session
		get("/zii?" + emit("") + "&sessionid=");
		// emit's template has no sessionid argument, so the empty sessionid starts nothing and the
		// id after sid stays unknown.
		assertEquals(500, get("/zii?" + template + "&sessionid=" + (sid + 1)).statusCode());
	}

	@Test
	void debugPageShowsRequestAndCommand() throws Exception {
		// debug=1 returns an HTML page instead of the program's output. The page lists the Zim
		// command built from the template with its quoted arguments, and does not show the debug
		// parameter as false.
		HttpResponse<String> r = get("/zii?" + emit("content-type: text/plain", "", "out") + "&debug=1");
		assertEquals("text/html", header(r, "Content-Type").replaceAll(";.*", ""));
		assertTrue(r.body().contains("ZimWeb Debug Information"));
		assertTrue(r.body().contains("<td>Zim command</td><td>CAPTURE emit(&quot;content-type: text/plain&quot;, &quot;&quot;, &quot;out&quot;)</td>"));
		assertFalse(r.body().contains("<td>debug</td><td>false</td>"));
		// zim.css and zimlogo.jpg are served from the copied web app.
		assertEquals(200, get("/zim.css").statusCode());
		assertEquals(200, get("/zimlogo.jpg").statusCode());
	}
}
