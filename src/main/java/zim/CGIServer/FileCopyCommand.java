/*
 * Builds a single command string that copies CGIDef.DEFAULTGETFILE from the server to the given
 * result file; toString returns that string.
 */
package zim.CGIServer;

public class FileCopyCommand {
	String cmd;

	protected FileCopyCommand() {}

	protected FileCopyCommand(String resultfile) {
			cmd= new String("!COPYFROMSERVER " + CGIDef.DEFAULTGETFILE + " " + resultfile);
	}

	@Override
	public String toString() {
		return new String(cmd);
	}
}
