package com.velronia.mail.attach;

import com.velronia.auth.SmtpClient;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;

/**
 * Mail address helpers, MIME message reading and writing, and the SMTP settings of an outgoing mail
 * with its sending (host, account, security; sender, recipients, charset), and a mailbox store
 * client (IMAP or POP3 account, folder, messages and their MIME parts).
 */
public class AddressUtils {

	private String host;
	private int port = 25;
	private String user;
	private String password;
	private boolean auth;
	private boolean tls;
	private boolean ssl;

	private String fromAddress;
	private String fromName;
	private String to;
	private String replyTo;
	private String charset = "UTF-8";
	private String encoding;

	private Session session;

	/** Base of the numbers that {@link #generateNumber()} makes. */
	public static final int BASE_VALUE = 100000;

	private String storeHost;
	private int storePort = -1;
	private String storeUser;
	private String storePassword;
	private String folderName;
	private String protocol = "imap";
	private boolean storeSsl;
	private boolean storeTls;
	private int timeout;
	private Properties storeProperties;
	private boolean startAtEnd;
	private Store store;
	private Folder folder;
	private int count;

	public AddressUtils() {
		this("localhost", "", "", false, false, false);
	}

	/**
	 * @param host SMTP host, optionally followed by ':' and the port
	 */
	public AddressUtils(String host, String user, String password, boolean auth, boolean tls, boolean ssl) {
		// lastIndexOf keeps any earlier colons in the host. "mail.example.com:587" gives host
		// "mail.example.com" and port 587. A colon at index 0 is not treated as a port separator.
		// A non-numeric suffix leaves the whole string as the host and keeps port 25.
		int colon = host == null ? -1 : host.lastIndexOf(':');
		if (colon > 0) {
			try {
				this.port = Integer.parseInt(host.substring(colon + 1).trim());
				host = host.substring(0, colon);
			} catch (NumberFormatException e) {
				// no port given
			}
		}
		this.host = host;
		this.user = user;
		this.password = password;
		this.auth = auth;
		this.tls = tls;
		this.ssl = ssl;
	}

	/**
	 * A mailbox account whose messages are routed on through an SMTP account.
	 * 
	 * @param host mailbox host, optionally followed by ':' and the port
	 * @param properties further mail session properties of the mailbox; may be null
	 * @param routeTo recipient of the routed messages
	 * @param ssl both accounts use SSL
	 */
	public AddressUtils(String host, String user, String password, String folderName, String smtpUser, String smtpHost,
			String smtpPassword, Properties properties, String routeTo, boolean ssl) {
		// SMTP login is turned on only when an SMTP user is given. STARTTLS stays off, and ssl
		// applies to both accounts.
		this(smtpHost, smtpUser, smtpPassword, isNotEmpty(smtpUser), false, ssl);
		int colon = host == null ? -1 : host.lastIndexOf(':');
		try {
			// When the suffix is not a number, neither assignment happens: storePort stays -1 and
			// host keeps its colon. -1 makes the store use the protocol's default port.
			storePort = colon > 0 ? Integer.parseInt(host.substring(colon + 1).trim()) : -1;
			host = colon > 0 ? host.substring(0, colon) : host;
		} catch (NumberFormatException e) {
			// no port given
		}
		this.storeHost = host == null ? null : host.trim();
		this.storeUser = user;
		this.storePassword = password;
		this.folderName = folderName;
		this.storeProperties = properties;
		this.storeSsl = ssl;
		setTo(routeTo);
	}

