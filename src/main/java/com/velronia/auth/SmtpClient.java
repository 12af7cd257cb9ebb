package com.velronia.auth;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.mail.attach.MailException;
import com.velronia.util.FileUtils2;
import com.velronia.cache2.DnsLookup;
import com.velronia.cache2.DnsRecord;
import com.velronia.core.net.delivery.stream.SmtpOutputWriter;
import com.velronia.license.log.PerfLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import unnamed.StringDecoder;

/**
 * SmtpClient connects to an SMTP server and delivers Email messages.
 *
 */

public class SmtpClient extends SmtpConnection {


	protected int capabilities;

	/** Flag to indicated if TLS became active or not */
	protected boolean tlsActive = false;

	/** Send recipient.
	 *
	 * @param to the email address of the recipient.
	 * @return true if the reply code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean sendRecipient(String to) throws IOException {
		return ReplyCodes.isPositive(transmit((StringDecoder.decode("") + to + StringDecoder.decode(""))));
	}

	/**
	 * Send the HELO command to the server.
	 * @param fromHost the host name to say HELO with.
	 * @return true if the response code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean checkHost(String fromHost) throws IOException {
		return ReplyCodes.isPositive(helo(fromHost));
	}

	/**
	 * Send the EHLO command to the server.
	 * @param fromHost the host name to say HELO with.
	 * @return true if the response code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean checkEhloHost(String fromHost) throws IOException {
		return ReplyCodes.isPositive(ehlo(fromHost));
	}


	public static String decodeHeader(String headerValue) {
		if (headerValue == null)
			return "";

		String temp = System.getProperty(StringDecoder.decode(""), "");
		if (temp.equalsIgnoreCase(StringDecoder.decode(""))) {
			try {
				headerValue = MimeUtility.decodeText(headerValue);
			} catch (UnsupportedEncodingException e) {
				PerfLog.log3(PerfLog.WARN, StringDecoder.decode(""), StringDecoder.decode("") + headerValue + StringDecoder.decode("") + e.getMessage());
			}
		}
		return headerValue;
	}

	/**
	 * Returns the value of a header found in the raw message data. When the
	 * headers cannot be parsed, the data is scanned line by line and the whole
	 * matching header line is returned.
	 *
	 * @param headerName a string such as To, From. etc
	 * @param data the raw message data.
	 * @return the header value from the email data or a blank string is not found
	 */
	public static String getHeaderValue(String headerName, String data) {
		try {
			InternetHeaders internetHeader = new InternetHeaders(FileUtils2.toInputStream(data));
			String temp = internetHeader.getHeader(headerName, StringDecoder.decode(""));
			return decodeHeader(temp);

		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.WARN, StringDecoder.decode(""), StringDecoder.decode("") + headerName + StringDecoder.decode(""));
		}

		LineNumberReader reader = new LineNumberReader(new StringReader(data));

		if (headerName == null)
			return "";

		if (headerName.endsWith(StringDecoder.decode("")))
			headerName = headerName.toLowerCase();
		else
			headerName = headerName.toLowerCase() + StringDecoder.decode("");

