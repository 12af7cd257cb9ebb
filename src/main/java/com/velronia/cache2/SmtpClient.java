package com.velronia.cache2;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.auth.ProductCode;
import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Instances carry per-dialog state in reply, state and lastCode, so one instance runs one probe at
 * a time; the domain field is shared by every instance.
 */
public class SmtpClient {
	public static final String EMPTY = "";
	/**
	 * Class-wide, so the two-argument constructor changes it for every existing and future
	 * instance; it is used in the sender command and to complete a local host name that lacks the
	 * separator.
	 */
	private static String domain = null;
	/**
	 * Beyond these, probeHost returns 3 for an unusable address or no mail host, connectAndCheck
	 * returns 4 when the catch-all probe is accepted, and 0 means an error or an unrecognised
	 * reply.
	 */
	public static final int RESULT_BLOCKED = 5;
	public static final int RESULT_REJECTED = 2;
	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_TEMP_FAIL = 2;
	public static final int STATE_IDLE = 0;
	public static final int STATE_GREETED = 1;
	public static final int STATE_AUTH = 3;
	public static final int STATE_DONE = 4;
	/**
	 * Values the state byte takes as connectAndCheck moves through the dialog; the error log
	 * appends it so a failure shows how far the exchange got.
	 */
	public static final byte STATE_NONE = 0;
	public static final byte STATE_EHLO = 2;
	public static final byte STATE_MAIL_FROM = 3;
	public static final byte STATE_RCPT = 1;
	public static final byte STATE_QUIT = 4;
	/**
	 * Reused across calls: connectAndCheck resets lines, host and address each time, while
	 * catchAll and tls keep old values unless that run sets them.
	 */
	private ServerReply reply;
	private byte state = 0;
	/**
	 * Three-digit code of the last reply parseReplyCode accepted; it is left unchanged when
	 * parsing fails or the demo check returns early.
	 */
	private int lastCode = 0;
	private TransactionListener listener;

	/**
	 * Data collected from one mail server.
	 */
	public static class ServerReply {
		public String banner;
		public String address;
		/**
		 * -1 until a catch-all probe runs, then 1 if the probe was accepted, else 0.
		 */
		public int catchAll = -1;
		/**
		 * -1 until connectAndCheck runs with isCheckMailbox, then 1 or 0 from that probe's reply.
		 */
		public int tls = -1;
		/**
		 * Capability text after the four-character code prefix, filled by sendEhlo; fetchBanner
		 * stores whole lines instead.
		 */
		public List<String> lines = new ArrayList<String>(10);
		public String host;
	}

	/**
	 * Overwrites the shared static domain for all instances.
	 */
	public SmtpClient(TransactionListener listener, String domain) {
		reply = new ServerReply();
		SmtpClient.domain = domain;
		this.listener = listener;
	}

	public SmtpClient(TransactionListener listener) {
		reply = new ServerReply();
		// Only the first instance built this way reads the system property; later ones keep
		// whatever domain is already set.
		if (SmtpClient.domain == null) // class static
			SmtpClient.domain = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		this.listener = listener;
	}

	/**
	 * Every received line, including null on end of stream, goes to the debug log and then to the
	 * listener if one was given.
	 */
	private void logReceived(String string) {
		PerfLog.log3(PerfLog.DEBUG, EMPTY, new StringBuilder(StringDecoder.decode("")).append(string).toString());
		if (listener != null)
			listener.onReceived(string);
	}

	private void logSent(String string) {
		PerfLog.log3(PerfLog.DEBUG, EMPTY, new StringBuilder(StringDecoder.decode("")).append(string).toString());
		if (listener != null)
			listener.onSent(string);
	}

