/*
 * STAND-IN for the Zim JDBC driver and the Zim database server behind it, which cannot be had.
 * It does the work in-process: the database of a jdbc:zim://HOST:PORT/DATABASE URL is a folder of
 * executable programs, and a command "[CAPTURE ][CALL ]program(arguments)" runs FOLDER/program
 * with the arguments as its argv and FOLDER as its working directory. The program's standard
 * output is the result set, in the blocks of length-prefixed lines that the gateway unpacks; after
 * a CALL, output parameter 1 is the program's exit status. "!COPYFROMSERVER )result.html FILE"
 * copies FOLDER/result.html to FILE.
 */
package zim.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class ZJ_Driver implements Driver {
	private static final String PREFIX = "jdbc:zim://";
	private static final String COPY = "!COPYFROMSERVER";
	private static final int MAXLINE = 8192;
	private static final int MAXBLOCK = 32768;

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		int slash = url.indexOf('/', PREFIX.length());
		File folder = new File(slash == -1 ? "" : url.substring(slash + 1)).getAbsoluteFile();
		if (!folder.isDirectory())
			throw new SQLException("Database " + folder + " not found.");
		return (Connection) proxy(Connection.class, (m, a) -> {
			switch (m.getName()) {
			case "getMetaData":
				return proxy(DatabaseMetaData.class, (m2, a2) -> url);
			case "prepareStatement":
			case "prepareCall":
				return new Statement(folder, (String) a[0]).proxy;
			default:
				return null; // getWarnings, clearWarnings, close
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private interface Handler {
		Object handle(Method m, Object[] a) throws Exception;
	}

	private static Object proxy(Class<?> type, Handler h) {
		InvocationHandler ih = (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
			return h.handle(m, a);
		};
		return Proxy.newProxyInstance(ZJ_Driver.class.getClassLoader(), new Class<?>[] { type }, ih);
	}

	/* One prepared command: executed once, its output then read back in blocks */
	private static class Statement {
		final File folder;
		final String command;
		final Object proxy;
		byte[] output;
		int pos;
		int status;

		Statement(File folder, String command) {
			this.folder = folder;
			this.command = command.trim();
			proxy = proxy(CallableStatement.class, (m, a) -> {
				switch (m.getName()) {
				case "execute":
					execute();
					return Boolean.valueOf(output != null);
				case "getResultSet":
					return output == null ? null : proxy(ResultSet.class, (m2, a2) -> m2.getName().equals("getBytes") ? nextBlock() : null);
				case "getShort":
					return Short.valueOf((short) status);
				default:
					return null; // registerOutParameter, close
				}
			});
		}

		void execute() throws SQLException {
			if (command.startsWith(COPY)) {
				String[] words = command.split("\\s+", 3);
				try {
					Files.copy(new File(folder, words[1].replace(")", "")).toPath(), new File(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new SQLException("Copy failed: " + e.getMessage());
				}
				return;
			}
			String rest = command;
			for (String word : new String[] { "CAPTURE ", "CALL " })
				if (rest.toUpperCase().startsWith(word))
					rest = rest.substring(word.length()).trim();
			int paren = rest.indexOf('(');
			String program = (paren == -1 ? rest : rest.substring(0, paren)).trim().toLowerCase();
			File file = new File(folder, program);
			if (program.isEmpty() || !file.isFile() || !file.canExecute())
				throw new SQLException("Program " + program + " not found.");
			List<String> argv = new ArrayList<String>();
			argv.add(file.getPath());
			if (paren != -1)
				parseArguments(rest.substring(paren + 1), argv);
			try {
				Process p = new ProcessBuilder(argv).directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
				p.getOutputStream().close();
				output = p.getInputStream().readAllBytes();
				status = p.waitFor();
			} catch (IOException | InterruptedException e) {
				throw new SQLException("Program " + program + " failed: " + e.getMessage());
			}
		}

		/* "..." and '...' literals, $concat(literal, ...), and bare words, up to the closing ')' */
		static void parseArguments(String s, List<String> argv) {
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == ')')
					return;
				if (c == ',' || Character.isWhitespace(c)) {
					i++;
				} else if (s.startsWith("$concat(", i)) {
					StringBuilder joined = new StringBuilder();
					i += "$concat(".length();
					while (i < s.length() && s.charAt(i) != ')') {
						if (s.charAt(i) == '"' || s.charAt(i) == '\'')
							i = literal(s, i, joined);
						else
							i++;
					}
					argv.add(joined.toString());
					i++;
				} else if (c == '"' || c == '\'') {
					StringBuilder value = new StringBuilder();
					i = literal(s, i, value);
					argv.add(value.toString());
				} else {
					int start = i;
					while (i < s.length() && s.charAt(i) != ',' && s.charAt(i) != ')')
						i++;
					argv.add(s.substring(start, i).trim());
				}
			}
		}

		/* Reads the literal starting at s[i] into value; a quote or backslash followed by a backslash is that character */
		static int literal(String s, int i, StringBuilder value) {
			char quote = s.charAt(i++);
			while (i < s.length()) {
				char c = s.charAt(i);
				boolean escaped = (c == quote || c == '\\') && i + 1 < s.length() && s.charAt(i + 1) == '\\';
				if (!escaped && c == quote)
					return i + 1;
				value.append(c);
				i += escaped ? 2 : 1;
			}
			return i;
		}

		/* A block: a 2-byte line count, then per line a 2-byte length, two zero bytes and the line */
		byte[] nextBlock() {
			if (output == null || pos >= output.length)
				return null;
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			block.write(0);
			block.write(0);
			int lines = 0;
			while (pos < output.length && block.size() + MAXLINE + 4 <= MAXBLOCK) {
				int end = pos;
				while (end < output.length && end - pos < MAXLINE && output[end++] != '\n')
					;
				int len = end - pos;
				block.write(len >> 8);
				block.write(len & 0xFF);
				block.write(0);
				block.write(0);
				block.write(output, pos, len);
				pos = end;
				lines++;
			}
			byte[] b = block.toByteArray();
			b[0] = (byte) (lines >> 8);
			b[1] = (byte) lines;
			return b;
		}
	}
}