		for(int i = 0; i < 1000; i++) {
			String line;
			try {
				line = reader.readLine();
				if (line == null)
					break;
			} catch (IOException e) {
				return "";
			}

			if (line.toLowerCase().startsWith(headerName))
				return line;
		}
		return "";
	}

	/**
	 * Greets the server with EHLO and falls back to HELO.
	 * @return true if the server accepted the greeting, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean canConnect() throws IOException {
		String fromHost = System.getProperty(StringDecoder.decode(""), "");

		if (fromHost == null || fromHost.trim().length() == 0)
			fromHost = getLocalHost().getHostName();

		if (fromHost == null)
			return false;

		int temp = ehlo(fromHost);
		if (!ReplyCodes.isPositive(temp))
			return ReplyCodes.isPositive(helo(fromHost));
		else {
			boolean foo = ReplyCodes.isPositive(temp);
			if (foo)
				capabilities = 1;
			return foo;
		}
	}

	/**
	 * Send a SMTP command.
	 * @param command the command to be sent.
	 * @return true if the response code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean sendCommand(Route command) throws IOException {
		return ReplyCodes.isPositive(transmit(command.toString()));
	}

	/**
	 * Sends a command the same way as the sender address is sent.
	 * @param command the command to be sent.
	 * @return true if the response code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean sendFromCommand(Route command) throws IOException {
		return ReplyCodes.isPositive(submit(command.toString()));
	}

	/**
	 * Send the MAIL FROM: command.
	 * @param from Email address who the mail is coming from.
	 * @return true if the response code is positive, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean sendMailFrom(String from) throws IOException {
		return ReplyCodes.isPositive(submit(StringDecoder.decode("") + from + StringDecoder.decode("")));
	}

	/**
	 * Sends the sender, all recipients and then the message.
	 * @param from the envelope sender.
	 * @param recipients the envelope recipients.
	 * @param message the message to write.
	 * @return false if the sender or every recipient was refused, otherwise the
	 * result of writing the message.
	 * @exception IOException on IO error.
	 */
	public boolean sendMessage(String from, String[] recipients, EmailMessage message) throws IOException {
		boolean anyAccepted = false;
		if (!sendMailFrom(from))
			return false;

		for(int i = 0; i < recipients.length; i++) {
			if (sendRecipient(recipients[i]))
				anyAccepted = true;
		}
		if (!anyAccepted)
			return false;
		return writeMessage(message);
	}

	/**
	 * Checks an address on the server.
	 * @param address the address to check.
	 * @return true if the server replied with 250 or 251.
	 * @exception IOException on IO error.
	 */
	public boolean verifyAddress(String address) throws IOException {
		int code;
		if ((code = vrfy(address)) != 250 && code != 251)
			return false;
		return true;
	}

	/**
	 * Returns an output stream for sending a message.
	 * @return an output stream.
	 * @exception IOException on IO error.
	 */
	public Writer openDataWriter() throws IOException {
		if (!ReplyCodes.isIntermediate(data()))
			return (null);
		return new SmtpOutputWriter(dataOutput);
	}
	
	/**
	 * Writes the message to the output stream.
	 * @return true if positive reply, false otherwise.
	 * @exception IOException on IO error.
	 * @see #sendMailFrom
	 * @see #sendRecipient
	 */
	public boolean writeMessage(EmailMessage message) throws IOException {

		if (!ReplyCodes.isIntermediate(data()))
			return false;

		BufferedOutputStream out = new BufferedOutputStream(outputStream);
		message.writeDotStuffed(out);
		out.flush();
		return (isPositiveReply());
	}

	public String readReply() throws IOException {
		if (ReplyCodes.isPositive(readResponse())) {
			return getReplyText();
		}
		return null;
	}	

	public String sendAndReadReply(String line) throws IOException
	{
		if (ReplyCodes.isPositive(sendLine(line)))
			return getReplyText();
		else
			return null;
	}

	
	
	public String getDomainPart(String recipient) {
		if (recipient == null || recipient.trim().length() == 0)
			return "";
		int offset = recipient.indexOf(StringDecoder.decode(""));
		if (offset < 0)
			return "";
		return recipient.substring(offset + 1, recipient.length());
	}

	/**
	 * Returns an integer between 1 and 4 indicating why the message could not be sent.
	 * A value of 0 = a success.
	 * A value of 1 = mail from problem.
	 * A value of 2 = recipient problem.
	 * A value of 3 = data writing problem.
	 * A value of 4 - Requires TLS
	 * 
	 * @param recipient the actual recipient. It is the real address of the recipient and does not have
	 * to match the "Recipient" header in the email message.
	 * @param from - the email address who is supposed to be the sender of the email
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @return 0 if everything went fine or an integer between 1 and 4 indicating the nature of the problem.
	 * @exception IOException on IO error.
	 */
	public int sendMailStatus(String from, String recipient, EmailMessage message) throws IOException {
		if (!sendMailFrom(from))
			return 1;

		if (message.getTlsPolicy() == 1
				&& !tlsActive) {
			// We will simulate the error that TLS is not supported.
			errorFlag = true;
			lastReplyText = "";
			lastReplyCode = 554;
			return 4;
		}
		
		if (!sendRecipient(recipient))
			return 2;

		if (writeMessage(message)) {
			return 0;
		}
		return 3;
	}
	
	public boolean sendData(EmailMessage message) throws IOException {

		Writer output;
		if ((output = openDataWriter()) == null) {
			return (false);
		}

		// Send the stream in chunks
		int outputChunkSize = 0x1000;
		
		int messageLength = message.getContent().length;
		String encoding = message.getEncoding();

		if (encoding == null || encoding.isEmpty())
			encoding = SmtpConnection.ENCODING;
		
		for(int i = 0; i < messageLength; ) {
			int len = i + outputChunkSize < messageLength ? outputChunkSize : messageLength - i;
			output.write(new String(message.getContent(), i, len, encoding));
			i += outputChunkSize;
		}

		output.close();
		return (isPositiveReply());
	}

	/**
	 * Sets the {@link #capabilities} variable.
	 */
	protected void parseExtensions() {

		String temp = getReplyText(); //replies
		capabilities = 3;

		LineNumberReader lnr = new LineNumberReader(new StringReader(temp));

		String line = null;
		for(;;) {
			try {
				line = lnr.readLine();
			} catch (IOException e) {
				return;
			}
			if (line == null)
				return;
			line = line.toUpperCase();

			if (line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))) {
				if (line.indexOf(StringDecoder.decode("")) > 0 )
					capabilities |= 8;

				if (line.indexOf(StringDecoder.decode("")) > 0 )
					capabilities |= 0x10;

				if (line.indexOf(StringDecoder.decode("")) > 0 )
					capabilities |= 0x20;
			}

			if (line.indexOf(StringDecoder.decode("")) < 0 )
				continue;

			capabilities |= 4;
		}
	}

	
	/**
	 * Greets the server with EHLO and reads the extensions it announces.
	 * @return true on success, false otherwise.
	 * @exception IOException on IO error.
	 */
	public boolean sendEhlo() throws IOException {
		String fromHost = System.getProperty(StringDecoder.decode(""), "");

		if (fromHost == null || fromHost.trim().length() == 0)
			fromHost = getLocalHost().getHostName();

		if (fromHost == null)
			return false;

		boolean foo = ReplyCodes.isPositive(ehlo(fromHost));
		if (foo)
			parseExtensions();
		
		return foo;
	}
	
	/**
	 * Checks a list of recipients against a smart host.
	 *
	 * @param smarthost the SMTP server to ask
	 * @param smartHostPort the port to connect to
	 * @param recipientsVector the addresses to check.
	 * @param fromAddress - this is the envelope from address.
	 * @param performTLS if set to true, STARTTLS is tried when the server offers it.
	 * @return an array of numbers indicating the status of each recipient. The possible values are:
	 * <code>-2 = the FROM address is not accepted. This needs to be acceptable to the smart host</code><br>
	 * <code>-3 = the recipient is not accepted.</code><br>
	 * <code>1 = everything went well</code>
	 *
	 * @return an array of size 0 if nothing was processed.
	 */
	public int[] verifyRecipients(
			String smarthost, int smartHostPort, List<String> recipientsVector, String fromAddress,
			boolean performTLS) throws CodedException{

		if (recipientsVector == null || recipientsVector.size() == 0)
			return new int[0];

		String hostName;

		int[] results = new int[recipientsVector.size()];

		try {
			try {
				setTimeout(10000);
				connect(smarthost, smartHostPort);
			} catch (IOException e) {
				throw new MailException(2, 0, 
						StringDecoder.decode("") + smarthost + StringDecoder.decode(""));
			}
			if (!ReplyCodes.isPositive(getReplyCode())) {
				disconnect();
				// The getresponse code is accurate here!
				throw new MailException(2, getReplyCode(),
						StringDecoder.decode("") + smarthost + StringDecoder.decode(""));
			}

			if (!sendEhlo()) {
				if (!canConnect()) {
					disconnect();
					throw new MailException(1, StringDecoder.decode(""));
				}
				capabilities = 1;
			} else {
				capabilities = 3;
				if ((hostName = getReplyText()) != null) {
					hostName = hostName.toLowerCase();
					int loc;
					if (performTLS &&
							(loc = hostName.indexOf(StringDecoder.decode(""))) >= 0) {
						capabilities |= 4;
						// Start over without TLS when the handshake fails.
						boolean temp = startTls(smarthost, null, fromAddress, false, null);
						if (!temp) {
							disconnect();
							return verifyRecipients(smarthost, smartHostPort, recipientsVector,
									fromAddress, false);
						}
					}
				}
			}

			if (!sendMailFrom(fromAddress)) {
				for(int i = 0; i < recipientsVector.size(); i++)
					results[i] = -2;
			} else {
				for(int i = 0; i < recipientsVector.size(); i++) {
					if (sendRecipient(recipientsVector.get(i)))
						results[i] = 1;
					else
						results[i] = -3;
				}
			}

			isCommandOk();

			disconnect();
		} catch (IOException e) {
			throw new CodedException(e.getMessage(), e);
		}

		return results;
	}

	/**
	 * Looks up the mail servers of the recipient's domain and tries them in turn
	 * until one accepts the message. A server that fails with a transient error
	 * is followed by the next one.
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @param recipient the email address to deliver the message to
	 * @param from the email address of the sender
	 * @throws CodedException on error with a detailed message.
	 */
	public void deliver(EmailMessage message, String recipient, String from) throws CodedException {
		String domain = getDomainPart(recipient);
		List list;
		String address;
		if ((list = DnsLookup.lookupRecords("", domain)).size() == 0
				&& System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))
				&& (address = DnsLookup.getInstance().lookupValue("", domain)) != null
				&& FileUtils2.isIpAddress(address)) {
			list.add(new DnsRecord(10, domain, domain, address));
		}
		if (list.size() == 0) {
			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
				throw new MailException(1, StringDecoder.decode("") + domain);
			}
			throw new MailException(2, StringDecoder.decode("") + domain);
		}
		MailException lastFailure = null;
		for(int i = 0; i < list.size(); i++) {
			String mailServer;
			if (!(mailServer = ((DnsRecord) list.get(i)).toString()).equals("")
					|| !System.getProperty(StringDecoder.decode(""), "").equals("")) {
				String ipAddress = ((DnsRecord) list.get(i)).getIpAddress();
				if (!System.getProperty(StringDecoder.decode(""), "").equals("") || ipAddress == null
						|| !ipAddress.equalsIgnoreCase(StringDecoder.decode(""))) {
					try {
						send(mailServer, message, recipient, from);
						return;
					} catch (MailException e) {
						if (e.getErrorCode2() != 2) {
							throw e;
						}
						lastFailure = e;
					}
				}
			}
		}
		if (lastFailure != null) {
			throw lastFailure;
		}
		throw new MailException(2, 0,
				StringDecoder.decode("") + domain + StringDecoder.decode(""));
	}

	/**
	 * Sends the message to the given server, trying TLS.
	 * @param smarthost the SMTP server to deliver to, optionally with a port
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @param recipient the user to send the email to.
	 * @param from the email address of the sender. This goes in the envelope, not necessarily
	 * the "From" header.
	 * @exception CodedException on error with a detailed message.
	 */
	public void send(String smarthost, EmailMessage message,
			String recipient, String from) throws CodedException {	
		deliverMessage(smarthost, message, recipient, from, true);
	}

	public static void main(String[] args) {
		SmtpClient s = new SmtpClient();
		
		try {
			String m = FileUtils2.readFile(StringDecoder.decode(""));
			s.send(StringDecoder.decode(""), 
					new EmailMessage(m.getBytes()), StringDecoder.decode(""), "");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Connects to the server (port 25 unless the host names one), greets it,
	 * optionally switches to TLS and sends the message.
	 * @param smarthost the SMTP server to deliver to
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @param recipient the email address to deliver the message to
	 * @param from the email address of the sender. This goes in the envelope, not necessarily
	 * the "From" header.
	 * @param performTLS if set to true, the method will try TLS. Otherwise it will
	 * not try to make a encrypted SMTP connection.
	 * @throws CodedException on error with a detailed message.
	 */
	public void deliverMessage(String smarthost, EmailMessage message,
			String recipient, String from, boolean performTLS) throws CodedException {

		String domain = getDomainPart(recipient);

		String server = smarthost;
		Addr addr = new Addr(server, 25); // Here we find the by passed port, if any.
		
		int smartHostPort = addr.port;
		smarthost = addr.host;

		boolean recordSoftFailureForStatistics = false;
		boolean tlsUsed = false;
		TlsLogInfo tlsLogInfo = new TlsLogInfo();
		tlsLogInfo.message = "";
		tlsLogInfo.status = 1;

		int stage = 1;
		try {
			try {
				String temp = System.getProperty(StringDecoder.decode(""), "0");
				double timeout = Double.parseDouble(temp);
				timeout =  timeout * 60000;
				setTimeout((int) timeout);
				
				connect(smarthost, smartHostPort);
			} catch (IOException e) {
				logOutgoing(smarthost, message, recipient, from, StringDecoder.decode("") + smartHostPort);
				MailException connectFailure = new MailException(2, 1004,
						StringDecoder.decode("") + domain + 
						StringDecoder.decode("") + smarthost + StringDecoder.decode("") + 
						smartHostPort + StringDecoder.decode("") + e.getMessage());
				connectFailure.setDetail(smarthost);
				connectFailure.setPosition(smartHostPort);
				connectFailure.setValue(getReplyText());
				throw connectFailure;
			}

			if (!ReplyCodes.isPositive(getReplyCode())) {
				stage = 2;
				disconnect();
				logOutgoing(smarthost, message, recipient, from, StringDecoder.decode(""));
				MailException temp0 = new MailException(2, 1005,
						StringDecoder.decode("") + domain + 
						StringDecoder.decode("") + smarthost + StringDecoder.decode("") + 
						smartHostPort + StringDecoder.decode("") + getReplyText());
				temp0.setDetail(smarthost);
				temp0.setPosition(smartHostPort);
				temp0.setValue(getReplyText());
				throw temp0;
			}

			stage = 3;
			if (!sendEhlo()) {
				stage = 4;
				if (!canConnect()) {
					stage = 5;
					disconnect();
					logOutgoing(smarthost, message, recipient, from, StringDecoder.decode(""));
					MailException temp1 = new MailException(1, 1006,
							StringDecoder.decode(""));

					temp1.setDetail(smarthost);
					temp1.setPosition(smartHostPort);
					temp1.setValue(getReplyText());

					throw temp1;
				}
				capabilities = 1;				
			} else {
				boolean smarthostExtendedHello = ((capabilities & 4) == 4);
				if (smarthostExtendedHello && performTLS) {
					TlsLogInfo tlsAttemptInfo = new TlsLogInfo();
					boolean tlsDone = startTls(smarthost, recipient, from, message.getTlsPolicy() == 1, tlsAttemptInfo);
					if (!tlsDone) {
						stage = 6;
						if (message.getTlsPolicy() == 1) {
							logOutgoing(smarthost, message, recipient, from, tlsAttemptInfo.message);

							MailException temp2 = new MailException(1, 
									1014, StringDecoder.decode(""),
									tlsAttemptInfo.cause);
							temp2.setDetail(smarthost);
							temp2.setPosition(smartHostPort);
							temp2.setValue(tlsAttemptInfo.message);
							TlsStatistics.getInstance().recordTlsFailure(from, recipient, smarthost, tlsAttemptInfo);

							try {
								isCommandOk();
							} catch (Throwable e) {
							}	finally {
								disconnect();
							}
							throw temp2;
						} else {
							disconnect();
							TlsStatistics.getInstance().recordTlsFailure(from, recipient, smarthost, tlsAttemptInfo);
							deliverMessage(server, message, recipient, from, false);
							return;
						}
					}

					if (message.getTlsPolicy() == 1
							|| message.getTlsPolicy() == 2) {
						recordSoftFailureForStatistics = true;
						tlsUsed = true;
					}
				} else if (!smarthostExtendedHello && performTLS) {
					// There was no TLS although we wanted it
					if (message.getTlsPolicy() == 1) {
						logOutgoing(smarthost, message, recipient, from, StringDecoder.decode(""));
						MailException temp2 = new MailException(1, 
								1014, StringDecoder.decode(""));
						temp2.setDetail(smarthost);
						temp2.setPosition(smartHostPort);
						temp2.setValue(StringDecoder.decode(""));
						
						// Need this for reports
						TlsStatistics.getInstance().recordTlsFailure(from, recipient, smarthost, tlsLogInfo);
						isCommandOk();
						disconnect();
						throw temp2;
					} else {
						recordSoftFailureForStatistics = true;
						tlsUsed = false;
						EventDispatcher.getInstance().dispatch(recipient, from, null);
					}
				}
			}

			StringBuffer errorMesage = new StringBuffer();
			if (!verifyResponse(errorMesage)) {
				try {
					isCommandOk();
					disconnect();
				} catch (IOException e) {
					throw new CodedException(e.getMessage(), e);
				}
				// log it to log file
				logOutgoing(smarthost, message, recipient, from,
						StringDecoder.decode("") + errorMesage.toString());

					MailException temp10 = new MailException(1, 1007,
							StringDecoder.decode("") + errorMesage.toString());

					temp10.setDetail(smarthost);
					temp10.setPosition(smartHostPort);
					temp10.setValue(errorMesage.toString());
					throw temp10;
			}

			stage = 7;
			int sOutcome = sendMailStatus(from, recipient, message);
			if (sOutcome > 0) {
				String localErrorMessage = getReplyText();

				int GlobalErrorCode = getReplyCode();
				if (GlobalErrorCode == 554 && message.getTlsPolicy() == 1) {
					localErrorMessage = StringDecoder.decode("");
				}

				int failureCodeDesirable = 1;

				if (GlobalErrorCode == 421 || GlobalErrorCode == 441)
					failureCodeDesirable = 2;

				if (GlobalErrorCode == 451 || GlobalErrorCode == 450 || GlobalErrorCode == 452)
					failureCodeDesirable = 2;

				// this is to close the connection.
				try {
					isCommandOk();
					disconnect();
				} catch (IOException e) {
				}
				logOutgoing(smarthost, message, recipient, from, StringDecoder.decode("") + localErrorMessage);

				String failureDetail = "";
				
				int errorCode  = -1;
				if (sOutcome == 1) {
					errorCode = 1009;
					failureDetail = StringDecoder.decode("") + from + StringDecoder.decode("");
				}

				if (sOutcome == 2) {
					errorCode = 1010;
					failureDetail = StringDecoder.decode("") + recipient + StringDecoder.decode("");
				}

				if (sOutcome == 3) {
					errorCode = 1011;
				}

				if (sOutcome == 4) {
					errorCode = 1014;
					PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + from + StringDecoder.decode("") + recipient);
				}
				MailException temp0 = new MailException(failureCodeDesirable, errorCode, 
						StringDecoder.decode("") + localErrorMessage);

				temp0.setDetail(smarthost);
				temp0.setPosition(smartHostPort);
				temp0.setValue(failureDetail + localErrorMessage);
				throw temp0;
			}

			if (recordSoftFailureForStatistics) {
				// Identify the failure for TLS related activities
				TlsStatistics.getInstance().recordTlsResult(from, recipient, smarthost, tlsUsed, tlsLogInfo);
			}

			logDelivery(smarthost, message, recipient, from);

			stage = 8;

			isCommandOk();

			stage = 9;

			disconnect();
		} catch (IOException e) {

			MailException temp12;
			if (e instanceof TransientIOException)
				temp12 = new MailException(
						2, 1013, e.getMessage()); 
			else
				temp12 = new MailException(
						1, 1012, 
						StringDecoder.decode("") + e.getMessage());

			temp12.setDetail(smarthost);
			temp12.setPosition(smartHostPort);
			temp12.setValue(StringDecoder.decode("") + stage + StringDecoder.decode("") + e.getMessage());
			// Failures once the message was accepted are not reported.
			if (stage < 8)
				throw temp12;
		} // End Catch
	}

	/**
	 * Issues STARTTLS and wraps the current socket in an SSL socket.
	 * @param host the SMTP server, used for logging and, when TLS is required, for the certificate's host check
	 * @param recipient the recipient, may be null
	 * @param from the sender
	 * @param tlsRequired true if the message must be sent over TLS
	 * @param tlsLogInfo receives details of the attempt, may be null
	 * @return false if the handshake or the connection failed, true otherwise.
	 */
	private boolean startTls(String host, String recipient, String from, boolean tlsRequired, TlsLogInfo tlsLogInfo) {
		try {
			if (ReplyCodes.isPositive(requestStartTls())) {
				SSLSocketFactory socketFactory;
				if (!tlsRequired && System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
						.equals(StringDecoder.decode(""))) {
					TrustCaptureManager trustManager = new TrustCaptureManager();
					TrustManager[] managers = {trustManager};
					try {
						SSLContext context = SSLContext.getInstance("SSL");
						context.init(null, managers, new SecureRandom());
						socketFactory = context.getSocketFactory();
					} catch (Exception e) {
						PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + e.getMessage());
						socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}
					if (tlsLogInfo != null)
						tlsLogInfo.setServerCertificates(trustManager.getTrustState());
				} else {
					socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
				String hostAddress = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();
				SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, tlsRequired ? host : hostAddress, port, true);
				sslSocket.setUseClientMode(true);
				if (tlsRequired) {
					// the certificate must also be issued for the host
					SSLParameters parameters = sslSocket.getSSLParameters();
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(parameters);
				}
				plainSocket = socket;
				socket = sslSocket;
				resetStreams(true);
				sendEhlo();
				tlsActive = true;
				EventDispatcher.getInstance().dispatch(recipient, from,
						tlsLogInfo != null ? tlsLogInfo.getServerCertificates() : null);
			}
			return true;
		} catch (SSLHandshakeException e) {
			if (tlsLogInfo != null) {
				if (tlsRequired) {
					tlsLogInfo.message = StringDecoder.decode("") + AddressUtils.formatAddress(recipient)
							+ StringDecoder.decode("") + e.getMessage();
				} else {
					tlsLogInfo.message = e.getMessage();
				}
				tlsLogInfo.status = 4;
				tlsLogInfo.cause = e;
			}
			return false;
		} catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this,
					StringDecoder.decode("") + host + StringDecoder.decode("") + (recipient == null ? "" : recipient)
					+ StringDecoder.decode("") + from + StringDecoder.decode("") + e.getMessage());
			if (tlsLogInfo != null) {
				tlsLogInfo.message = e.getMessage();
				tlsLogInfo.status = 6;
				tlsLogInfo.cause = e;
			}
			return false;
		}
	}

	/**
	 * Logs a delivery attempt that did not go through.
	 * @param smarthost the SMTP server to deliver to
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @param recipient the email address to deliver the message to
	 * @param from the email address of the sender
	 * @param estHeader details of the attempt
	 */
	public void logOutgoing(String smarthost, EmailMessage message,
			String recipient, String from, String estHeader){

		if (!PerfLog.isDebugEnabled2(""))
			return;

		String esmtpSpecified = "";
		String mailFrom = message.getHeaderText();

		if (mailFrom != null) {
			esmtpSpecified = getHeaderValue(StringDecoder.decode(""), mailFrom);
		}

		String logMessage = 
				StringDecoder.decode("") + FileUtils2.pad(sessionId + "", 10, (char) 32) + 
				StringDecoder.decode("") + smarthost + StringDecoder.decode("") + recipient + 
				StringDecoder.decode("") + from + StringDecoder.decode("") + 
				message.getContent().length +
				StringDecoder.decode("") + estHeader + StringDecoder.decode("") + esmtpSpecified;

		PerfLog.log3(PerfLog.DEBUG, "", logMessage);

		DeliveryLogger.getInstance().logOutgoing(smarthost, message, recipient, from, estHeader);
	}

	/**
	 * Logs a completed delivery.
	 * @param smarthost the SMTP server to deliver to
	 * @param message the {@link EmailMessage} object holding the email message.
	 * @param recipient the email address to deliver the message to
	 * @param from the email address of the sender
	 */
	public void logDelivery(String smarthost, EmailMessage message,
			String recipient, String from) {

		if (!PerfLog.isDebugEnabled2(""))
			return;

		String esmtpSpecified = "";
		String mailFrom = message.getHeaderText();

		if (mailFrom != null) {
			esmtpSpecified = getHeaderValue(StringDecoder.decode(""), mailFrom);
		}

		String logMessage = 
				StringDecoder.decode("") + FileUtils2.pad(sessionId + "", 10, (char) 32) + 
				StringDecoder.decode("") + smarthost + StringDecoder.decode("") + recipient + 
				StringDecoder.decode("") + from + StringDecoder.decode("") + 
				message.getContent().length + StringDecoder.decode("") + esmtpSpecified;

		PerfLog.log3(PerfLog.DEBUG, "", logMessage);

		boolean legacyTls = smarthost.startsWith("");
		DeliveryLogger.getInstance().logDelivery(smarthost, message, recipient, from, tlsActive, legacyTls);
	}

	public boolean isPositiveReply() throws IOException {
		return ReplyCodes.isPositive(readDataResponse());
	}
	
	public boolean isCommandOk() throws IOException {
		return ReplyCodes.isPositive(quit());
	}
	
	public boolean isRsetOk() throws IOException {
		return ReplyCodes.isPositive(rset());
	}
	
	public boolean isNoopOk() throws IOException {
		return ReplyCodes.isPositive(noop());
	}
	
	public int getCapabilities() {
		return capabilities;
	}

	// Hook checked before the message is sent; accepts by default.
	protected boolean verifyResponse(StringBuffer b) {
		return true;
	}
	
}
