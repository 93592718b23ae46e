/*
 * Tests the two command-line programs by calling their main methods. Processor runs on a small XML
 * page in a temporary folder, once per set of options, and its output file is read back. CallURL
 * is pointed at an in-process HTTP server that echoes the Authorization header it receives.
 * Processor's argument errors run in a child JVM, because each one is expected to end the process
 * with status 1.
 */
package biz.quasalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/* The command-line jobs: Processor and CallURL */
public class CommandLineTest {
	/**
	 * JUnit gives each test its own folder, so the fixed names in.xml and out never clash between
	 * tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Turns the page into XSL-FO with one fo:block for the title and one for the body, which the
	 * PDF and RTF renders below take as input.
	 */
	static final String FO = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
			+ "<xsl:template match=\"/page\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\"title\"/></fo:block>"
			+ "<fo:block><xsl:value-of select=\"body\"/></fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

	String file(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content).toString();
	}

	/**
	 * Writes the same input each time, with an escaped ampersand, braces and an empty none
	 * element, then calls Processor with input, output and the given options. The output is read
	 * as ISO-8859-1, where each byte maps to one char, so binary PDF output can also be checked
	 * for its header.
	 */
	String process(String... options) throws Exception {
		String out = dir.resolve("out").toString();
		List<String> args = new ArrayList<String>(List.of(file("in.xml", "<page>\n<title>Fish &amp; {chips}</title>\n<body>Salt</body>\n<none/>\n</page>\n"), out));
		args.addAll(List.of(options));
		Processor.main(args.toArray(new String[0]));
		return Files.readString(Path.of(out), StandardCharsets.ISO_8859_1);
	}

	@Test
	void processorCopiesTransformsAndRenders() throws Exception {
		// With no options the input is copied as it is.
		assertTrue(process().startsWith("<page>\n<title>Fish &amp; {chips}</title>"));
		String xsl = file("t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/page\"><xsl:value-of select=\"body\"/>!</xsl:template></xsl:stylesheet>");
		assertEquals("Salt!", process("-x", xsl));
		// Each comment in the page template is filled with the element of the same name. The
		// entity comes out decoded as "&", and the empty none element makes both of its comments
		// vanish.
		assertEquals("<h1>Fish & {chips}</h1><p>Salt</p>", process("-p", file("pt.html", "<h1><!--title--></h1><p><!--body--></p><!--none--><!--none-->")).trim());

		String fo = file("fo.xsl", FO);
		assertTrue(process("-x", fo, "-r", "pdf").startsWith("%PDF"));
		// RTF output escapes the braces from the title and ends each block's text with \par.
		String rtf = process("-x", fo, "-r", "rtf");
		assertTrue(rtf.startsWith("{\\rtf1"));
		assertTrue(rtf.contains("Fish & \\{chips\\}\\par\nSalt\\par"));

		// an XSL-FO input rendered as it is
		process("-x", fo);
		// The FO made by -x alone is kept as page.fo and rendered with -r only, so Processor must
		// accept input that is already XSL-FO.
		Path foInput = dir.resolve("page.fo");
		Files.move(dir.resolve("out"), foInput);
		String out = dir.resolve("out.pdf").toString();
		Processor.main(new String[] { foInput.toString(), out, "-r", "pdf" });
		assertTrue(Files.readString(Path.of(out), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void processorArgumentErrorsPrintUsage() throws Exception {
		// Three bad argument lists: none at all, an unknown option, and -x with no stylesheet
		// after it.
		for (String[] args : new String[][] { {}, { "in", "out", "-z" }, { "in", "out", "-x" } }) {
			List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), Processor.class.getName()));
			command.addAll(List.of(args));
			// Standard error is merged in so the usage text is found on either stream. All output
			// is read before waitFor, so the child never stalls on a full pipe.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes());
			assertEquals(1, p.waitFor());
			assertTrue(output.contains("Usage:"), output);
		}
	}

	@Test
	void callURLPrintsPageWithBasicAuth() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers with a fixed line and the
		// Authorization header it got, so the printed page shows what CallURL sent.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = ("line one\nauth " + auth + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// CallURL prints to System.out, so output is captured here and restored in the finally
		// block even if a call fails.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
			// Without a user and password no header is sent, so getFirst gives null and the page
			// reads "auth null".
			CallURL.main(new String[] { url });
			// With a user and password the header carries Basic credentials built from the two
			// arguments.
			CallURL.main(new String[] { url, "ann", "s3cret" });
			// Text that is not a URL prints the single line Invalid URL and no page.
			CallURL.main(new String[] { "no such url" });
		} finally {
			System.setOut(stdout);
			server.stop(0);
		}
		// Splitting on \R accepts whatever line ending the printing used.
		assertEquals(List.of("line one", "auth null", "line one", "auth Basic YW5uOnMzY3JldA==", "Invalid URL"),
				List.of(printed.toString().split("\\R")));
	}
}
