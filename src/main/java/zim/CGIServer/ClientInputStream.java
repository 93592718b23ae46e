/*
 * Builds one outgoing packet in a fixed MAXBUFFER-sized buffer and writes it to the socket. The
 * first four bytes are reserved for a big-endian length. The put methods append fields after them,
 * and send fills in the length, writes, flushes and starts a new packet.
 */
package zim.CGIServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

public class ClientInputStream {
	private DataOutputStream dos;

	private int HEADERLENGTH = 4;
	private int bpos;
	private int packetLength;
	private byte[] buffer;
	private byte[] b4 = new byte[4];
	private Socket mysocket;

	private ClientInputStream() {
	}

	public ClientInputStream(Socket s) throws IOException {
		mysocket = s;
		dos = new DataOutputStream(s.getOutputStream());
		buffer = new byte[CGIDef.MAXBUFFER];
		// Writing starts after the four reserved header bytes.
		bpos = HEADERLENGTH;
		// With linger on, closing the socket can block for up to 10 seconds while unsent data is
		// delivered.
		s.setSoLinger(true, 10);
	}

	public void clear() {
		bpos = HEADERLENGTH;
	}

	public void close() throws IOException {
		mysocket.close();
	}

	public void putBytes(byte[] ba) {
		System.arraycopy(ba, 0, buffer, bpos, ba.length);
		bpos = bpos + ba.length;
	}

	public void putInt16(short i) throws IOException {
		buffer[bpos++] = (byte) ((i >> 8) & 0xFF);
		buffer[bpos++] = (byte) (i & 0xFF);
	}

	public void putInt32(int i) throws IOException {
		buffer[bpos++] = (byte) ((i >> 24) & 0xFF);
		buffer[bpos++] = (byte) ((i >> 16) & 0xFF);
		buffer[bpos++] = (byte) ((i >> 8) & 0xFF);
		buffer[bpos++] = (byte) (i & 0xFF);
	}

	/**
	 * Writes a 16-bit length, one byte per character keeping only the low byte, and then a zero
	 * byte. For example "ab" becomes 00 02 61 62 00.
	 */
	public void putLengthChar(String s) throws IOException {
		putInt16((short) s.length());
		for (int i = 0; i < s.length(); i++) {
			buffer[bpos++] = (byte) s.charAt(i);
		}
		buffer[bpos++] = 0;
	}

	public void send() throws IOException {
		// A packet with nothing after the header is not sent.
		int len = bpos - HEADERLENGTH;

		if (len == 0)
			return;

		try {
			// The header holds bpos, which is the total packet size including the header itself.
			// For example, one putInt16 gives a header value of 6.
			buffer[0] = (byte) ((bpos >> 24) & 0xFF);
			buffer[1] = (byte) ((bpos >> 16) & 0xFF);
			buffer[2] = (byte) ((bpos >> 8) & 0xFF);
			buffer[3] = (byte) (bpos & 0xFF);
			dos.write(buffer, 0, bpos);
			dos.flush();
			bpos = HEADERLENGTH;
		}
		catch (InterruptedIOException e) {
			// After a timeout the packet is discarded and the error is only printed.
			clear();
			System.out.println(e.getMessage() + "\nFailed when sending data. Socket still valid but suggest you quit Connection");
		}
	}
}