	/**
	 * The mailbox account of the settings (protocol 'I' IMAP or 'P' POP3, local name the folder).
	 */
	public AddressUtils(SmtpSettings settings) {
		// The SMTP side keeps the defaults: localhost, port 25, no login.
		this();
		storeHost = settings.getHostName();
		storePort = settings.getPort();
		storeUser = settings.getLoginName();
		storePassword = settings.getPassword();
		folderName = settings.getLocalName();
		// Any protocol other than POP is treated as IMAP.
		protocol = settings.getProtocol() == SmtpSettings.PROTOCOL_POP ? "pop3" : "imap";
		storeSsl = settings.getEncryption() == SmtpSettings.SECURITY_SSL;
		storeTls = settings.getEncryption() == SmtpSettings.SECURITY_STARTTLS;
		timeout = settings.getTimeout();
		storeProperties = settings.toProperties();
	}

	// -------   ADDRESSES   -------

	public static boolean isNotEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * True for a single well formed address such as user@example.com or Name &lt;user@example.com&gt;.
	 */
	public static boolean isValidAddress(String s) {
		if (!isNotEmpty(s)) {
			return false;
		}
		try {
			InternetAddress a = new InternetAddress(s.trim(), true);
			// Strict parsing. The '@' must not be the first character.
			return a.getAddress().indexOf('@') > 0;
		} catch (AddressException e) {
			return false;
		}
	}

	public static boolean isValidEmail(String s) {
		return isValidAddress(s);
	}

