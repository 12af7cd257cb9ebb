/*
 * Sends operational and report mails, and acts as a request processor that compares per-user
 * counts with configured thresholds. It is a lazily created singleton; its private constructor
 * registers it with RequestTracker. checkAccess and applyConfig feed logEvent, which always writes
 * a debug line and, when isTypeEnabled allows the type, fills a template and mails it through
 * writeEventLog. Most report methods build a body from a template under the home directory or from
 * builders, then pass it to sendMessage or sendMailWithAttachments, which log any CodedException
 * instead of throwing it. recentSends holds send timestamps that throttle sendStatusReport and are
 * pruned by purgeOldEntries.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.BitOps;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.k.e.parser.ConnectionStringParser;
import com.velronia.k.e.parser.ParseResult;
import com.velronia.sradef.api.RequestProcessor;
import com.velronia.sradef.build.RequestTracker;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.UserFlagsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import unnamed.StringDecoder;

public class ReportMailer implements RequestProcessor {

	/**
	 * Maps a send key to the millisecond time of its last send. Only sendStatusReport writes it,
	 * and purgeOldEntries drops entries older than one hour, so the table stays small.
	 */
	private Hashtable<String, Long> recentSends = new Hashtable<String, Long>(); //Keeps track of mail alerts going out so that if a storm brews, we don't send all of them!
	/**
	 * Created on the first getInstance call; creating it also runs the constructor's registration
	 * with RequestTracker.
	 */
	private static ReportMailer instance = null;

	/**
	 * The TYPE_ values drive both isTypeEnabled and getTypeLabel; TYPE_LICENSE_LIMIT and
	 * TYPE_SUPPORT have no label case, so their label is the empty string.
	 */
	public static final int TYPE_NONE =0;
	public static final int TYPE_USAGE=1;
	public static final int TYPE_ERROR=2;
	public static final int TYPE_INFO=3;
	public static final int TYPE_WARNING=4;
	public static final int TYPE_LICENSE_LIMIT=5;
	public static final int TYPE_AUDIT=6;
	public static final int TYPE_EXPIRY=7;
	public static final int TYPE_SUPPORT=8;
	public static final int TYPE_ALERT=9;

	@Override
	public void applyConfig(HttpServletRequest req, String user, String funcArea, boolean m, int cm, boolean isIntFunction) {

		// Internal functions are ignored here, so neither the threshold check nor request logging
		// happens for them.
		if (isIntFunction) {
			return;
		}

		// quota limit reached for a request that is not counted as usage
		if (!m) {
			// The threshold is parsed from a system property on every call, so a non-numeric value
			// throws NumberFormatException to the caller. Because the test is >=, every call at or
			// above the threshold logs again, unlike checkAccess, which logs only on equality.
			if (cm >= Integer.parseInt(System.getProperty("", StringDecoder.decode("")))) {
				logEvent(req, TYPE_NONE, new StringBuilder(StringDecoder.decode("")).append(user).toString(), user);
			}
		}

		if (m) { // counted as usage: the user is also marked in the flags store
			RequestLogger.getInstance().logRequest(req, 1, new StringBuilder(String.valueOf(user)).append(StringDecoder.decode("")).toString());
			UserFlagsStore.getInstance().touch(user);
		} else {
			RequestLogger.getInstance().logRequest(req, 1, new StringBuilder(String.valueOf(user)).append(StringDecoder.decode("")).toString());
		}
	}

	private void sendMail(String subject, String message) {

		// Same path as sendMessage with no attachments.
		sendMessage(subject, message, null);

	}

	/**
	 * Runs after each timestamp is recorded in sendStatusReport, so the new entry is always
	 * younger than the cutoff and survives.
	 */
	private void purgeOldEntries() {
		Enumeration<String> enum1 = recentSends.keys();
		Long created = null;
		List<String> remove = new ArrayList<String>();
		String key;
		int i;

		// look for the items to remove; they are removed in a second pass
		// so that the enumeration is not modified while it is traversed
		while (enum1.hasMoreElements()) {
			key = enum1.nextElement();
			// The cutoff is 60*60*1000 = 3,600,000 ms. An entry stamped at t=0 is kept by a purge
			// at t=3,000,000 and removed by one at t=3,600,001.
			if ((created = recentSends.get(key)) != null && created < (System.currentTimeMillis() - (60 * 60 * 1000))) {
				remove.add(key);
			}

		}

		// remove the items
		for (i = 0; i < remove.size(); i++) {
			// Removal happens only after the enumeration is finished, as the earlier comment
			// requires.
			recentSends.remove(remove.get(i));
		}

	}

	@Override
	public String getName() {
		return StringDecoder.decode("");
	}

	public void sendReportForDays(CacheFolder fld, List<String> iLst, int days) {
		Hashtable<String, String> values;
		String body;
		String subject;
		long currentTime;
		long cutOff;

		// A system property acts as a switch: when its value, or its default, is empty, the method
		// returns without sending anything.
		body = System.getProperty("", StringDecoder.decode(""));
		if (body.equalsIgnoreCase("")) {
			return;
		}

		// The subject variable first holds the template name for loading; it is overwritten with
		// the real subject further down.
		subject = StringDecoder.decode("");

		// A missing or empty template is logged as an error and nothing is sent.
		if ((body = FileUtils2.loadTemplate(subject, new File(AppConfig.getInstance().getHomeDirectory(), StringDecoder.decode("")))) == null || body.isEmpty()) {
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(subject).append(StringDecoder.decode("")).toString());
			return;
		}

		currentTime = System.currentTimeMillis();
		// The cast to long comes before multiplying. For days=30, the result is 30*86,400,000 =
		// 2,592,000,000 ms, which is above the int maximum of 2,147,483,647 and would overflow in
		// int arithmetic.
		cutOff = currentTime - ((long) days * 24 * 60 * 60 * 1000);

		values = new Hashtable<String, String>();
		values.put("", fld.getDisplayText());
		values.put(StringDecoder.decode(""), FileUtils2.formatDate(cutOff));
		values.put(StringDecoder.decode(""), new StringBuilder().append(days).toString());
		// The item list is joined with CRLF, so each entry gets its own line in the body.
		values.put(StringDecoder.decode(""), FileUtils2.join(iLst, "\r\n"));

		try {
			// If the summary fails, the report is still sent; the placeholder is filled with an
			// empty string instead.
			values.put(StringDecoder.decode(""), AccessGate.buildSummary(true, false));
		} catch (CodedException e) {
			PerfLog.log(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			values.put(StringDecoder.decode(""), "");
		}

		body = FileUtils2.fillTemplate(body, values, StringDecoder.decode(""));

		// the number of days is put into the configured subject
		subject = System.getProperty("", StringDecoder.decode("")).replace(StringDecoder.decode(""), new StringBuilder().append(days).toString());

		// The folder alias is passed as the display name, which is the only difference from a
		// plain sendMessage call apart from the first boolean flag.
		sendMailWithAttachments(fld.getAlias(), subject, body, null);
	}

	public static ReportMailer getInstance() {
		// There is no locking here, so the single-instance guarantee depends on how callers reach
		// this method.
		if (null == instance) {
			instance = new ReportMailer();
		}

		return instance;
	}

	/**
	 * Determines if mail/log alerts of this type are enabled or otherwise. Used by {@link #logEvent(HttpServletRequest, int, String, String)}
	 * 
	 * @param type one of the TYPE_ constants
	 * @return true if alerts of this type are enabled
	 */
	private boolean isTypeEnabled(int type) {

		// TYPE_NONE and TYPE_USAGE are enabled whenever their setting string is non-empty. Error,
		// info, warning and alert types follow boolean settings. Audit, expiry, support and
		// license-limit types are always enabled, and any other value is disabled.
		switch (type) {
			case TYPE_NONE:
				if (SettingsStore.getInstance().getString(StringDecoder.decode("")).equals(""))
					return false;
				else
					return true;

			case TYPE_USAGE:
				if (SettingsStore.getInstance().getString(StringDecoder.decode("")).equals(""))
					return false;
				else
					return true;

			case TYPE_ERROR:
				return SettingsStore.getInstance().getBoolean(StringDecoder.decode(""));

			case TYPE_INFO:
				return SettingsStore.getInstance().getBoolean(StringDecoder.decode(""));

			case TYPE_WARNING:
				return SettingsStore.getInstance().getBoolean(StringDecoder.decode(""));

			case TYPE_AUDIT:
				return true;

			case TYPE_ALERT:
				return SettingsStore.getInstance().getBoolean("");

			case TYPE_EXPIRY:
			case TYPE_SUPPORT:
			case TYPE_LICENSE_LIMIT:
				return true;

			default:
				return false;
		}
	}

	// Sent at most once every ten minutes
	public void sendStatusReport() {

		Long sent;
		StringBuffer b;
		File file;

		// This is a ten-minute throttle of 600,000 ms. If the last send was at t=0, a call at
		// t=300,000 returns at once, while a call at t=600,001 sends.
		if ((sent = recentSends.get(StringDecoder.decode(""))) != null && sent > (System.currentTimeMillis() - (10 * 60 * 1000))) {
			return;
		}

		// The timestamp is stored before sending. A send that fails inside sendMessage, which only
		// logs, still blocks retries for ten minutes.
		recentSends.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));

		purgeOldEntries();

		PerfLog.log(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode(""));

		// The file's absolute path only appears as text in the body; nothing is attached.
		file = new File(AppConfig.getInstance().getHomeDirectory(), StringDecoder.decode(""));

		b = new StringBuffer();
		b.append(StringDecoder.decode("")).
			append(NetworkUtils.getHostName()).
			append(StringDecoder.decode("")).
			append(NetworkUtils.getPrimaryAddress()).
			append(StringDecoder.decode("")).
			append(StringDecoder.decode("")).
			append(new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).append(StringDecoder.decode("")).toString()).
			append(StringDecoder.decode(""));

		sendMail(StringDecoder.decode(""), b.toString());
	}

	/**
	 * 
	 * @param info Text inserted into the mail template
	 * @param dest Destination email address
	 */
	public void sendTemplatedMail(String info, String dest) {
		String body;
		String subject;
		String from;
		File file;
		// An invalid destination is logged as a warning and the mail is dropped.
		if (!AddressUtils.isValidAddress(dest)) {
			PerfLog.log(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(dest).append(StringDecoder.decode("")).toString());
			return;
		}
		file = new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getHomeDirectory())).append(StringDecoder.decode("")).toString());
		// When the template file is missing, text obtained from readText with a limit of 5000 is
		// written to create it. Any Throwable during this step is logged and ends the method.
		if (!file.exists()) {
			body = StringDecoder.decode("");
			try {
				FileUtils2.writeFile(file, FileUtils2.readText(body, 5000));

			} catch (Throwable e) {
				PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(body).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return;
			}
		}
		// The second existence check catches the case where writing returned normally but no file
		// was created.
		if (!file.exists()) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		try {
			body = FileUtils2.readFile(file);
			subject = System.getProperty("", StringDecoder.decode(""));
			from = SettingsStore.getInstance().getString("");

			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			// A null info becomes an empty string so the template token is still replaced.
			hashtable.put(StringDecoder.decode(""), info == null ? "" : info);
			hashtable.put(StringDecoder.decode(""), from);
			body = FileUtils2.fillTemplate(body, hashtable, StringDecoder.decode(""));

			// The mail goes straight through MailSender.sendMail, and only IOException is caught
			// around it.
			new MailSender().sendMail(dest, subject, body);

		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Returns the empty string for types without a case, which logEvent pads to 15 spaces and
	 * writeEventLog puts into the template.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case TYPE_NONE:
				return StringDecoder.decode("");
			case TYPE_USAGE:
				return StringDecoder.decode("");
			case TYPE_ERROR:
				return StringDecoder.decode("");
			case TYPE_INFO:
				return StringDecoder.decode("");
			case TYPE_WARNING:
				return StringDecoder.decode("");
			case TYPE_AUDIT:
				return StringDecoder.decode("");
			case TYPE_EXPIRY:
				return StringDecoder.decode("");
			case TYPE_ALERT:
				return StringDecoder.decode("");
		}
		return "";
	}

	public void sendUsageMail(String info, String errorCode, String connectionString) {
		String body;
		String subject;
		String from;
		File file;
		Hashtable<String, String> hashtable;
		ParseResult parseResult;

		// The configured address is validated and is later used as the recipient of this mail.
		from = SettingsStore.getInstance().getString("");
		if (!AddressUtils.isValidAddress(from)) {
			// log that the mail address is not valid
			PerfLog.log(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(from).toString());
			return;
		}

		// Nothing is sent unless BitOps.hasLongBits accepts mask 128 against this long setting;
		// the return is silent, with no log.
		if (!BitOps.hasLongBits(SettingsStore.getInstance().getLong(""), 128L)) {
			return;
		}

		file = new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getHomeDirectory())).append(StringDecoder.decode("")).toString());
		if (!file.exists()) {
			body = StringDecoder.decode("");
			try {
				FileUtils2.writeFile(file, FileUtils2.readText(body, 5000));

			} catch (Throwable e) {
				PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(body).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return;
			}
		}
		if (!file.exists()) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		try {
			body = FileUtils2.readFile(file);
			// The default subject ends with the error code, so mails for different codes can be
			// told apart.
			subject = System.getProperty("", new StringBuilder(StringDecoder.decode("")).append(errorCode).toString());

			// Parsing happens inside the try block, so a parser failure is caught by the Throwable
			// handler below and logged with its stack trace.
			parseResult = new ConnectionStringParser(connectionString).parse();
			hashtable = new Hashtable<String, String>();
			hashtable.put(StringDecoder.decode(""), info == null ? "" : info);
			hashtable.put(StringDecoder.decode(""), parseResult.getType());
			hashtable.put(StringDecoder.decode(""), parseResult.getServer());
			hashtable.put(StringDecoder.decode(""), parseResult.getUser());
			// Only a fixed mask is put under this key, so no password from the connection string
			// reaches the body.
			hashtable.put(StringDecoder.decode(""), "********");
			hashtable.put(StringDecoder.decode(""), parseResult.getInput());
			hashtable.put(StringDecoder.decode(""), errorCode);
			hashtable.put(StringDecoder.decode(""), FileUtils2.timestamp());
			hashtable.put(StringDecoder.decode(""), NetworkUtils.getHostName());
			body = FileUtils2.fillTemplate(body, hashtable, StringDecoder.decode(""));

			new MailSender().sendMail(from, subject, body);

		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (Throwable e) {
			PerfLog.logError(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}

	}

	/**
	 * Produces CRLF-separated lines with the host name and primary address, followed by a blank
	 * line; sendStatsReport and sendProductInfo put it at the top of their bodies.
	 */
	public String buildMailHeader() {
		String nl = "\r\n";

		StringBuilder b = new StringBuilder();

		b.append(StringDecoder.decode("")).
			append(nl).
			append(StringDecoder.decode("")).
			append(nl).
			append(StringDecoder.decode("")).
			append(NetworkUtils.getHostName()).
			append(nl).
			append(StringDecoder.decode("")).
			append(NetworkUtils.getPrimaryAddress()).
			append(nl).
			append(StringDecoder.decode("")).
			append(nl).
			append(nl);

		return b.toString();
	}

	public void sendStatsReport(CacheStats info) {

		// Build mail message
		String nl = "\r\n";
		StringBuffer b = new StringBuffer();
		String title = StringDecoder.decode("");

		b.append(buildMailHeader()).
			append(StringDecoder.decode("")).
			append(nl).
			append(nl).
			append(new StringBuilder(StringDecoder.decode("")).append(FileUtils2.formatDate(info.getStartTime())).toString()).
			append(nl).
			append(new StringBuilder(StringDecoder.decode("")).append(FileUtils2.formatDate(info.getEndTime())).toString()).
			append(nl).
			append(new StringBuilder(StringDecoder.decode("")).append(info.getProcessedCount()).toString()).
			append(nl).
			append(new StringBuilder(StringDecoder.decode("")).append(info.getProcessedTotal()).toString()).
			append(nl).
			append(new StringBuilder(StringDecoder.decode("")).append(info.getFailedCount()).toString()).
			append(nl);
		// The total of failures is printed only when it is positive, while the count line is
		// always present.
		if (info.getFailedTotal() > 0) {
			b.append(new StringBuilder(StringDecoder.decode("")).append(info.getFailedTotal()).toString()).
				append(nl);
		}
		if (info.getFailedCount() > 0) {
			b.append(nl).
				append(StringDecoder.decode("")).
				append(nl);
			b.append(StringDecoder.decode("")).
				append(nl).
				append(StringDecoder.decode("")).
				append(nl);
		}
		b.append(nl);
		// the log file is attached only when something was processed or failed
		List<File> attachments = null;
		// The log file is attached only when at least one item was processed or failed; otherwise
		// attachments stays null and different closing text is added.
		if (info.getProcessedCount() > 0 || info.getFailedCount() > 0) {
			b.append(StringDecoder.decode(""));
			attachments = new ArrayList<File>();
			attachments.add(info.getLogFile());
		} else {
			b.append(StringDecoder.decode(""));
		}

		// Send the mail
		sendMessage(title, b.toString(), attachments);

	}

	@Override
	public boolean checkAccess(HttpServletRequest req, String user, String funcArea, int curmo, boolean isIntFunction) {
		// Internal functions are checked against one property with TYPE_ALERT, and all other
		// requests against another with TYPE_USAGE and the client address.
		int y;

		if (isIntFunction) {
			y = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
			// The event fires only when the count equals the threshold exactly. For y=100, a count
			// of 99 returns false without logging, 100 logs and returns true if the type is
			// enabled, and 101 returns true without logging again.
			if (curmo == y) {
				logEvent(req, TYPE_ALERT, new StringBuilder(StringDecoder.decode("")).append(user).append(StringDecoder.decode("")).append(StringDecoder.decode("")).toString(), user);
			}
			if (curmo >= y && isTypeEnabled(TYPE_ALERT)) {
				return true;
			} else {
				return false;
			}

		}
		else {
			y = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
			if (curmo == y) {
				logEvent(req, TYPE_USAGE,
					new StringBuilder(StringDecoder.decode("")).
						append(RequestUtils.getClientAddress(req)).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						toString(),
					user);
			}
			if (curmo >= y && isTypeEnabled(TYPE_USAGE)) {
				return true;
			} else {
				return false;
			}

		}

	}

	private ReportMailer() {
		// Registration happens once, because the constructor runs only from getInstance.
		RequestTracker.getInstance().addListener(this);

		// set the value
		RequestTracker.getInstance().setEnabled(SettingsStore.getInstance().getBoolean(""));
	}

	private void writeEventLog(HttpServletRequest req, int type, String msg, String user) {
		File file = null;
		StringBuffer b;
		String body;
		String from = SettingsStore.getInstance().getString("");// From address
		String subject = StringDecoder.decode("");
		Hashtable<String, String> hashtable;

		// write the event from the template, creating the template first if missing
		try {
			// A default template is written the first time the file is missing; later events reuse
			// whatever is on disk.
			file = new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getHomeDirectory())).append(StringDecoder.decode("")).toString());
			if (!file.exists()) {
				b = new StringBuffer(351);
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append("\r\n");
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append(StringDecoder.decode("")).append("\r\n");
				b.append(StringDecoder.decode(""));

				FileUtils2.writeFile(file, b.toString());
			}
			body = FileUtils2.readFile(file);

			hashtable = new Hashtable<String, String>();
			hashtable.put(StringDecoder.decode(""), RequestUtils.getClientAddress(req));
			hashtable.put(StringDecoder.decode(""), FileUtils2.timestamp());
			hashtable.put(StringDecoder.decode(""), user);
			hashtable.put(StringDecoder.decode(""), getTypeLabel(type));
			hashtable.put(StringDecoder.decode(""), msg);
			// Tokens are replaced with replaceTokens here, unlike the other template methods,
			// which use fillTemplate with a third argument.
			body = FileUtils2.replaceTokens(body, hashtable);

			// The configured address is used both as the sender and as the display name.
			new MailSender().deliverMail(from, StringDecoder.decode(""), from, "", "", subject, body, null, false, true, true);

		} catch (FileNotFoundException e2) {
			PerfLog.log(PerfLog.ERROR, this, e2.getMessage());
		} catch (IOException e2) {
			PerfLog.log(PerfLog.ERROR, this, e2.getMessage());
		} catch (CodedException e) {
			PerfLog.logError(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}

	public boolean logEvent(HttpServletRequest req, int type, String msg, String user) {

		String log;

		// The type label is padded to 15 characters so that entries of different types line up in
		// the debug log.
		log = new StringBuilder(StringDecoder.decode("")).append(FileUtils2.padRight(getTypeLabel(type), 15, ' ')).append(StringDecoder.decode("")).append(msg).toString();

		// always logged, whether or not the type is enabled
		PerfLog.log(PerfLog.DEBUG, StringDecoder.decode(""), log);

		// The return value tells the caller whether an event mail was attempted, not whether it
		// was delivered.
		if (isTypeEnabled(type)) {

			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));

			writeEventLog(req, type, msg, user);
			return true;
		} else {
			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));
			return false;
		}

	}

	private void sendMailWithAttachments(String display_name, String subject, String body, List<File> attachments) {
		String title;
		String from = SettingsStore.getInstance().getString("");
		MailSender sender = null;
		try {
			title = subject;
			sender = new MailSender();
			// Unlike sendMessage, the caller's display name is passed, and the first boolean flag
			// is true.
			sender.deliverMail(from, StringDecoder.decode(""), display_name, "", "", title, body, attachments, true, true, true);
		} catch (CodedException e) {

			// The failure log names both the display name and the subject, so a failed report can
			// be traced to its folder.
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).
				append(display_name).
				append(StringDecoder.decode("")).
				append(subject).
				append(StringDecoder.decode("")).
				append(e.getMessage()).
				toString());
		}
	}

	public void sendProductInfo() {
		// The body combines the common header with the cache root path, the last run time and the
		// current status read from CacheManager.
		sendMail(StringDecoder.decode(""),
				new StringBuilder(String.valueOf(buildMailHeader()))
						.append(StringDecoder.decode(""))
						.append(CacheManager.getInstance().getRootFolder().getAbsolutePath())
						.append(StringDecoder.decode(""))
						.append(StringDecoder.decode(""))
						.append(StringDecoder.decode("")).append(FileUtils2.formatDate(CacheManager.getInstance().getLastRunTime())).append("\r\n")
						.append(StringDecoder.decode("")).append(CacheManager.getInstance().getStatus())
						.toString());
	}

	/**
	 * Sends message over mail
	 * 
	 * @param subject
	 * @param message
	 * @param files
	 */
	private void sendMessage(String subject, String message, List<File> files) {

		MailSender sender;
		String from = SettingsStore.getInstance().getString("");

		try {
			sender = new MailSender();
			// Every caller of this method shares the same sender, recipient and flag values; only
			// subject, body and files vary.
			sender.deliverMail(from, StringDecoder.decode(""), from, "", "", subject, message, files, false, true, true);
		} catch (CodedException e) {

			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).
				append(subject).append(StringDecoder.decode("")).append(e.getMessage()).toString());

		}
	}

	public void sendReportWithSubject(CacheFolder fld, String subject, int days) {
		Hashtable<String, String> values;
		String body;
		long currentTime;
		long cutOff;

		String template = StringDecoder.decode("");

		// Unlike sendReportForDays, there is no property switch here, so a report is always
		// attempted when the template loads.
		if ((body = FileUtils2.loadTemplate(template, new File(AppConfig.getInstance().getHomeDirectory(), StringDecoder.decode("")))) == null || body.isEmpty()) {
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(template).append(StringDecoder.decode("")).toString());
			return;
		}

		currentTime = System.currentTimeMillis();
		cutOff = currentTime - ((long) days * 24 * 60 * 60 * 1000);

		values = new Hashtable<String, String>();
		values.put("", fld.getDisplayText());
		values.put(StringDecoder.decode(""), FileUtils2.formatDate(cutOff));
		values.put(StringDecoder.decode(""), new StringBuilder().append(days).toString());
		// The caller's subject is only placed into the template values for the body.
		values.put(StringDecoder.decode(""), subject);

		try {
			values.put(StringDecoder.decode(""), AccessGate.buildSummary(true, false));
		} catch (CodedException e) {
			PerfLog.log(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			values.put(StringDecoder.decode(""), "");
		}

		body = FileUtils2.fillTemplate(body, values, StringDecoder.decode(""));

		// The parameter is overwritten with the configured subject, so the mail's subject line
		// never uses the value passed in.
		subject = System.getProperty("", StringDecoder.decode(""));

		sendMailWithAttachments(fld.getAlias(), subject, body, null);
	}
}