	/**
	 * When the system property matches the decoded value, returns a factory whose trust manager
	 * performs no checks; otherwise, or if building the context fails, returns the JVM default
	 * factory.
	 */
	private SSLSocketFactory createTlsFactory() {
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// Opt-in: accept any server certificate
			TrustManager[] managers = { new X509TrustManager() {
				// An empty body means no certificate chain is ever refused.
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
			} };
			try {
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, managers, new SecureRandom());
				return context.getSocketFactory();
			} catch (Exception e) {
				// Falls back to default certificate checking rather than failing the connection.
				PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				return (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * Returns the text before the first separator, or "" for null, blank or separator-less input.
	 */
	public static String localPartOf(String address) {
		int index;
		if (address == null || address.trim().length() == 0)
			return EMPTY;
		if ((index = address.indexOf(StringDecoder.decode(""))) < 0)
			return EMPTY;
		return address.substring(0, index);
	}

	public static String domainOf(String address) {
		int index;
		if (address == null || address.trim().length() == 0)
			return EMPTY;
		if ((index = address.indexOf(StringDecoder.decode(""))) < 0)
			return EMPTY;
		// Skips exactly one character past the separator's start, so with the separator at index 4
		// the domain begins at index 5.
		return address.substring(index + 1, address.length());
	}

	/**
	 * Reads candidate addresses line by line from a fixed file and writes one output line per
	 * reachable mail host, echoing it to standard output.
	 */
	public static void processFile(String args[]) {
		SmtpClient mc = new SmtpClient(null);
		String line;
		String address;
		List<String> lines = new ArrayList<String>(10);
		PrintWriter writer;
		ServerReply reply;
		int j, i;
		File file = new File(StringDecoder.decode(""));
		try {
			// The writer flushes automatically on each println, so results already written survive
			// a later failure.
			writer = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		FileUtils2.readLines(lines, file);
		for (i = 0; i < lines.size(); i++) {
			address = lines.get(i).toString().trim();
			// Lines lacking the separator marker are skipped without output.
			if (address.indexOf(StringDecoder.decode("")) == -1)
				continue;
			try {
				// An empty DNS domain argument is passed through to DnsLookup unchanged.
				List<ServerReply> result = mc.queryHosts(EMPTY, address);
				for (j = 0; j < result.size(); j++) {
					reply = result.get(j);
					line = new StringBuilder(address).append(StringDecoder.decode("")).append(reply.host).append(StringDecoder.decode("")).append(reply.banner).toString();
					writer.println(line);
					System.out.println(line);
				}
			} catch (Exception e) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(address).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		writer.flush();
		writer.close();
		if (System.currentTimeMillis() > 0)
			return;
		int result = mc.probeDefault(StringDecoder.decode(""));
		result = mc.probeDefault(StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(result).toString());
		try {
			if (mc.isMailboxValid(StringDecoder.decode(""), 25))
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));
		} catch (CodedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Looks up the mail host of the address's domain and checks the address there.
	 */
	public int probeHost(String address, int portNumber, boolean isSkipCatchAll) {
		// Returns 3 when either the domain or the local part is blank, or when no mail host
		// resolves; otherwise the result of the SMTP dialog.
		String localPart, domainPart, hostPart;
		domainPart = domainOf(address);
		localPart = localPartOf(address);
		if (domainPart == null || domainPart.trim().length() == 0 || localPart == null || localPart.trim().length() == 0) {
			logReceived(StringDecoder.decode(""));
			return 3;
		}
		// Only one host string is used, so any further mail hosts of the domain are never tried
		// here.
		hostPart = DnsLookup.resolveMail(EMPTY, domainPart);
		if (hostPart == null || hostPart.trim().length() == 0) {
			logReceived(new StringBuilder(StringDecoder.decode("")).append(domainPart).toString());
			return 3;
		}
		return checkAddress(hostPart, address, portNumber, isSkipCatchAll);
	}

	/**
	 * Port 25 is the standard SMTP port; catch-all probing stays on.
	 */
	public int probeDefault(String address) {
		return probeHost(address, 25, false);
	}

	public int probeWithOption(String address, boolean isSkipCatchAll) {
		return probeHost(address, 25, isSkipCatchAll);
	}

	public int checkAddress(String hostpart, String address, int portNumber, boolean isSkipCatchAll) {
		return probe(hostpart, null, address, portNumber, isSkipCatchAll);
	}

	public int verifyAddress(String address, int portNumber) {
		return probeHost(address, portNumber, false);
	}

	/**
	 * Both mailbox flags are false, so this path never touches reply.tls.
	 */
	public int probe(String hostpart, String from, String to, int portNumber, boolean isSkipCatchAll) {
		return connectAndCheck(hostpart, from, to, portNumber, isSkipCatchAll, false, false);
	}

	/**
	 * Reads capability lines stored by sendEhlo during the last connectAndCheck; the comparison
	 * lower-cases only the server's text.
	 */
	public boolean hasEhloExtension() {
		for (String line : reply.lines)
			if (line.toLowerCase().startsWith(StringDecoder.decode("")))
				return true;
		return false;
	}

	public boolean hasEhloAuth() {
		for (String line : reply.lines)
			if (line.toLowerCase().startsWith(StringDecoder.decode("")))
				return true;
		return false;
	}

	/**
	 * Reflects only the isCheckMailbox probe of connectAndCheck; the default -1 gives false.
	 */
	public boolean isTlsActive() {
		if (reply.tls == 1)
			return true;
		return false;
	}

	public boolean isCatchAll() {
		if (reply.catchAll == 1)
			return true;
		return false;
	}

	/**
	 * Reads lastCode, so it describes only the most recent reply parsed.
	 */
	public boolean isTempFailure() {
		if ((lastCode == 450) || (lastCode == 550) || (lastCode == 551))
			return true;
		return false;
	}

	/**
	 * Sends the greeting with the given domain and reads the multi-line reply, returning 1 if a
	 * capability with the decoded prefix appeared, else -1.
	 */
	private int sendEhlo(String domain, LineNumberReader reader, PrintWriter writer, boolean isBanner) throws IOException {
		int result = -1;
		String line, temp0A;
		if (isBanner) {
			// The banner is read only on a fresh connection; after the TLS upgrade no new banner
			// is expected.
			reply.banner = line = reader.readLine();
			logReceived(line);
		}
		logSent(temp0A = StringDecoder.decode("") + domain + "\r\n");
		writer.print(temp0A);
		writer.flush();
		state = STATE_GREETED;
		while (true) {
			line = reader.readLine();
			logReceived(line);
			// End of stream or a truncated line ends the exchange early with whatever result was
			// found so far.
			if (line == null || line.length() < 3)
				return result;
			// A reply with this prefix makes the client repeat the greeting with a different
			// command word, then keep reading.
			if (line.startsWith(StringDecoder.decode(""))) {
				logSent(temp0A = StringDecoder.decode("") + domain + "\r\n");
				writer.print(temp0A);
				writer.flush();
				continue;
			}
			if (line.startsWith(StringDecoder.decode("")))
				continue;
			if (line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))) {
				// Strips the three-digit code and its separator character, for example a line of 3
				// + 1 + 8 characters keeps the last 8.
				String capability = line.substring(4);
				reply.lines.add(capability);
				// The guard keeps the first match, so later capabilities cannot reset result.
				if (result == -1 && capability.toUpperCase().startsWith(StringDecoder.decode("")))
					result = 1;
			}
			// In SMTP multi-line replies a space after the code marks the final line; a hyphen
			// means more lines follow.
			if (line.charAt(3) == ' ')
				break;
		}
		return result;
	}

	/**
	 * Runs the full probe dialog on one socket and returns 5 when blocked, 4 when the catch-all
	 * probe is accepted, 0 on any exception or unparsed reply, otherwise the recipient result.
	 */
	public int connectAndCheck(String hostpart, String from, String to, int portNumber, boolean isSkipCatchAll, boolean isCheckMailbox, boolean isSkipMailbox) {
		String domain;
		String domainIn;
		String temp0A;
		int result = 0;
		Socket socket = null;
		LineNumberReader reader = null;
		PrintWriter writer = null;
		Socket nullSocket = null;
		SSLSocket sslSocket = null;
		SSLSocketFactory ssf;

		domain = domainOf(to);
		PerfLog.log3(PerfLog.DEBUG, EMPTY, new StringBuilder(StringDecoder.decode("")).append(to).append(StringDecoder.decode("")).append(domain).toString());

		try {
			// A local name without the separator is completed with the shared domain before use in
			// greetings.
			domainIn = InetAddress.getLocalHost().getHostName();
			if (domainIn.indexOf(StringDecoder.decode("")) == -1)
				domainIn = domainIn + StringDecoder.decode("") + SmtpClient.domain;
		} catch (UnknownHostException e) {
			domainIn = EMPTY;
		}

		PerfLog.log3(PerfLog.DEBUG, EMPTY, new StringBuilder(StringDecoder.decode("")).append(domainIn).toString());

		// Clears capabilities from any earlier run so the has* checks see only this server.
		reply.lines = new ArrayList<String>();
		reply.host = hostpart;
		reply.address = AddressUtils.normalize(to);

		try {
			socket = new Socket(hostpart, portNumber);
			// A 10-second read timeout makes a silent server raise an exception, which the catch
			// turns into 0.
			socket.setSoTimeout(10000);

			reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));

			// Eat up banner and receive replies to EHLO
			int eres = sendEhlo(domainIn, reader, writer, true);

			// Send TLS
			if (eres == 1) { // supports TLS
				// Entered only when sendEhlo found the capability it looks for.
				ssf = createTlsFactory();
				logSent(temp0A = StringDecoder.decode(""));
				writer.print(temp0A);
				writer.flush();
				// The upgrade reply is logged but not checked; the handshake proceeds either way.
				logReceived(temp0A = reader.readLine());
				String autoClose = socket.getInetAddress().getHostAddress();
				int autoClosePort = socket.getPort();
				nullSocket = socket;
				// Wraps the existing connection; autoClose true makes closing the SSL socket close
				// the plain one too.
				socket = sslSocket = (SSLSocket) ssf.createSocket(socket, autoClose, autoClosePort, true);
				sslSocket.setUseClientMode(true);
				sslSocket.setSoTimeout(10000);
				// Old streams belong to the plain socket, so new ones must be bound to the
				// encrypted layer.
				reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
				writer = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));
				logSent(StringDecoder.decode(""));
				// Capabilities must be requested again after the upgrade; its return value is
				// ignored.
				sendEhlo(domainIn, reader, writer, false);
			}