	/**
	 * The bare address of a header value such as Name &lt;user@example.com&gt;; the trimmed value
	 * itself if it does not parse.
	 */
	public static String extractAddress(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new InternetAddress(s.trim(), false).getAddress();
		} catch (AddressException e) {
			return s.trim();
		}
	}

	public static String cleanAddress(String s) {
		return extractAddress(s);
	}

	/**
	 * The bare address in lower case.
	 */
	public static String normalizeAddress(String s) {
		String a = extractAddress(s);
		return a == null ? null : a.toLowerCase();
	}

	public static String normalize(String s) {
		return normalizeAddress(s);
	}

	public static boolean isNumeric(String s) {
		return FileUtils2.isNumeric(s);
	}

	/** A random number of 9 or 10 digits, in steps below {@link #BASE_VALUE}. */
	public static String generateNumber() {
		// The first draw is shifted past the second: 1234 and 567 give 123400567.
		return String.valueOf(FileUtils2.randomInt(1000, 9999) * BASE_VALUE + FileUtils2.randomInt(0, BASE_VALUE - 1));
	}

	/**
	 * A header value without its enclosing double quotes (unless kept), its encoded words decoded.
	 */
	public static String decodeHeader(String value, boolean keepQuotes) {
		if (value == null) {
			return null;
		}
		String s = MimeUtility.unfold(value);
		// The length check keeps a lone quote character as it is. Quotes are removed before
		// decoding, so encoded words inside them are decoded too.
		if (!keepQuotes && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1).replace("\\\"", "\"");
		}
		try {
			return MimeUtility.decodeText(s);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The address in its written form, with its personal name if it has one.
	 */
	public static String formatAddress(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new InternetAddress(s.trim(), false).toUnicodeString();
		} catch (AddressException e) {
			return s.trim();
		}
	}

	/**
	 * The base MIME type of a Content-Type value, in lower case, without its parameters.
	 */
	public static String extractMimeType(String contentType) {
		try {
			return new ContentType(contentType).getBaseType().toLowerCase();
		} catch (Exception e) {
			// Falls back to the text before the first ';', so "text/plain; x" gives "text/plain".
			int semi = contentType.indexOf(';');
			return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
		}
	}

	/**
	 * The addresses of the non empty entries that parse; null for a null array.
	 */
	public static Address[] parseAddresses(String[] values) {
		if (values == null) {
			return null;
		}
		List<Address> list = new ArrayList<Address>();
		for (String v : values) {
			if (isNotEmpty(v)) {
				try {
					list.add(new InternetAddress(v.trim(), false));
				} catch (AddressException e) {
					// Entries that do not parse are logged and skipped, so the array can be
					// shorter than the input, or empty.
					PerfLog.log3(PerfLog.WARN, AddressUtils.class.getName(), e.getMessage());
				}
			}
		}
		return list.toArray(new Address[list.size()]);
	}

	/**
	 * The addresses of a comma separated list; null if it does not parse.
	 */
	public static InternetAddress[] parseAddresses(String list) {
		try {
			return InternetAddress.parse(list, false);
		} catch (AddressException e) {
			// Null on a parse error, unlike an empty array for a list with no addresses.
			return null;
		}
	}

	// -------   MESSAGES   -------

	private static Session defaultSession() {
		// A fresh session with empty properties, used only for parsing.
		return Session.getInstance(new Properties());
	}

	public static MimeMessage parseMessage(InputStream in) throws MessagingException {
		return new MimeMessage(defaultSession(), in);
	}

	public static MimeMessage loadMessage(File file) throws IOException, MessagingException {
		try (InputStream in = new FileInputStream(file)) {
			return parseMessage(in);
		}
	}

	public static byte[] toBytes(MimeMessage msg) throws MessagingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			msg.writeTo(out);
		} catch (IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		return out.toByteArray();
	}

	public static byte[] messageToBytes(MimeMessage msg) throws MessagingException {
		return toBytes(msg);
	}

	public static void writeMessage(MimeMessage msg, File file) throws IOException, MessagingException {
		try (OutputStream out = new FileOutputStream(file)) {
			msg.writeTo(out);
		}
	}

	public static void saveMessage(MimeMessage msg, File file) throws IOException, MessagingException {
		writeMessage(msg, file);
	}

	/**
	 * The message of the file rebuilt as a multipart message: its body followed by the files attached.
	 */
	public MimeMessage buildMessage(File file, List<File> attachments) throws IOException, MessagingException {
		MimeMessage original = loadMessage(file);
		MimeMessage msg = new MimeMessage(getSession());
		// Content headers are left out because the new body is multipart and setContent with
		// saveChanges writes its own.
		Enumeration<?> lines = original.getNonMatchingHeaderLines(new String[] { "Content-Type", "Content-Transfer-Encoding",
				"Content-Disposition", "MIME-Version" });
		while (lines.hasMoreElements()) {
			msg.addHeaderLine((String) lines.nextElement());
		}
		MimeBodyPart body = new MimeBodyPart();
		// The original body, whatever its type, becomes the first part.
		body.setDataHandler(original.getDataHandler());
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(body);
		for (File f : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(f);
			mp.addBodyPart(part);
		}
		msg.setContent(mp);
		msg.saveChanges();
		return msg;
	}

	/**
	 * The attachments (parts with a file name) of the message, with their bytes unless skipContent.
	 * 
	 * @param recursive also the parts of nested multiparts and attached messages
	 */
	public static List<MailPart> extractParts(MimeMessage msg, boolean skipContent, boolean recursive)
			throws MessagingException, IOException {
		List<MailPart> all = new ArrayList<MailPart>();
		collect(msg, all, recursive, !skipContent);
		List<MailPart> parts = new ArrayList<MailPart>();
		for (MailPart p : all) {
			// collect adds every part; only those with a non-empty file name are kept.
			if (p.getFilename().length() > 0) {
				parts.add(p);
			}
		}
		return parts;
	}

	/**
	 * Adds every body part of the message to the vector, without its bytes.
	 * 
	 * @return the number of parts added
	 */
	public static int collectParts(MimeMessage msg, Vector parts, boolean recursive) throws MessagingException, IOException {
		int before = parts.size();
		collect(msg, parts, recursive, false);
		return parts.size() - before;
	}

	private static void collect(Part part, List<MailPart> out, boolean recursive, boolean load) throws MessagingException, IOException {
		// A message that is not multipart yields no parts, even if its single body has a file
		// name.
		if (!part.isMimeType("multipart/*")) {
			return;
		}
		Multipart mp = (Multipart) part.getContent();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart bp = mp.getBodyPart(i);
			String name = bp.getFileName();
			byte[] bytes = null;
			// Bytes are read only for named parts and only when loading was requested.
			if (load && name != null) {
				try (InputStream in = bp.getInputStream()) {
					bytes = IOUtils.toByteArray(in);
				}
			}
			MailPart p = new MailPart(bp.getSize(), null, name, bytes);
			// The index is 1-based and counts across the whole output list. Nested parts and any
			// entries already in the list are included, so a non-empty vector continues from its
			// current size.
			p.setIndex(out.size() + 1);
			p.setPart(bp);
			p.setRawContentType(bp.getContentType());
			p.setContentType(extractMimeType(bp.getContentType()));
			p.setDecodedText(name);
			p.setMultipart(bp.isMimeType("multipart/*"));
			if (bp instanceof MimeBodyPart) {
				p.setEncoding(((MimeBodyPart) bp).getEncoding());
				p.setContentId(((MimeBodyPart) bp).getContentID());
			}
			p.loadHeaders(bp);
			p.setHeadersLoaded(true);
			out.add(p);
			if (recursive) {
				// An attached message is searched through its own content. Any other part is
				// passed back in and returns at once unless it is multipart. Nested parts land
				// right after their container.
				collect(bp.isMimeType("message/rfc822") ? (Part) bp.getContent() : bp, out, true, load);
			}
		}
	}

	// -------   SMTP   -------

	/**
	 * Tries to log in to the SMTP server with the account.
	 * 
	 * @return 1 if the server accepts it, 2 if it refuses it, 0 if the check could not be made (the
	 *         reason is appended to the buffer)
	 */
	public static int checkAddress(String host, int port, String user, String password, int timeout, StringBuffer buffer) {
		Properties props = new Properties();
		// Forcing auth makes connect actually log in with the account rather than just open the
		// connection.
		props.put("mail.smtp.auth", "true");
		// Both timeouts are in milliseconds.
		props.put("mail.smtp.connectiontimeout", "" + timeout);
		props.put("mail.smtp.timeout", "" + timeout);
		try {
			Transport t = Session.getInstance(props).getTransport("smtp");
			t.connect(host, port, user, password);
			t.close();
			return 1;
		} catch (AuthenticationFailedException e) {
			buffer.append(e.getMessage());
			return 2;
		} catch (MessagingException e) {
			buffer.append(e.getMessage());
			return 0;
		}
	}

	/** The SMTP account check of {@link #checkAddress(String, int, String, String, int, StringBuffer)}. */
	public static int fetchLines(String host, int port, String user, String password, int timeout, StringBuffer buffer) {
		return checkAddress(host, port, user, password, timeout, buffer);
	}

	/**
	 * Connects to the SMTP server and leaves again.
	 * 
	 * @return the seconds it took, -1 if it failed
	 */
	public int probe(String host, int port) {
		long start = System.currentTimeMillis();
		try {
			// The session's transport protocol is smtp or smtps according to ssl. Null credentials
			// connect without logging in.
			Transport t = getSession().getTransport();
			t.connect(host, port, null, null);
			t.close();
			// Whole seconds, truncated: a connect taking 800 ms returns 0, which does not mean
			// failure.
			return (int) ((System.currentTimeMillis() - start) / 1000);
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			return -1;
		}
	}

	// -------   STORE   -------

	/**
	 * Opens the mailbox of the account on the folder (INBOX when empty), read only when messages are
	 * kept; the password is read from its file when none is given.
	 */
	public static AddressUtils openStore(String host, String user, String folder, String folder2, String passwordFile,
			String password, String whiteFile, boolean startAtEnd, boolean keepMsg, boolean useNts, String iterationType,
			String purgeDays, List<File> files) throws MessagingException {
		// The file is read only when no password is given. Trimming drops a trailing line break.
		if (!isNotEmpty(password) && isNotEmpty(passwordFile)) {
			password = FileUtils2.readText(passwordFile);
			password = password == null ? null : password.trim();
		}
		// No SMTP account: auth is off and the SMTP host is null.
		AddressUtils store = new AddressUtils(host, user, password, folder, null, null, null, null, null, false);
		store.startAtEnd = startAtEnd;
		store.connect(store.protocol, false);
		// Messages are opened for writing only when they are not kept. Count 0 makes getMessages
		// return all of them.
		store.selectFolder(isNotEmpty(folder) ? folder : "INBOX", 0, !keepMsg);
		return store;
	}

	/**
	 * Connects to the mailbox of the account.
	 * 
	 * @param protocol imap or pop3 (SSL adds the s)
	 */
	public void connect(String protocol, boolean tls) throws MessagingException {
		this.protocol = protocol;
		// SSL switches to the imaps or pop3s provider. Every property key below must use that same
		// name, or the provider ignores it.
		String name = storeSsl ? protocol + "s" : protocol;
		Properties props = new Properties();
		if (storeProperties != null) {
			// The given properties go in first, so the STARTTLS and timeout values below override
			// them.
			props.putAll(storeProperties);
		}
		props.put("mail." + name + ".starttls.enable", "" + (tls || storeTls));
		if (timeout > 0) {
			props.put("mail." + name + ".connectiontimeout", "" + timeout);
			props.put("mail." + name + ".timeout", "" + timeout);
		}
		store = Session.getInstance(props, new CredentialAuthenticator(storeUser, storePassword)).getStore(name);
		// A storePort of -1 selects the protocol's default port.
		store.connect(storeHost, storePort, storeUser, storePassword);
	}

	/**
	 * Opens the folder; {@link #getMessages()} then returns its last count messages (all for 0).
	 */
	public void selectFolder(String name, int count, boolean readWrite) throws MessagingException {
		if (folder != null && folder.isOpen()) {
			// close(false) leaves messages marked deleted in place.
			folder.close(false);
		}
		folder = store.getFolder(name);
		folder.open(readWrite ? Folder.READ_WRITE : Folder.READ_ONLY);
		this.count = count;
	}

	/** The messages of the selected folder, fetched; the newest first when the store starts at the end. */
	public Message[] getMessages() throws MessagingException {
		int total = folder.getMessageCount();
		// Message numbers are 1-based and the range is inclusive. With 50 messages and count 10
		// this fetches 41 to 50. A count of 0, or one not below the total, fetches from 1. An
		// empty folder gets an empty array, because no valid range exists.
		Message[] msgs = total == 0 ? new Message[0] : folder.getMessages(count > 0 && count < total ? total - count + 1 : 1, total);
		FetchProfile profile = new FetchProfileFactory().createFetchProfile();
		if (profile != null) {
			// A null profile skips prefetching.
			folder.fetch(msgs, profile);
		}
		if (startAtEnd) {
			// Arrays.asList is a view of the array, so reversing the list reverses msgs in place.
			Collections.reverse(Arrays.asList(msgs));
		}
		return msgs;
	}

	/**
	 * Reads the last count messages of the account's folder and adds their subjects to the list.
	 * 
	 * @return the number of messages read
	 */
	public byte process(byte count, List<String> subjects) throws ServiceException {
		try {
			connect(protocol, false);
			// Opened read-only on the account's folder.
			selectFolder(folderName, count, false);
			Message[] msgs = getMessages();
			for (Message m : msgs) {
				subjects.add(m.getSubject());
			}
			return (byte) msgs.length;
		} catch (MessagingException e) {
			throw new ServiceException(e.getMessage(), e);
		} finally {
			// The store is closed on every path. A close failure is only logged, so it never
			// replaces the result or the original exception.
			try {
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			}
		}
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setFrom(String fromAddress) {
		setFromAddress(fromAddress);
	}

	public void setSender(String fromAddress) {
		setFromAddress(fromAddress);
	}

	public void setSenderName(String fromName) {
		this.fromName = fromName;
	}

	public void setFromName(String fromName) {
		setSenderName(fromName);
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Content-Transfer-Encoding of the text part; the mail library chooses one if none is set.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The mail session for the SMTP host, port, account and security of these settings.
	 */
	public Session getSession() {
		// Built once on first use; later calls reuse it.
		if (session == null) {
			Properties props = new Properties();
			String protocol = ssl ? "smtps" : "smtp";
			props.put("mail.transport.protocol", protocol);
			props.put("mail." + protocol + ".host", host);
			props.put("mail." + protocol + ".port", "" + port);
			props.put("mail." + protocol + ".auth", "" + auth);
			props.put("mail." + protocol + ".starttls.enable", "" + tls);
			// With tls set, STARTTLS is also required: the connection fails if the server does not
			// offer it.
			props.put("mail." + protocol + ".starttls.required", "" + tls);
			session = Session.getInstance(props);
		}
		return session;
	}

	/**
	 * Builds the message from the settings' sender, reply address and charset.
	 * 
	 * @param attachments File or path name of each file to attach; may be null
	 */
	private MimeMessage buildMessage(String from, String to, String cc, String bcc, String subject, String body, boolean html,
			List<?> attachments) throws MessagingException {
		MimeMessage msg = new MimeMessage(getSession());
		try {
			if (isNotEmpty(from)) {
				// An explicit sender wins over the one set by setFrom. The personal name is
				// encoded with the charset; an unknown charset surfaces as a MessagingException.
				msg.setFrom(new InternetAddress(from, fromName, charset));
			} else if (isNotEmpty(fromAddress)) {
				msg.setFrom(new InternetAddress(fromAddress, fromName, charset));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		if (isNotEmpty(replyTo)) {
			msg.setReplyTo(InternetAddress.parse(replyTo, false));
		}
		// An explicit recipient wins over the one set by setTo.
		if (isNotEmpty(to)) {
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
		} else if (isNotEmpty(this.to)) {
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(this.to, false));
		}
		if (isNotEmpty(cc)) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
		}
		if (isNotEmpty(bcc)) {
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
		}
		msg.setSubject(subject, charset);
		msg.setSentDate(new Date());

		MimeBodyPart text = new MimeBodyPart();
		// A null body is sent as empty text.
		text.setText(body == null ? "" : body, charset, html ? "html" : "plain");
		// A Content-Transfer-Encoding already set is kept when headers are updated, instead of one
		// the library would pick.
		if (encoding != null && encoding.trim().length() > 0) {
			text.setHeader("Content-Transfer-Encoding", encoding);
		}
		// The message is always multipart, even with no attachments.
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(text);
		if (attachments != null) {
			for (Object a : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				try {
					// Entries that are not a File are taken as path names through toString.
					part.attachFile(a instanceof File ? (File) a : new File(a.toString()));
				} catch (IOException e) {
					throw new MessagingException(e.getMessage(), e);
				}
				mp.addBodyPart(part);
			}
		}
		// Headers are not updated here; callers call saveChanges when they need it.
		msg.setContent(mp);
		return msg;
	}

	/**
	 * The message as {@link #send(String, String, String, String, String, boolean, List)} builds it,
	 * with its headers updated (Message-ID, MIME) when saveChanges is set.
	 */
	public MimeMessage buildMessage(String from, String to, String cc, String subject, String body, boolean html,
			List<?> attachments, boolean saveChanges) throws MessagingException {
		MimeMessage msg = buildMessage(from, to, cc, null, subject, body, html, attachments);
		if (saveChanges) {
			msg.saveChanges();
		}
		return msg;
	}

	/**
	 * Sends the mail through the SMTP server of these settings.
	 * 
	 * @throws CodedException if it cannot be built or sent
	 */
	private void deliver(String from, String to, String cc, String bcc, String subject, String body, boolean html,
			List<?> attachments) throws CodedException {
		try {
			MimeMessage msg = buildMessage(from, to, cc, bcc, subject, body, html, attachments);
			// Transport.sendMessage does not call saveChanges itself, so Message-ID and MIME
			// headers are set here first.
			msg.saveChanges();
			send(msg, msg.getAllRecipients());
		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			throw new CodedException(e.getMessage(), e);
		}
	}

	public void send(String to, String cc, String bcc, String body, String subject) throws CodedException {
		deliver(null, to, cc, bcc, subject, body, false, null);
	}

	public void sendMail(String to, String cc, String bcc, String subject, String body) throws CodedException {
		deliver(null, to, cc, bcc, subject, body, false, null);
	}

	public void send(String to, String cc, String bcc, String subject, String body, boolean html) throws CodedException {
		deliver(null, to, cc, bcc, subject, body, html, null);
	}

	/**
	 * An empty sender or recipient stands for the one that was set (setFrom, setTo).
	 */
	public void send(String from, String to, String cc, String subject, String body, boolean html, List<?> attachments)
			throws CodedException {
		deliver(from, to, cc, null, subject, body, html, attachments);
	}

	/**
	 * Sends a message as it stands to the given recipients through the SMTP server of these settings.
	 *
	 * @return true when the server took it
	 */
	public boolean send(MimeMessage message, Address[] recipients) throws MailException {
		try {
			Transport t = getSession().getTransport();
			try {
				// Credentials are passed only when auth is on.
				t.connect(host, port, auth ? user : null, auth ? password : null);
				t.sendMessage(message, recipients);
			} finally {
				// Closed even when sending fails.
				t.close();
			}
			return true;
		} catch (MessagingException e) {
			throw new MailException(e.getMessage(), e);
		}
	}

	public static MimeMessage parseMessage(byte[] data) {
		try {
			return parseMessage(new java.io.ByteArrayInputStream(data));
		} catch (MessagingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The decoded Subject of the message, or null. */
	public static String extractSubject(MimeMessage message) {
		try {
			return message.getSubject();
		} catch (MessagingException e) {
			return null;
		}
	}

	/**
	 * Sends a raw message with the built-in SMTP client to each of its To, Cc and Bcc recipients, the
	 * From address being the envelope sender: through the smart host ("host[:port]") when one is given,
	 * else to the mail servers of each recipient's domain.
	 */
	public static void relay(String smarthost, EmailMessage message, boolean tls) throws MailException {
		// A message that does not parse throws IllegalArgumentException here, outside the
		// MailException handling.
		MimeMessage msg = parseMessage(message.getContent());
		try {
			Address[] from = msg.getFrom();
			// With no From address, the envelope sender is empty.
			String sender = from == null || from.length == 0 ? "" : ((InternetAddress) from[0]).getAddress();
			Address[] recipients = msg.getAllRecipients();
			// getAllRecipients returns null when the message has no To, Cc or Bcc.
			if (recipients == null) {
				throw new MailException(1, "No recipients");
			}
			// Each recipient is delivered on its own. A failure stops the rest, and earlier
			// recipients are already served.
			for (Address a : recipients) {
				String recipient = ((InternetAddress) a).getAddress();
				if (isNotEmpty(smarthost)) {
					new SmtpClient().deliverMessage(smarthost, message, recipient, sender, tls);
				} else {
					relayTo(message, recipient, sender);
				}
			}
		} catch (MessagingException e) {
			throw new MailException(e.getMessage(), e);
		} catch (MailException e) {
			throw e;
		} catch (CodedException e) {
			throw new MailException(e.getMessage(), e);
		}
	}

	/** Delivers a raw message to one recipient at the mail servers of its domain. */
	public static void relayTo(EmailMessage message, String recipient, String from) throws MailException {
		try {
			new SmtpClient().deliver(message, recipient, from);
		} catch (MailException e) {
			throw e;
		} catch (CodedException e) {
			throw new MailException(e.getMessage(), e);
		}
	}
}
