package com.velronia.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import com.velronia.cache2.SocketClient;

/**
 * SMTP client connection (RFC 5321): sends the commands, reads the (multi-line) replies and keeps
 * the last reply code and text. The greeting is read on connect.
 */
public class SmtpConnection extends SocketClient {

	/**
	 * ISO-8859-1 maps each byte to exactly one char and back, so no byte of a reply or command is
	 * lost or rejected.
	 */
	public static final String ENCODING = "ISO-8859-1";

	/** Command codes for {@link #exchange(int, String)}. */
	protected static final int VRFY = 16;
	protected static final int AUTH = 17;

	protected Socket plainSocket;
	protected OutputStream outputStream;
	protected Writer dataOutput;
	protected BufferedReader reader;
	protected boolean errorFlag;
	protected String lastReplyText = "";
	protected String lastResponse = "";
	protected int lastReplyCode;
	/**
	 * nanoTime tells instances apart; it is not a clock time.
	 */
	protected long sessionId = System.nanoTime();

	public SmtpConnection() {
		setDefaultPort(25);
	}

	@Override
	protected void initStreams() throws IOException {
		super.initStreams();
		// The reader must exist before the greeting is read, so the streams are built first.
		resetStreams(false);
		readResponse();
	}

	/** Rebuilds the reader and writers on the current socket, e.g. after STARTTLS. */
	protected void resetStreams(boolean tls) throws IOException {
		// Input and output are fetched again from the socket, since after STARTTLS the socket is
		// replaced and the old streams no longer fit it.
		input = socket.getInputStream();
		output = socket.getOutputStream();
		outputStream = output;
		reader = new BufferedReader(new InputStreamReader(input, ENCODING));
		dataOutput = new BufferedWriter(new OutputStreamWriter(output, ENCODING));
	}

	public void disconnect() throws IOException {
		// close runs only while a socket is open; the fields are cleared in any case, so none of
		// them still refers to the closed connection.
		if (socket != null)
			close();
		reader = null;
		dataOutput = null;
		outputStream = null;
		plainSocket = null;
	}

	public InetAddress getLocalHost() {
		return getLocalAddress();
	}

	/** Reads one reply, all its lines, and returns its code. */
	public int readResponse() throws IOException {
		StringBuilder text = new StringBuilder();
		String line;
		do {
			line = reader.readLine();
			// End of stream is a transient failure, so delivery may be tried again later.
			if (line == null)
				throw new TransientIOException("Connection closed by the server");
			if (text.length() > 0)
				text.append("\r\n");
			text.append(line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		lastResponse = line;
		lastReplyText = text.toString();
		try {
			// The code is read from the last line only, e.g. "250 OK" gives 250; a line shorter
			// than three characters or one that is not numeric becomes an IOException.
			lastReplyCode = Integer.parseInt(line.substring(0, 3));
		} catch (RuntimeException e) {
			throw new IOException("Malformed reply: " + line);
		}
		// Any 4xx or 5xx reply sets the error flag.
		errorFlag = lastReplyCode >= 400;
		return lastReplyCode;
	}

	/** Reads the reply to the end of the message data. */
	public int readDataResponse() throws IOException {
		return readResponse();
	}

	public int sendLine(String line) throws IOException {
		dataOutput.write(line);
		// Each line ends in CRLF and is flushed before the reply is read; without the flush, the
		// read would wait on a command still held in the buffer.
		dataOutput.write(CRLF);
		dataOutput.flush();
		return readResponse();
	}

	protected int sendCommand(String command, String argument) throws IOException {
		// The argument is appended as is, so the command carries its own separator, e.g. "MAIL
		// FROM:" and "<a@b>"; a null argument sends the bare command.
		return sendLine(argument == null ? command : command + argument);
	}

	public int exchange(int command, String argument) throws IOException {
		if (command == VRFY)
			return vrfy(argument);
		if (command == AUTH)
			return sendCommand("AUTH ", argument);
		// Only VRFY and AUTH are accepted here.
		throw new IllegalArgumentException("Unknown command " + command);
	}

	/** Sends a line of an AUTH exchange (already encoded). */
	public int encodeString(String text) throws IOException {
		// The text is sent verbatim, with no AUTH prefix.
		return sendLine(text);
	}

	public int lookupCode(String name) throws IOException {
		return vrfy(name);
	}

	public int helo(String host) throws IOException {
		return sendCommand("HELO ", host);
	}

	public int ehlo(String host) throws IOException {
		return sendCommand("EHLO ", host);
	}

	public int vrfy(String name) throws IOException {
		return sendCommand("VRFY ", name);
	}

	/** MAIL FROM: with the reverse path. */
	public int submit(String reversePath) throws IOException {
		return sendCommand("MAIL FROM:", reversePath);
	}

	/** RCPT TO: with the forward path. */
	public int transmit(String forwardPath) throws IOException {
		return sendCommand("RCPT TO:", forwardPath);
	}

	public int data() throws IOException {
		return sendCommand("DATA", null);
	}

	public int quit() throws IOException {
		return sendCommand("QUIT", null);
	}

	public int rset() throws IOException {
		return sendCommand("RSET", null);
	}

	public int noop() throws IOException {
		return sendCommand("NOOP", null);
	}

	public int requestStartTls() throws IOException {
		return sendCommand("STARTTLS", null);
	}

	public int getReplyCode() {
		return lastReplyCode;
	}

	/** All lines of the last reply, codes included. */
	public String getReplyText() {
		return lastReplyText;
	}

	/** The last line of the last reply. */
	public String getLastResponse() {
		return lastResponse;
	}
}