			// With no explicit sender, the sender address is built from the shared static domain.
			if (from == null)
				temp0A = StringDecoder.decode("") + SmtpClient.domain + StringDecoder.decode("");
			else
				temp0A = StringDecoder.decode("") + from + StringDecoder.decode("");
			state = STATE_EHLO;
			logSent(temp0A);
			writer.print(temp0A);
			writer.flush();
			logReceived(temp0A = reader.readLine());
			// Any non-success here skips the recipient and probe commands and goes straight to the
			// closing command.
			result = parseReplyCode(temp0A, RESULT_SUCCESS);

			if (result == RESULT_BLOCKED)
				return RESULT_BLOCKED;

			if (result == RESULT_SUCCESS) {
				temp0A = StringDecoder.decode("") + to + StringDecoder.decode("");
				logSent(temp0A);
				writer.print(temp0A);
				writer.flush();
				state = STATE_MAIL_FROM;
				logReceived(temp0A = reader.readLine());
				// For example, a reply starting 550 maps to 2, which becomes the method's result
				// unless the catch-all probe succeeds.
				result = parseReplyCode(temp0A, RESULT_REJECTED);
				if (result == RESULT_BLOCKED)
					return RESULT_BLOCKED;

				// Probes a second address at the same domain; isSkipMailbox skips the network step
				// and counts it as rejected.
				if (!isSkipCatchAll) {
					int catchAllResult;
					if (isSkipMailbox)
						catchAllResult = RESULT_REJECTED;
					else {
						temp0A = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logSent(temp0A);
						writer.print(temp0A);
						writer.flush();

						logReceived(temp0A = reader.readLine());
						catchAllResult = parseReplyCode(temp0A, RESULT_REJECTED);
					}
					// An accepted probe overrides the recipient result with 4, since a domain
					// accepting any recipient proves nothing about this one.
					if (catchAllResult == RESULT_SUCCESS) {
						// catch-all probe accepted
						result = 4;
						reply.catchAll = 1;
					} else {
						reply.catchAll = 0;
					}
				}

				if (isCheckMailbox) {
					int mailboxResult;
					if (isSkipMailbox)
						mailboxResult = RESULT_REJECTED;
					else {
						temp0A = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logSent(temp0A);
						writer.print(temp0A);
						writer.flush();

						logReceived(temp0A = reader.readLine());
						mailboxResult = parseReplyCode(temp0A, RESULT_REJECTED);
					}
					// Records the second probe's outcome in the tls field.
					reply.tls = (mailboxResult == RESULT_SUCCESS) ? 1 : 0;
				}
			}
			// Sent only on normal flow; the early blocked returns skip it but still pass through
			// finally.
			temp0A = StringDecoder.decode("");
			logSent(temp0A);
			writer.print(temp0A);
			writer.flush();
			state = STATE_QUIT;

		} catch (Throwable t) {
			// Any failure, including timeouts and parse errors, is logged with the current state
			// and reported as 0.
			PerfLog.log3(PerfLog.DEBUG, this, t.getMessage());
			logReceived(new StringBuilder().append(t.getMessage()).append(StringDecoder.decode("")).append(state).toString());
			return 0;
		} finally {
			// Close errors are swallowed so cleanup never replaces the method's result.
			try {
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (socket != null)
					socket.close();
				// After a TLS upgrade the plain socket is kept separately and closed here if the
				// SSL close left it open.
				if (nullSocket != null && !nullSocket.isClosed())
					nullSocket.close();
			} catch (Throwable e) {
			}
		}
		return result;
	}

	/**
	 * Connects, reads the banner, greets and collects the non-final reply lines into a new
	 * ServerReply, leaving the instance's reply untouched.
	 */
	public ServerReply fetchBanner(String hostpart, int port) throws CodedException {
		ServerReply reply = new ServerReply();
		String temp0A, domain, domainOn;
		Socket socket = null;
		LineNumberReader reader = null;
		PrintWriter writer = null;
		reply.host = hostpart;
		try {
			domain = InetAddress.getLocalHost().getHostName();
			if (domain.indexOf(StringDecoder.decode("")) == -1)
				domain += StringDecoder.decode("");
			domainOn = domain;
		} catch (UnknownHostException e) {
			domainOn = EMPTY;
		}
		try {
			socket = new Socket(hostpart, port);
			socket.setSoTimeout(10 * 1000);
			reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));
			reply.banner = reader.readLine();
			temp0A = StringDecoder.decode("") + domainOn + "\r\n";
			writer.print(temp0A);
			writer.flush();
			String line;
			// Stops at end of stream, a line shorter than three characters, or the final reply
			// line.
			while ((line = reader.readLine()) != null && line.length() >= 3) {
				if (line.startsWith(StringDecoder.decode(""))) {
					System.out.println(line);
					continue;
				}
				// The break precedes the add, so the final reply line is never stored.
				if (line.charAt(3) == ' ')
					break;
				reply.lines.add(line);
			}
			temp0A = StringDecoder.decode("");
			writer.print(temp0A);
			writer.flush();
			reader.close();
			writer.close();
			socket.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.DEBUG, this, e.getMessage());
			// Any I/O failure becomes a CodedException carrying the same message.
			throw new CodedException(new StringBuilder().append(e.getMessage()).toString(), e);
		}
		return reply;
	}

	/**
	 * Resolves the host records for an address's domain and returns one banner reply per record
	 * that answered; unreachable hosts are printed and skipped, so the list can be shorter than
	 * the record list.
	 */
	public List<ServerReply> queryHosts(String domain, String address) throws CodedException {
		String hostpart;
		String result;
		ServerReply ripperReply;
		DnsRecord record;
		int i;
		List<ServerReply> replyList = new ArrayList<ServerReply>();
		if (address == null || address.trim().length() == 0)
			throw new CodedException(StringDecoder.decode(""));
		// Input containing the separator is treated as an address; anything else is used directly
		// as the domain.
		if (address.indexOf(StringDecoder.decode("")) >= 0)
			hostpart = domainOf(address);
		else
			hostpart = address;
		if (hostpart == null || hostpart.trim().length() == 0)
			throw new CodedException(StringDecoder.decode(""));
		List<DnsRecord> queryHosts = DnsLookup.lookupRecords(domain, hostpart);
		if (queryHosts.size() == 0)
			throw new CodedException(new StringBuilder(StringDecoder.decode("")).append(hostpart).toString());
		for (i = 0; i < queryHosts.size(); i++) {
			record = queryHosts.get(i);
			if ((result = record.toString()) == null || result.trim().length() <= 0)
				continue;
			try {
				// Every host is contacted on port 25 regardless of any port the caller may need.
				ripperReply = fetchBanner(result, 25);
				replyList.add(ripperReply);
			} catch (Exception e) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(hostpart).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return replyList;
	}

	/**
	 * Returns true only when the mailbox command's reply maps to success; a reply of 0 throws, and
	 * other results, including blocked, give false.
	 */
	public boolean isMailboxValid(String address, int port) throws CodedException {
		if (address == null || address.trim().length() == 0)
			throw new CodedException(StringDecoder.decode(""));

		boolean isMailboxFound = false;
		String helo, temp0A, validaddr;

		// An IP address is used as the host directly, skipping the mail lookup.
		if (FileUtils2.isIpAddress(address))
			validaddr = helo = address;
		else
			validaddr = helo = DnsLookup.resolveMail(EMPTY, address);

		if (helo == null || helo.trim().length() == 0)
			throw new CodedException(new StringBuilder(StringDecoder.decode("")).append(address).toString());

		// The parameter is reused to hold the local host name sent in the greeting.
		address = null;
		try {
			address = InetAddress.getLocalHost().getHostName();
			if (address.indexOf(StringDecoder.decode("")) == -1)
				address += StringDecoder.decode("") + SmtpClient.domain;
		} catch (UnknownHostException e) {
			address = EMPTY;
		}

		Socket socket;
		LineNumberReader reader;
		PrintWriter writer;

		try {
			int result;
			String line;
			socket = new Socket(validaddr, port);
			// This dialog allows 30 seconds per read, longer than the 10 used elsewhere.
			socket.setSoTimeout(30 * 1000);
			reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));

			logReceived(reader.readLine());
			temp0A = StringDecoder.decode("") + address + "\r\n";
			logSent(temp0A);
			writer.print(temp0A);
			writer.flush();

			// Read the greeting replies until the last line of the reply
			while (true) {
				// Loops until the final greeting line, end of stream or a short line; a special
				// prefix triggers a repeated greeting as in sendEhlo.
				line = reader.readLine();
				logReceived(line);
				if (line != null && line.length() >= 3) {
					if (line.startsWith(StringDecoder.decode(""))) {
						temp0A = StringDecoder.decode("") + address + "\r\n";
						logSent(temp0A);
						writer.print(temp0A);
						writer.flush();
						continue;
					}
					if (line.startsWith(StringDecoder.decode("")))
						continue;
					if (line.charAt(3) != ' ')
						continue;
				}
				break;
			}
			// Uses the shared static domain, not the address being checked.
			temp0A = StringDecoder.decode("") + domain + StringDecoder.decode("");
			logSent(temp0A);
			writer.print(temp0A);
			writer.flush();
			logReceived(temp0A = reader.readLine());

			logSent(temp0A = StringDecoder.decode(""));
			writer.print(temp0A);
			writer.flush();
			logReceived(line = reader.readLine());
			// Only this reply decides the outcome; the reply read just above is logged but not
			// parsed.
			result = parseReplyCode(line, RESULT_REJECTED);
			isMailboxFound = (result == RESULT_SUCCESS);

			logSent(temp0A = StringDecoder.decode(""));
			writer.print(temp0A);
			writer.flush();
			reader.close();
			writer.close();
			socket.close();
			// Checked after the connection is closed, so an unparsed reply still releases the
			// socket before throwing.
			if (result == 0)
				throw new CodedException(new StringBuilder(StringDecoder.decode("")).append(line).toString());
		} catch (IOException e) {
			throw new CodedException(new StringBuilder().append(e.getMessage()).toString(), e);
		}
		return isMailboxFound;
	}

	/**
	 * Probes two fixed addresses on port 25 and prints each result code.
	 */
	public static void main(String args[]) {
		SmtpClient client = new SmtpClient(null);
		int code = client.probeDefault(StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(code).toString());
		code = client.probeDefault(StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(code).toString());
	}

	public byte getState() {
		return state;
	}

	public int getLastCode() {
		return lastCode;
	}

	/**
	 * Maps an SMTP reply line to 1, 2, 5 or 0; the second argument is replaced in every branch, so
	 * it never affects the result.
	 */
	public int parseReplyCode(String response, int result) {
		if (response == null || response.length() == 0)
			return 0;
		int code;
		try {
			// Reads only the first three characters, so "250 OK" yields 250.
			code = Integer.parseInt(response.substring(0, 3));
		} catch (NumberFormatException e) {
			return 0;
		}
		// In demo mode a reply decoded as a restricted product code short-circuits to blocked
		// before lastCode is updated.
		boolean isDemo = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));

		ProductCode pcode = new ProductCode(response);
		if (isDemo) {
			if (pcode.isValid()) {
				if (pcode.getProductEdition() == ErrorKind.RESTRICTED)
					return (RESULT_BLOCKED);
			}
		}
		lastCode = code;
		// 250, 251, 451, 452 and 552 count as accepted; 450, 530, 550, 551, 554 and 570 as
		// rejected; any other code, such as 421, yields 0.
		switch (code) {
		case 250:
		case 251:
		case 451:
		case 452:
		case 552:
			result = RESULT_SUCCESS;
			break;
		case 450:
		case 530:
		case 550:
		case 551:
		case 554:
		case 570:
			result = RESULT_REJECTED;
			break;
		default:
			result = 0;
		}
		return result;
	}

}
