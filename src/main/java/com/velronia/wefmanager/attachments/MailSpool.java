/*
 * Holds email messages that could not be delivered as files in a spool folder and retries them
 * from a background thread. addRecipient prepends a recipient header line and passes the message
 * to sendInBackground, which tries deliver on a new thread, falls back to relay, and calls
 * saveMessage to write the message to the spool if either throws. The constructor creates the
 * folder, registers with TaskRegistry through store and starts a Poller, which calls scanSpool
 * every minute. scanSpool skips recently tried files, deletes expired ones, gives up after
 * maxAttempts (optionally mailing a report through sendStatusMail), and otherwise retries,
 * deleting the file on success. The entries map and the settings fields are read and written by
 * caller threads, sender threads and the poller thread.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.util.FileUtils2;
import com.velronia.mail.attach.MailException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.util.CountStore;
import com.velronia.util.FileNameFilter;
import com.velronia.util.TaskRegistry;
import com.velronia.license.log.PerfLog;
import com.velronia.cache3.CacheEntry;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.cache.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * Repository of email messages that could not be delivered. Each message is held
 * in the spool folder till it can be resent, at which time it is deleted by the poller thread.
 */
public class MailSpool implements CacheEntry {

    /**
     * Set by store() to the current stack trace and returned by getEtag.
     */
    private String stackTrace;

	/**
	 * Used as the log source for most of scanSpool's debug output.
	 */
	private static final Object logTag = "";

	/**
	 * Template file for the status mail, under the data directory; sendStatusMail creates it if
	 * absent and fills it with renderMap.
	 */
	private static final String storagePath = AppConfig.getInstance().getDataDir() + StringDecoder.decode("");
	
	/**
	 * Minutes to wait between delivery attempts of a spooled message.
	 */
	long   retentionMinutes = 30;
	
	/**
	 * Max number of delivery attempts. Read from the settings by the poller.
	 */
	long   maxAttempts      = 30;

	/**
	 * When true, scanSpool mails a status report to the sender of each message it gives up on; the
	 * poller sets it on every pass.
	 */
	boolean reportFailures = false;

	/**
	 * Keyed by spool file name; each Record holds the attempt count, the file name and the time of
	 * the last attempt, and scanSpool uses it to space retries.
	 */
	private HashMap<String, Record>   entries;

	private static MailSpool instance = null;

	private static final String EMPTY = "";


	/**
	 * Get the single instance of this class
	 */
	public static MailSpool getInstance() {
		// The first call builds the instance, and the constructor creates the spool folder and
		// starts the poller thread, so this call has those side effects.
		if (instance == null) {
			instance = new MailSpool();
		}
		return instance;
	}

	/**
	 * Adds a recipient header to the message and sends it in the background.
	 * @param message
	 * @param recipient New recipient of the message. If empty, the recipients are read from the message headers
	 */
	public void addRecipient(final EmailMessage message, final String recipient) {
		
		// With a non-empty recipient the message gets one added header line and is sent; otherwise
		// the else branch reads addresses from the headers and calls this method once per address,
		// so each address takes this branch.
		if (recipient != null && recipient.length() > 0) {
		
			final String eml = message.getHeaderText();

			
			if (PerfLog.isDebugEnabled2(this)) PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + eml + StringDecoder.decode(""));
			// The normalized header text gets a new first line made of a header prefix, the
			// trimmed recipient and CRLF, and the result replaces the message's header text.
			String newHeader = AddressUtils.normalize(eml);
			newHeader = StringDecoder.decode("") + recipient.trim() + "\r\n" + newHeader.trim();
			message.setHeaderText(newHeader);
			if (PerfLog.isDebugEnabled2(this)) PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + newHeader + StringDecoder.decode(""));
			
