package com.velronia.mail.attach;

import com.velronia.auth.SmtpClient;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mail address helpers, MIME message reading and writing, and the SMTP settings of an outgoing mail
 * with its sending (host, account, security; sender, recipients, charset).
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

	public AddressUtils() {
		this("localhost", "", "", false, false, false);
	}

	/**
	 * @param host SMTP host, optionally followed by ':' and the port
	 */
	public AddressUtils(String host, String user, String password, boolean auth, boolean tls, boolean ssl) {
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
					PerfLog.log3(30000, AddressUtils.class.getName(), e.getMessage());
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
			return null;
		}
	}

	// -------   MESSAGES   -------

	private static Session defaultSession() {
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

	// -------   SMTP   -------

	/**
	 * Tries to log in to the SMTP server with the account.
	 * 
	 * @return 1 if the server accepts it, 2 if it refuses it, 0 if the check could not be made (the
	 *         reason is appended to the buffer)
	 */
	public static int checkAddress(String host, int port, String user, String password, int timeout, StringBuffer buffer) {
		Properties props = new Properties();
		props.put("mail.smtp.auth", "true");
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
		if (session == null) {
			Properties props = new Properties();
			String protocol = ssl ? "smtps" : "smtp";
			props.put("mail.transport.protocol", protocol);
			props.put("mail." + protocol + ".host", host);
			props.put("mail." + protocol + ".port", "" + port);
			props.put("mail." + protocol + ".auth", "" + auth);
			props.put("mail." + protocol + ".starttls.enable", "" + tls);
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
		text.setText(body == null ? "" : body, charset, html ? "html" : "plain");
		if (encoding != null && encoding.trim().length() > 0) {
			text.setHeader("Content-Transfer-Encoding", encoding);
		}
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(text);
		if (attachments != null) {
			for (Object a : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				try {
					part.attachFile(a instanceof File ? (File) a : new File(a.toString()));
				} catch (IOException e) {
					throw new MessagingException(e.getMessage(), e);
				}
				mp.addBodyPart(part);
			}
		}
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
			msg.saveChanges();
			send(msg, msg.getAllRecipients());
		} catch (MessagingException e) {
			PerfLog.log2(40000, this, e.getMessage(), e);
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
				t.connect(host, port, auth ? user : null, auth ? password : null);
				t.sendMessage(message, recipients);
			} finally {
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
		MimeMessage msg = parseMessage(message.getContent());
		try {
			Address[] from = msg.getFrom();
			String sender = from == null || from.length == 0 ? "" : ((InternetAddress) from[0]).getAddress();
			Address[] recipients = msg.getAllRecipients();
			if (recipients == null) {
				throw new MailException(1, "No recipients");
			}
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
