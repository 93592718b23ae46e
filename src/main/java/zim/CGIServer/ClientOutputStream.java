/*
 * Reads one length-prefixed packet from the socket into memory and then decodes big-endian fields
 * from it in order. The caller calls receive first and then reads fields with the get methods in
 * the order the sender wrote them. Each field read checks that enough bytes remain.
 */
package zim.CGIServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

public class ClientOutputStream {
	private DataInputStream dis;

	private int HEADERLENGTH = 4;
	private int bpos;
	private int packetLength;
	private byte[] buffer;
	private byte[] b4 = new byte[4];
	private Socket mysocket;

	public ClientOutputStream() {}

	public ClientOutputStream(Socket s) throws IOException {
		mysocket = s;
		dis = new DataInputStream(s.getInputStream());
	}

	public void clear() {
		bpos = HEADERLENGTH;
	}

	public void close() throws IOException {
		mysocket.close();
	}

	public String getFileName() throws IOException {
		return getLenString();
	}

	public String getFormInput() throws IOException {
		return getLenString();
	}

	/**
	 * Throws if n more bytes would run past the received body, or if nothing has been received
	 * yet.
	 */
	private void checkAvailable(int n) throws IOException {
		if (buffer == null || bpos < 0 || bpos + n > buffer.length)
			throw new IOException("Packet too short.");
	}

	public short getInt16() throws IOException {
		checkAvailable(2);
		short i = (short) ((buffer[bpos++] & 0xFF) << 8);
		i = (short) (i | (buffer[bpos++] & 0xFF));
		return i;
	}

	public int getInt32() throws IOException {
		checkAvailable(4);
		int i = (buffer[bpos++] & 0xFF) << 24;
		i = i | ((buffer[bpos++] & 0xFF) << 16);
		i = i | ((buffer[bpos++] & 0xFF) << 8);
		i = i | (buffer[bpos++] & 0xFF);
		return i;
	}

	/**
	 * Reads a 16-bit length, that many bytes as characters, and then skips one trailing byte.
	 * Leading and trailing whitespace is trimmed. A length of 32768 or more reads as negative, so
	 * no characters are read but the trailing byte is still skipped.
	 */
	public String getLenString() throws IOException{
		int len = this.getInt16();
		if (len == 0)
			return new String("");

		if (len > 0)
			checkAvailable(len);
		StringBuffer b = new StringBuffer(len > 0 ? len : 0);
		for (int i = 0; i < len; i++) {
			b.append((char) buffer[bpos]);
			bpos++;
		}
		// eat the trailing null.
		bpos++;
		return b.toString().trim();
	}

	public int getMethodType() throws IOException {
		return getInt16();
	}

	public int getOpCode() throws IOException {
		return getInt16();
	}

	public int getSessionID() throws IOException {
		return getInt32();
	}

	/**
	 * The 4-byte header gives the total packet size including itself. For example, 00 00 00 0A
	 * leaves 6 body bytes, which are read in chunks of at most MAXBUFFER. Only the body is kept,
	 * and decoding starts at offset 0. Sizes below 4 are rejected. A timeout is swallowed.
	 */
	public void receive() throws IOException {
		try {
			for (int i = 0; i < HEADERLENGTH; i++)
				b4[i] = dis.readByte();
			packetLength = ((b4[0] & 0xFF) << 24);
			packetLength = packetLength | ((b4[1] & 0xFF) << 16);
			packetLength = packetLength | ((b4[2] & 0xFF) << 8);
			packetLength = packetLength | (b4[3] & 0xFF);
			if (packetLength < HEADERLENGTH)
				throw new IOException("Invalid packet length: " + packetLength);
			int remaining = packetLength - HEADERLENGTH;
			int chunkSize = Math.min(remaining, CGIDef.MAXBUFFER);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				dis.readFully(chunk, 0, n);
				bos.write(chunk, 0, n);
				remaining -= n;
			}
			buffer = bos.toByteArray();
			bpos = 0;
		}
		catch (InterruptedIOException e) {
			clear();
		}

	}
}