			// Send the message asynchronously
			sendInBackground(message);

		} else {
			
			// In case of multiple recipients, we'd have to send one
			// message for each recipient.
			
			try {
				
				// Parses the header text so individual address headers can be read.
				final InternetHeaders headers   = new InternetHeaders(FileUtils2.toInputStream(message.getHeaderText()));
				Address[] recipients      = AddressUtils.parseAddresses(headers.getHeader(""));
				Address[] ccRecipientList = null;

				// When the first header yields no addresses, one header supplies the main list and
				// another the copy list.
				if (recipients == null) {
					recipients      = AddressUtils.parseAddresses(headers.getHeader(""));
					ccRecipientList = AddressUtils.parseAddresses(headers.getHeader(""));
				}

				if (recipients != null) {
					for (int i = 0; i < recipients.length; i++) {
						// The cast assumes the parser returns InternetAddress objects; any
						// exception in this block, including a failed cast, is only logged as a
						// warning at the catch below.
						addRecipient(message, ((InternetAddress) recipients[i]).getAddress());
					}
				}
				
				if (ccRecipientList != null) {
					for (int i = 0; i < ccRecipientList.length; i++) {
						addRecipient(message, ((InternetAddress) ccRecipientList[i]).getAddress());
					}
				}
			}
			catch(Exception e) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + e.getMessage());
			}

		}
		return;
	}

	/**
	 * Lists the spooled entries with their attempt count, file name and last attempt time.
	 */
	@Override
	public String getContentType() {
		// Each record becomes one CRLF-terminated line with its count, file name and formatted
		// last-attempt time; the line order follows HashMap iteration and is unspecified.
		StringBuffer buff = new StringBuffer(4 * 1024);
		Iterator iter = entries.values().iterator();
		while(iter.hasNext()) {
			Record entry  = (Record) iter.next();
			buff.append(StringDecoder.decode("")).append(entry.count).append(StringDecoder.decode("")).append(entry.label).append(StringDecoder.decode("")).append(FileUtils2.formatTime(entry.timestamp)).append("\r\n");
		}
		return buff.toString();
	}
	
	@Override
	public boolean isCompressed() {
		return false;
	}
	
	/**
	 * Send the message by spawning a background thread. If sending fails, the message is saved to the spool.
	 * @param message
	 */
	private void sendInBackground(final EmailMessage message) {
		final String headerText = message.getHeaderText();
		
		// Messages whose header text lacks a required marker are logged with a Throwable for the
		// stack trace and dropped without being spooled.
		if (headerText.indexOf("") == -1) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(""), new Throwable());
			return;
		}

		// The thread works on its own copy built from the content bytes, while headerText is
		// captured before the thread starts.
		final EmailMessage copy    = new EmailMessage(message.getContent());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String copyHeader = copy.getHeaderText();
				try {
					// deliver returns false when sending is disabled or after a logged failure,
					// and relay is then tried; only an exception from either call spools the
					// message.
					if (deliver(copy.getContent(), headerText)) {
						return;
					} else {
						AddressUtils.relay(EMPTY, copy, false);
					}
				}
				catch(Exception e) {
					PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
					// Restores the header text read at the start of run before saving, so the
					// spool file gets the copy's header as it was then.
					copy.setHeaderText(copyHeader);
					saveMessage(copy);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Selects spool files by suffix; both CountFiles and scanSpool list the folder with it.
	 */
	private FileNameFilter fileFilter() {
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludeSuffix(StringDecoder.decode(""));
		return filter;
	}

	/**
	 * Writes the message to the spool folder and registers it for later delivery.
	 * @param message
	 * @return name of the spool file, empty if the message was not saved
	 */
	private String saveMessage(final EmailMessage message) {
		// The same marker check as in sendInBackground; without it the message is logged and not
		// written, and the empty name is returned.
		if (message.getHeaderText().indexOf("") == -1) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			return EMPTY;
		}
		int seq = CountStore.getInstance().increment(StringDecoder.decode(""));
		// The name is the counter value, then the current milliseconds, then a suffix;
		// deleteIfExpired later parses a time from the text between the first '-' and the first
		// '.'.
		String id = seq + EMPTY + System.currentTimeMillis() + StringDecoder.decode("");
		File file = new File(StoragePaths.getInstance().getDirectoryPath(2), id);
		FileUtils2.writeFile(file, message.getContent());
		CountStore.getInstance().save();
		Record b = new Record();
		// The count starts at 1, counting the failed background send, and the timestamp is now, so
		// scanSpool waits retentionMinutes before the first retry.
		b.count = 1;
		b.label = file.getName();
		b.timestamp = System.currentTimeMillis();
		entries.put(b.label, b);

		return id;
	}

	@Override
	public void store() {
		// touch() undoes this registration.
		this.stackTrace = FileUtils2.formatStackTrace(new Throwable());
		TaskRegistry.getInstance().register(this);
		
	}

	@Override
	public int getSize() {
		return entries.size();
	}

	/**
	 * Compose a list of bounced addresses, reasons for bouncing and send it to the sender
	 * 
	 * @param emlText
	 * @param status
	 * @param messageId
	 * @param messageId2
	 */
	private void sendStatusMail(final String emlText, final int status, final String messageId, final String messageId2) {
		
		@SuppressWarnings("unchecked")
		final Hashtable props = new Hashtable<String,String>(5);

		// ---------------------------------------------
		// The status mail is rendered from this file; without it no email goes out
		// ---------------------------------------------
		File file = new File(storagePath);
		// The template is created with default content when missing; the second check covers the
		// case where creating it failed.
		if (file.exists() == false) {
			FileUtils2.touchFile(file, StringDecoder.decode(""));
		}
		if (file.exists() == false) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		
		final AddressUtils mailSettings  = new AddressUtils();
		MimeMessage message = mailSettings.parseMessage(emlText.getBytes());

		String header = null;
		try {
			header = message.getHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (MessagingException me) {
			PerfLog.log2(PerfLog.WARN, this, me.getMessage(), me);
		}
		// A message whose header has this value gets no report.
		if (header != null && header.equalsIgnoreCase(StringDecoder.decode(""))) {
			return;
		}

		String sender = null;
		try {
			sender = (message.getSender() != null ? message.getSender().toString() : EMPTY);
		} catch (MessagingException me) {
			PerfLog.log2(PerfLog.WARN, this, me.getMessage(), me);
		}

		// With no sender there is no one to report to.
		if ( sender == null || sender.trim().length() == 0) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
			return;
		}


		try {
			final String [] values = message.getHeader(StringDecoder.decode(""));
			// The presence of this header also suppresses the report.
			if (values != null) {
				return;
			}
		} catch (MessagingException me) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + me.getMessage());
		} 

		Address [] intended ;
		try {
			intended  = AddressUtils.parseAddresses(message.getHeader(""));
			// Falls back to all recipients of the message when the header gives no addresses; with
			// none at all no report is sent.
			if (intended == null) {
				intended = message.getAllRecipients();
			}
			if (intended == null) {
				return;
			}
		} catch (MessagingException me) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + messageId2);
			return;
		}
		StringBuffer buffer = new StringBuffer();
		// Joins the intended addresses with a separator and a closing text.
		for (int i=0; i<intended.length; i++) {
			if (i != 0) buffer.append(StringDecoder.decode(""));
			buffer.append(intended[i].toString());
		}
		buffer.append(StringDecoder.decode(""));
		props.put("", buffer.toString());

		String status_text = messageId;

		// A positive SMTP reply code appends a code-specific explanation; scanSpool passes -1 when
		// giving up after maxAttempts, so then only messageId is used. Codes 421 and 221 also
		// include the formatted sender.
		if (status > 0) {
			status_text += StringDecoder.decode("") + status + StringDecoder.decode("");
			if (status == 421) {
				status_text += AddressUtils.formatAddress(sender) + StringDecoder.decode("");
			} else 
				if (status == 450) {
					status_text += StringDecoder.decode("");
				} else 
					if (status == 550) {
						status_text += StringDecoder.decode("");
					} else 
						if (status == 451) {
							status_text += StringDecoder.decode("");
						} else 
							if (status == 452) {
								status_text += StringDecoder.decode("");
							} else 
								if (status == 552) {
									status_text += StringDecoder.decode("");
								} else 
									if (status == 553) {
										status_text += StringDecoder.decode("");
									} else 
										if (status == 553) {
											status_text += StringDecoder.decode("");
										} else 
											if (status == 221) {
												status_text += StringDecoder.decode("") + AddressUtils.formatAddress(sender) + StringDecoder.decode("");
											}
		}
		props.put(StringDecoder.decode(""), status_text);


		// ----------------------------------------------------------------------------------
		//  Original headers
		// ----------------------------------------------------------------------------------
		StringBuffer headersBuffer = new StringBuffer(EMPTY);
		try {
			// Only header lines whose upper-cased, trimmed form starts with one of the listed
			// prefixes are copied into the report.
			for (Enumeration e = message.getAllHeaderLines(); e.hasMoreElements();) {
				String line = (String) e.nextElement();
				String upper = line.toUpperCase().trim();
				if (upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode("")) ||
					upper.startsWith(StringDecoder.decode(""))) {
					headersBuffer.append(StringDecoder.decode("") + line + StringDecoder.decode(""));
				}
			}
		}
		catch(MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}

		// A placeholder text is used when no header line matched.
		if (headersBuffer.length() > 0) {
			props.put(StringDecoder.decode(""), headersBuffer.toString());
		} else {
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		String subject  = EMPTY;
		// The subject is included only when this setting is enabled; for example a 300-character
		// subject is cut to its first 250 characters and a suffix is added.
		if (SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))) {
			subject = AddressUtils.extractSubject(message);
			if (subject != null && subject.length() > 250) {
				subject = subject.substring(0, 250);
				subject += StringDecoder.decode("");
			}
			props.put("", subject);
		}
		else {
			props.put("", "");
		}
		// Fills the template at storagePath with the collected values.
		String contents = FileUtils2.renderMap(storagePath, props);


		// ----------------------------------------------------------------------------------
		// Now send the status mail
		// ----------------------------------------------------------------------------------
		final String adminEmail = SettingsStore.getInstance().getString(StringDecoder.decode(""), StringDecoder.decode(""));
		// Builds a raw message of header lines followed by the rendered contents and sends it to
		// the sender; failures are logged at debug level only.
		StringBuffer eml2 = new StringBuffer(1024);
		eml2.append(StringDecoder.decode("")).append("").append("\r\n");
		eml2.append(StringDecoder.decode("")).append(adminEmail).append("\r\n");
		eml2.append(StringDecoder.decode("")).append("\r\n");
		eml2.append(StringDecoder.decode("")).append(sender).append("\r\n");
		eml2.append(StringDecoder.decode("")).append(contents);
		try {
			AddressUtils.relayTo(new EmailMessage(eml2.toString().trim().getBytes()), sender, EMPTY);
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + sender + StringDecoder.decode("") + sender + StringDecoder.decode("") + buffer + StringDecoder.decode("") + (message.getSubject() == null ? StringDecoder.decode("") : message.getSubject()));
		} catch (Exception e) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")+ e.getMessage() + StringDecoder.decode("") + sender + StringDecoder.decode("") + buffer);
		}

	}

	/**
	 * The order matters: the folder and the entries map must exist before startPoller, because the
	 * poller thread calls scanSpool right away.
	 */
	private MailSpool() {
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + retentionMinutes + StringDecoder.decode("") + maxAttempts);
		File folder = new File(StoragePaths.getInstance().getDirectoryPath(2));
		// mkdir creates only the last directory level; a failure is logged and construction goes
		// on.
		if (!folder.exists() && !folder.mkdir()) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
		entries = new HashMap<>();
		store();
		startPoller();
	}

	@Override
	public void touch() {
		TaskRegistry.getInstance().unregister(this);
	}

    private void startPoller() {
    	Poller poller = new Poller(this);
        new Thread(poller).start();
    }

    /**
     * Deliver the message. 
     * 
     * @param content
     * @param headerText
     * @return true if the message was sent
     */
	private boolean deliver(final byte [] content, final String headerText) {
		
		// With sending disabled this returns false at once and the caller falls back to relay.
		if ( ! SettingsStore.getInstance().isEnabled("")) {
			return false;
		}
		
		final AddressUtils mailSettings = BaseServlet.buildMailSettings();

		try {
			final MimeMessage message = mailSettings.parseMessage(content);
			
			// Get recipients from the message header
			String [] recipients = message.getHeader("");
			InternetAddress [] array = new InternetAddress[recipients.length];
			for (int i=0; i<recipients.length;i++) {
				array[i] = new InternetAddress(recipients[i]);
			}

			// The result of send is returned as is; MailException and MessagingException are
			// logged and turned into false.
			return mailSettings.send(message, array);
		}
		catch(MailException b) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + b.getMessage());
		} catch (MessagingException me) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + me.getMessage());
		}
		return false;
	}

	@Override
	public String getName2() {
		return StringDecoder.decode("") + entries.size() + StringDecoder.decode("");
	}

	@Override
	public String getEtag() {
		// Returns the stack trace recorded by store(), or an empty string before it has run.
		return stackTrace == null ? EMPTY : stackTrace;
	}

	@Override
	public String getPath() {
		return StringDecoder.decode("");
	}

	@Override
	public void invalidate() {
		
	}

	public int CountFiles()
	{
			// listFiles returns null when the folder is missing or cannot be read, and 0 is
			// returned then.
			File[] list = new File(StoragePaths.getInstance().getDirectoryPath(2)).listFiles(fileFilter());
			if (list != null) { return list.length; }
		return 0;
	}




	/**
	 * Delete the email if it has been in spool for more time that the maximum
	 * allowable time
	 * @param file
	 */
	private boolean deleteIfExpired(final File file) {
		if (file.getName() == null) return false;
		
		long queue_time;
		String name      = file.getName();
		int    inx       = file.getName().indexOf('-');
		int    dotinx    = file.getName().indexOf('.');
		if ( inx == -1 || dotinx == -1) {
			return false;
		}

		// The text between the first '-' and the first '.' is taken as the time the message was
		// queued; names without both characters or with non-numeric text are kept.
		String name2 = file.getName().substring(inx+1, dotinx);
		try {
			queue_time = Long.parseLong(name2);
		}
		catch(NumberFormatException nfe) {
			return false;
		}
		// One hour plus every retry interval; with the defaults of 30 attempts every 30 minutes
		// this is 3,600,000 + 54,000,000 = 57,600,000 ms, or 16 hours, computed as long because
		// maxAttempts is a long.
		long expiration_time = (1 * 60 * 60 * 1000) + (maxAttempts * retentionMinutes * 60 * 1000);

		if (queue_time < System.currentTimeMillis() - expiration_time ) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + name + StringDecoder.decode(""));
			file.delete();
			return true;
		}
		return false;
	}

	/**
	 * Scan the spool for any messages that may need to be resent
	 */
	final void scanSpool() {

		File folder = new File(StoragePaths.getInstance().getDirectoryPath(2));
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + folder.getAbsolutePath());

		EmailMessage emailMessage;

		File[] files = folder.listFiles(fileFilter());
		long now = System.currentTimeMillis();

		for (int i=0; i<files.length; i++) {
			Record b = entries.get(files[i].getName());

			// A file tried within the last retentionMinutes is skipped; with 30 minutes, a file
			// last tried 10 minutes ago waits about 20 more.
			if (b != null && b.timestamp > System.currentTimeMillis() - retentionMinutes * 60 * 1000) {
				if (PerfLog.isDebugEnabled2(logTag)) {
					PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + retentionMinutes + StringDecoder.decode(""));
				}
				continue;
			}

			// Expiry is checked only for files that are due for a retry.
			if (deleteIfExpired(files[i])) {
				if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode(""));
				continue;
			}

			if (b == null) {
				b = new Record();
			}
			
			// Gives up once the count exceeds maxAttempts; with the default of 30 this happens on
			// the scan that finds a count of 31.
			if (b.count > this.maxAttempts) {
				PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i] + StringDecoder.decode(""));
				if (this.reportFailures) {
					try {
						// Status -1 makes sendStatusMail add no code-specific text.
						sendStatusMail(FileUtils2.readFileAsString(files[i]), -1, StringDecoder.decode(""), files[i].getName());
					} catch (FileNotFoundException e) {
						PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
					} catch (IOException ie) {
						PerfLog.log3(PerfLog.ERROR, this, ie.getMessage());
					}
				}
				if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("")+ maxAttempts + StringDecoder.decode(""));
				entries.remove(files[i].getName());
				if ( files[i].delete() == false) {
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + files[i].getName());
				}
				continue;
			} else
				try {
					// On a retry the file is read, delivered or relayed; if nothing throws, the
					// file is deleted and its record removed.
					byte [] content_ = FileUtils2.readFileBytes(files[i]);

					PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + files[i].getName());
					if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName());
					emailMessage = new EmailMessage(content_);
					if(!deliver(content_, emailMessage.getHeaderText())) {
						AddressUtils.relay(EMPTY, emailMessage, false);	
					}
					PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + files[i].getName());
					if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode(""));

					if ( files[i].delete() == false) {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + files[i].getName());
					}
					entries.remove(files[i].getName());
					continue;

				} catch (IOException ie) {
					PerfLog.log3(PerfLog.ERROR, this, ie.getMessage());
				} catch (MailException ke) {
					// Error code 1 is handled as a permanent failure: the record is removed, a
					// report may be sent and the file deleted, while other codes fall through to
					// the retry bookkeeping below.
					if (ke.getErrorCode2() == 1) {
						entries.remove(files[i].getName());
						PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + ke.getMessage());
						if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + ke.getMessage());

						if (this.reportFailures) {
							try {
								sendStatusMail(FileUtils2.readFileAsString(files[i]), ke.getKind(), ke.getMessage(), files[i].getName());
							} catch (FileNotFoundException e) {
								PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
							} catch (IOException ie) {
								PerfLog.log3(PerfLog.ERROR, this, ie.getMessage());
							}
						}

						if (files[i].delete() == false) {
							PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + files[i].getName());
						}
						continue;
					}
					PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + b.count + StringDecoder.decode("") + ke.getMessage());

				} catch (Exception e) {
					PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + b.count + StringDecoder.decode("") + e.getMessage());
				}

			// Every failed retry raises the count and resets the timestamp, so the next attempt
			// waits another retentionMinutes.
			b.count++;
			b.label = files[i].getName();
			b.timestamp = System.currentTimeMillis();
			if (PerfLog.isDebugEnabled2(logTag)) PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + b.count);
			entries.put(b.label, b);
		} // end of for

		if (PerfLog.isDebugEnabled2(logTag)) {
			PerfLog.log3(PerfLog.DEBUG, logTag, StringDecoder.decode("") + (System.currentTimeMillis() - now) + StringDecoder.decode(""));
		}
	}

	@Override
	public boolean isValid() {
		return false;
	}
}
