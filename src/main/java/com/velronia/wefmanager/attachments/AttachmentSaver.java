package com.velronia.wefmanager.attachments;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.EmailFileProcessor;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.mail.attach.VerificationCache;
import com.velronia.util.AppContext;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileNameFilter;
import com.velronia.util.ZipUtil;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.license.core.Broadcaster;
import com.velronia.license.core.MessageListener;
import com.velronia.license.core.Messenger;
import com.velronia.license.core.SocketServer;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;

import mimelib.parser.core.ContentTypeDetector;
import mimelib.parser.core.MimeOptions;
import mimelib.parser.core.MimePart;
import mimelib.parser.core.MultipartParser;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Receives messages for delivery, extracts their attachments into a work
 * directory, archives them and hands the rewritten messages to the mail spool.
 */
public class AttachmentSaver implements Messenger, MessageListener {

	/**
	 * Random marker that is added to the header of processed messages. It is used
	 * to detect messages that have already been processed.
	 */	
	private static final String boundaryMarker = FileUtils2.randomString(10);
	
	private SocketServer mainQueue;
	private SocketServer backupQueue;
	private SocketServer retryQueue;
	
	/**
	 * Log source
	 */
	private static final Object logSource = "";
	private static AttachmentSaver instance = null;
	
	public static final String EMPTY = "";

	/**
	 * Local host name written into the header of processed messages
	 */
	private static String hostName;
	
	/**
	 * Protected from public instantiation
	 */
	private AttachmentSaver() {
		loadIgnoreList();
	}

	static {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "";
		}
	}
	
	public static AttachmentSaver getInstance() {
		
		// On first use, create the instance and register it as a listener
		if (instance == null) {
			instance = new AttachmentSaver();
			
			TempDirCleaner.getInstance();
			
			Broadcaster.getInstance().addListener(instance);	
		}
		
		return instance;
	}
	
	/**
	 * Load the list of addresses that are not processed. 
	 */
	private void loadIgnoreList() {
		File tmp = new File(AppConfig.getInstance().getHomeDir(), unnamed.A.F(""));
		if (!tmp.exists()) {
			return;
		}
		FileUtils2.readLines(blockedSenders, tmp, true);
	}

	private Set<String> blockedSenders = new HashSet<String>();
	
	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean checkKey(String user, String password) {
		
		int cnt = UserManager.getInstance().checkLogin(user, password, (HttpServletRequest) null);
		boolean success = cnt > 0;
		
		if (!success) {
			String url = SettingsStore.getInstance().getString("", "");
			int status = SettingsStore.getInstance().getInt("", 0);
			
			// Fall back to the verification service when it is configured
			if (!url.isEmpty() && status > 0) {
				success = VerificationCache.getInstance().verifyAddress(user, password);
			} 
		}
		return success;
	}

	@Override
	public String requestCode(String code, String sender, String recipient) {
		if (SettingsStore.getInstance().isEnabled("")) {
			return null;
		}
		
		// Recipients on the ignore list are not processed
		String email = AddressUtils.extractAddress(recipient);

		if (email != null && email.length() > 0) {
			if (blockedSenders.contains(email.toLowerCase().trim())) {
				return null;
			}
		}
		
		if (code != null && code.trim().length() != 0) {
			return null;
		}
	
		String url = SettingsStore.getInstance().getString("", "");
		int timeout =  SettingsStore.getInstance().getInt("", 0);
		int type = SettingsStore.getInstance().getInt("", 0);
		if (!url.isEmpty() && timeout > 0) {
			if (type == 0 || type == 1) {
				try {
					if (VerificationCache.getInstance().verifyRecipient(recipient, "", type == 1)) {
						 return null;
					} 	
				} catch (CodedException e) {
					PerfLog.log(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
				}
			}
		} 

		return unnamed.A.F("");
	}
	
	/**
	 * Parses the MIME message and saves every part that carries a file name into the output directory.
	 * @param email message file
	 * @param outputDir directory the attachments are written to
	 * @param retentionMillis time until which the archived files are kept
	 * @param fileId identifier passed on to the archive
	 * @return the result; on success it holds the message without the extracted parts
	 */
	private ArchiveResult parseMessage(File email, File outputDir, long retentionMillis, String fileId) {
		
		ArchiveResult archiveResult = new ArchiveResult();
		
		try {
			
			if (!email.exists()) {
				archiveResult.status = ArchiveResult.STATUS_MISSING;
				return archiveResult;
			}

			ContentTypeDetector  ctd = new ContentTypeDetector();
			String boundary = ctd.detect(email);
			
			if (boundary == null || boundary.length() == 0) {
				archiveResult.status = ArchiveResult.STATUS_NO_CONFIG;
				return archiveResult;
			}			
			
			InputStream fis = new FileInputStream(email);

			MimeOptions options = new MimeOptions();
			options.setDecodeWords(true);
			
			MultipartParser parser = new MultipartParser(fis, boundary, options);
			
			List<MimePart> listPlainParts = parser.parse();

			if (listPlainParts == null || listPlainParts.size() == 0) {
				archiveResult.status = ArchiveResult.STATUS_EMPTY;
				return archiveResult;
			}

			// true means the part stays in the message body, false means it was saved to a file
			boolean text_attachment[] = new boolean[listPlainParts.size()]; 

			for (int ii = 0; ii < listPlainParts.size(); ii++) {
				text_attachment[ii] = true;

				String filename = getFileName(listPlainParts.get(ii), true);
				
				String type = getFirstHeader("", listPlainParts.get(ii));
				
				File file = null;
				if (filename != null && filename.length() > 0) {
					file = fileInDirectory(outputDir, filename);
				}
				
				if (file != null) {

					listPlainParts.get(ii).setFile(file);
					listPlainParts.get(ii).saveContent();
					
					if (type != null && type.equalsIgnoreCase("")) {
						rewriteFile(file);
					}
					
					text_attachment[ii] = false;
					archiveResult.success = true;
					archiveResult.files.add(file);
				} else {
					listPlainParts.get(ii).saveContent();						
				}
			}
			
			fis.close();
			
			/*
			 * Write the message body without the extracted parts
			 */
			if (archiveResult.success) {
				File remaining = writeMessageBody(email, text_attachment, boundary, archiveResult, outputDir, retentionMillis, fileId);
				archiveResult.archive = remaining;
				archiveResult.status = ArchiveResult.STATUS_ARCHIVED;
			} else {
				archiveResult.status = ArchiveResult.STATUS_NO_PARTS;
			}
		} catch (Exception e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage());
			archiveResult.status = ArchiveResult.STATUS_ERROR;
		}
		
		return archiveResult;
	}
	
	/**
	 * Returns the file for the given name inside the directory, or null if the name points outside of it.
	 */
	private File fileInDirectory(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			return null;
		}
		return file;
	}

	private File writeMessageBody(File email, boolean[] text_attachment, String boundary, ArchiveResult archiveResult, File outputDir, long retentionMillis, String fileId) throws IOException {

		FileReader reader = new FileReader(email);
		LineNumberReader lnr = new LineNumberReader(reader);

		File remainingFile = File.createTempFile(unnamed.A.F(""), null);
		
		/*
		 * Copy the message line by line, skipping the parts that were saved as attachments
		 */
		FileOutputStream fos = new FileOutputStream(remainingFile); 
		String line;
		String ln = "\r\n";
		int par_no = -1;
		
		boolean value = true; 
		while ((line = lnr.readLine()) != null) {
			if (line.equals("" + boundary)) {

				par_no++;
				
				// The current part is an attachment and is left out of the message
				if (par_no < text_attachment.length && !text_attachment[par_no]) {
					value = false;
					continue; 
				}
				value = true;
			}

			if (value) {
				byte[] bytes = line.getBytes();
				fos.write(bytes);
				fos.write(ln.getBytes());
			}
		}
				
		reader.close();

		/*
		 * Append the notification text with the links to the archived files
		 */
		fos.write((buildNotificationBody(boundary, archiveResult, outputDir, retentionMillis, fileId) + unnamed.A.F("") + boundary + "" + ln).getBytes());

		fos.close();		
		
		remainingFile.deleteOnExit();
		
		return remainingFile;
	}
	
	/**
	 * Returns the file name of the part, taken from the Content-Disposition header,
	 * or from the Content-Type header when the first one has none.
	 * @param part
	 * @param decodeText decode the name with the mail API
	 * @return the file name, or null if there is none
	 */ 
	private String getFileName(MimePart part, boolean decodeText) {
		
		List<String> headers = part.getHeaders("");
		String value = null;
		try {
			if (headers != null && headers.size() != 0) {
				ContentDisposition cd = new ContentDisposition(headers.get(0));
				value = cd.getParameter("");				
			}
			
			if (value == null) {
				headers = part.getHeaders("");				
				if (headers != null && headers.size() != 0) {
					ContentType ct = new ContentType(headers.get(0));
					value = ct.getParameter("");
				}
			}
			
			if (value != null && decodeText) {
				return MimeUtility.decodeText(value);
			}
			
			return value;
		} catch (ParseException e) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		}

		return null;
	}
	
	/**
	 * Extracts the attachments of the given message into a new work directory and uploads that directory in the background.
	 */
	public ArchiveResult processMessage(String recipient, File inputMessage) {

		if (inputMessage == null) {
			return new ArchiveResult();
		}
		
		PerfLog.log(PerfLog.DEBUG, logSource, unnamed.A.F(""));

		long recordLifeTime = getRetentionTime();
		File outputDir = createWorkDir(recordLifeTime);
		PerfLog.log(PerfLog.DEBUG, logSource, unnamed.A.F("") + recordLifeTime + unnamed.A.F("") + outputDir);

		StoragePaths.getInstance().getDirectory(1);

		ArchiveResult resultInfo;
		
		if (SettingsStore.getInstance().isEnabled(unnamed.A.F(""))) {
			PerfLog.log(PerfLog.DEBUG, logSource, unnamed.A.F(""));
			
			resultInfo = getInstance().parseMessage(inputMessage, outputDir, recordLifeTime, recipient);
		} else {
			PerfLog.log(PerfLog.DEBUG, logSource, unnamed.A.F(""));
			
			resultInfo = getInstance().extractAttachments(inputMessage, outputDir, recordLifeTime, recipient);
		}

		PerfLog.log(PerfLog.DEBUG, logSource, unnamed.A.F(""));
		uploadInBackground(outputDir);
		
		PerfLog.log(PerfLog.DEBUG, logSource, resultInfo.success ? unnamed.A.F("") : unnamed.A.F(""));
		
		return resultInfo;
	}

	@Override
	public void onError(String message) {
		PerfLog.log(PerfLog.DEBUG, "", message);		
	}
	
	/**
	 * Returns the notification text that is appended to a message whose attachments were removed
	 */
	private String buildNotificationBody(String boundary, ArchiveResult archive, File getSystemTempDir, long recordLifeTime, String fileId) {
		
		String arr[] = toNameArray(archive, getSystemTempDir, recordLifeTime, fileId, unnamed.A.F(""), "");
		String webURL = arr[0];
		String ln = "\r\n";
		
		String message = ""
				+ boundary + ln
				+ unnamed.A.F("") + ln
				+ unnamed.A.F("") + ln
				+ ln 
				+ webURL + ln;

		return message;
	}

	@Override
	public void printError(String message) {
		PerfLog.log(PerfLog.ERROR, this, message);			
	}

	@Override
	public void onInfo(String message) {
		PerfLog.log(PerfLog.DEBUG, "", message);
	}

	@Override
	public boolean isActive() {
		if (SettingsStore.getInstance().isEnabled("") 
				&& System.getProperty(unnamed.A.F("")) != null
				&& System.getProperty(unnamed.A.F("")).equals(unnamed.A.F(""))) {
			return true;
		} 
		return false;
	}

	public void initQueues() {
		int port = SettingsStore.getInstance().getInt("", -1);
		if (port > 0) {
			String bindTo = SettingsStore.getInstance().getString("");
			if (bindTo.trim().length() == 0) {
				bindTo = null;
			}

			mainQueue = new SocketServer();
			
			// Don't run the server if explicitly disabled
			if (SettingsStore.getInstance().isSet("") && !SettingsStore.getInstance().isEnabled("")) {
				mainQueue.setEnabled(false);
			}
			
			mainQueue.start(port, bindTo, this);
		}
		
		port = SettingsStore.getInstance().getInt("", -1);
		if (port > 0) {
			String bindTo = SettingsStore.getInstance().getString("");
			if (bindTo.trim().length() == 0) {
				bindTo = null;
			}

			backupQueue = new SocketServer();
			backupQueue.start(port, bindTo, this);
		}
		
		port = SettingsStore.getInstance().getInt("", -1);
		if (port > 0) {
			String bindTo = SettingsStore.getInstance().getString("");
			if (bindTo.trim().length() == 0) {
				bindTo = null;
			}

			retryQueue = new SocketServer(true);
			retryQueue.start(port, bindTo, this);
		}
	}

	/**
	 * Utility method for stopping all queues
	 */
	public void stopServers() {
		if (mainQueue != null) {
			mainQueue.stop();
		}
		
		if (backupQueue != null) {
			backupQueue.stop();
		}
		
		if (retryQueue != null) {
			retryQueue.stop();
		}
	}

	/**
	 * Decodes the given file line by line and replaces it with the decoded content
	 * @param file
	 * @throws IOException
	 */
	private void rewriteFile(File file) throws IOException {

		FileReader reader = new FileReader(file);
		LineNumberReader lnr = new LineNumberReader(reader);
		File tmpFile = File.createTempFile("", null);
		
		FileOutputStream fos = new FileOutputStream(tmpFile);
		String line;
		while ((line = lnr.readLine()) != null) {
			byte[] data = ByteCodec.toBytes(line.toCharArray());
			fos.write(data);
		}
		fos.close();
		reader.close();
		
		if (!file.delete()) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + file.getAbsolutePath());
		}

		if (!tmpFile.renameTo(file)) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + tmpFile.getAbsolutePath() + unnamed.A.F("") + file.getAbsolutePath());				
		}
	}
	
	public long getRetentionTime() {
		return System.currentTimeMillis() + SettingsStore.getInstance().getInt("", 7) * 86400000L;   
	}
	
	public long getMaxAttachmentSize() {
		long size = FileUtils2.parseLong(SettingsStore.getInstance().getString("", ""));
		if (size < 0L) {
			return 5242880L;
		}
		return size;
	}
	
	/**
	 * Packages a group of files together
	 * @return the web link to the archive
	 */
	public String archiveFiles(List<File> infoFileList, long expiration, String fileId) {
		String webURL = null;

		if (infoFileList == null) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F(""));
			return webURL;
		}

		File baseDir = null;
		
		String[] groupFile = new String[infoFileList.size()];

		for (int i = 0; i < infoFileList.size(); i++) {
			groupFile[i] = infoFileList.get(i).getName();
			baseDir = infoFileList.get(i).getParentFile();			
		}

		webURL = submitArchive(groupFile, baseDir, expiration, fileId, unnamed.A.F(""), "");

        return webURL; 
	}

	/**
	 * Passes the files to the AccessGate for archiving.
	 * @return the web link to the archived files, or a blank string on failure
	 */
	private String submitArchive(String[] filenames, File baseDir, long expiration, String id, String requestorUID,	String password) {
		
		String webURL = ""; 
		try {
			webURL = AccessGate.getInstance().archive(requestorUID, baseDir.getAbsolutePath(), filenames, false, true, expiration, id, password, "", "", "", false);    
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
		}
		return webURL;
	}

	/**
	 * Replaces runs of spaces, tabs and carriage returns with a single space and removes line feeds.
	 * @param value
	 * @return
	 */
	public String collapseWhitespace(String value) {
		
		boolean skip = false;
		StringBuffer nv = new StringBuffer();
		boolean previousWhiteSpace = false;
		for (int i = 0; i < value.length(); i++) {
			skip = false;
			switch (value.charAt(i)) {
			case '\t':
			case '\r':
			case ' ':
				skip = true;
				if (!previousWhiteSpace) {
					nv.append(' ');					
					previousWhiteSpace = true;
				}
				break;
			case '\n':
				skip = true;
				break;
			}

			if (!skip) {
				previousWhiteSpace = false;				
				nv.append(value.charAt(i));
			}
		}
		
		return nv.toString();
	}

	/**
	 * Returns the first header for the given name
	 * @param headerName
	 * @param mimePart
	 * @return
	 */
	private String getFirstHeader(String headerName, MimePart mimePart) {
		List<String> tmp = mimePart.getHeaders(headerName);
		if (tmp == null) {
			return null;
		} else if (tmp.size() > 0) {
			return tmp.get(0);
		}
		
		return null;
	}

	@Override
	public String deliver(String source, final String recipient, final String subject, final List<String> listRcpts, String sender, byte[] rawMsg) {

		final File tempFile = new File(new String(rawMsg));

		final List<String> copies = new ArrayList<String>(listRcpts.size());
		copies.addAll(listRcpts);
		
		PerfLog.log(PerfLog.DEBUG, this, unnamed.A.F("") + tempFile.length() + unnamed.A.F("") + FileUtils2.formatSize(tempFile.length()));

		Runnable rr = new Runnable() {
			
			@Override
			public void run() {
				archiveFile(recipient, subject, copies, tempFile);
			}
		};
		
		Thread th = new Thread(rr);
		th.start();
		
		return null;
	}

	/**
	 * Processes the given message file: large enough messages of licensed senders get their
	 * attachments archived, then the message is handed to the spool and the file is deleted.
	 * @param recipient
	 * @param subject_private
	 * @param listRcpts
	 * @param tempFile
	 * @return null on success, an error text if the file is missing
	 */
	private String archiveFile(String recipient, String subject_private, List<String> listRcpts, File tempFile) {

		if (!tempFile.exists()) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + tempFile.getAbsolutePath()); 
			return unnamed.A.F("");
		}
		
		LicenseChecker lc = new LicenseChecker();
		boolean isValid = lc.isAuthorized(subject_private, listRcpts);
		
		if (!isValid) {
			PerfLog.log(PerfLog.INFO, this, unnamed.A.F("") + subject_private); 
		}
			
		ArchiveResult archiveResult;
		if (tempFile.length() >= getMaxAttachmentSize() && isValid) {
			
			archiveResult = processMessage(recipient, tempFile);
			
			if (!archiveResult.success) {
				// Nothing was extracted, pass the original file on
				appendEntries(tempFile, null, recipient, subject_private, listRcpts);
			} else {
				appendEntries(archiveResult.archive, tempFile, recipient, subject_private, listRcpts);
				archiveResult.archive.delete();
			}
		} else {
			appendEntries(tempFile, null, recipient, subject_private, listRcpts);				
		}
		
		extractIfFiltered(tempFile, recipient, listRcpts);
		
		PerfLog.log(PerfLog.DEBUG, this, unnamed.A.F("") + tempFile.getName() + unnamed.A.F("") + tempFile.length()); 			
		tempFile.delete();
		
		return null;
	}
	
	/**
	 * Extracts the attachments of all files with the configured suffix. Only used for debugging.
	 * @param args
	 */
	public static void main(String[] args) {
		
		File dir = new File(unnamed.A.F(""));
		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludeSuffix(unnamed.A.F(""));
		File list[] = dir.listFiles(fnf);
		
		File targetDir = new File(unnamed.A.F("")); 

		for (int i = 0; i < list.length; i++) {
			
			ArchiveResult result = AttachmentSaver.getInstance().extractAttachments(list[i], targetDir, System.currentTimeMillis() + 10000000L, ""); 

			System.out.println(unnamed.A.F(""));
			System.out.println(unnamed.A.F("") + list[i].getAbsolutePath());
			System.out.println(result.toString());
	
			File target = new File(targetDir, list[i].getName());
			if (result.success && result.status == ArchiveResult.STATUS_ARCHIVED) {
				result.archive.renameTo(target);					
			}
		}
		
		FileUtils2.deleteTree(unnamed.A.F(""));
		FileUtils2.writeText(unnamed.A.F(""), "");
		System.exit(0);
		
	}
	
	/**
	 * Outcome of extracting the attachments of one message.
	 */
	public static class ArchiveResult {
		
		static final int STATUS_PENDING = 0;
		
		/**
		 * Message file does not exist
		 */
		static final int STATUS_MISSING = 1;
		static final int STATUS_NO_CONFIG = 2;
		static final int STATUS_EMPTY = 3;
		static final int STATUS_ERROR = 4;
		static final int STATUS_ARCHIVED = 5;
		static final int STATUS_NO_PARTS = 6;
		
		public int status = STATUS_PENDING;
		
		/**
		 * True if the operation is successful
		 */
		public boolean success = false;
		
		/**
		 * Copy of the message without the extracted attachments
		 */
		public File archive = null; 

		/**
		 * Files that were extracted as attachments
		 */
		List<File> files;

		/**
		 * Returns a description of the result
		 * @return
		 */
		@Override
		public String toString() {
			String ln = "\r\n";
			StringBuffer sb = new StringBuffer();

			if (success) {
				if (status == STATUS_ARCHIVED) {
					
					sb.append(unnamed.A.F("")).append(archive.getAbsolutePath()).append(ln);

					for (int i = 0; i < files.size(); i++) {
						sb.append(unnamed.A.F("")).append(files.get(i).getAbsolutePath()).append(ln);
					}
				} else {
					sb.append(unnamed.A.F("")).append(status);
				}
			} else {
				sb.append(unnamed.A.F(""));
			}
			return sb.toString();
		}

		public ArchiveResult() {
			files = new ArrayList<File>(10);
		}
		
		/**
		 * Returns the names of the extracted files
		 * @return list of file names
		 */
		public List<String> getFileNames(boolean escapeNames) {
			List<String> list = new ArrayList<String>();
			if (files != null) {
				
				for (int cnt = 0; cnt < files.size(); cnt++) {
					if (escapeNames) {
						list.add(StringEscapeUtils.escapeHtml(files.get(cnt).getName()));	
					} else {
						list.add(files.get(cnt).getName());						
					}
				}
				return list;
			} 
			return list;
		}
	}
	
	/**
	 * Adds the processing header to the message and hands it to the spool for each recipient.
	 * Recipients that match the filter pattern receive the original file instead.
	 * @param emailHeaders message to pass on
	 * @param originalFile original message, or null
	 * @param listRcpts
	 */
	private void appendEntries(File emailHeaders, File originalFile, String recipient, String subject_private, List<String> listRcpts) {

		EmailMessage newEmailMessage;
		try {
			newEmailMessage = new EmailMessage(emailHeaders);
		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
			return;
		}
		
		String headerText = newEmailMessage.getHeaderText();

		if (headerText == null || headerText.trim().length() == 0) {
			PerfLog.log(PerfLog.INFO, this, unnamed.A.F("") + recipient);
			return;
		}
		
		/*
		 * Skip messages that already carry the marker
		 */
		if (headerText.indexOf(getMarkerLine().trim()) >= 0) {
			PerfLog.log(PerfLog.WARN, this, unnamed.A.F("") + recipient + unnamed.A.F("") + headerText);
			return;
		}
		
		/*
		 * Prepend the processing header
		 */
		headerText =  buildHeader(recipient, subject_private == null || subject_private.trim().length() == 0) + headerText;			
		newEmailMessage.setHeaderText(headerText);
		
		for (int cnt = 0; cnt < listRcpts.size(); cnt++) {
			
			String dest = listRcpts.get(cnt);
			if (originalFile != null && matchesPattern(dest)) {

				// Push out the original file
				List<String> tmpList = new ArrayList<String>();
				tmpList.add(dest);
				appendEntries(originalFile, null, recipient, subject_private, tmpList);

			} else {
				MailSpool.getInstance().addRecipient(newEmailMessage, dest);	
			}
		}
	}

	/**
	 * Build header. 
	 * @param sender
	 * @return
	 */
	private String buildHeader(String sender, boolean removeAttachments) {

		MailDateFormat mdf = new MailDateFormat();
		Date date = new Date(System.currentTimeMillis());
		String testLine = "";
		if (removeAttachments) {
			testLine = unnamed.A.F("");
		}
		return unnamed.A.F("") + sender + unnamed.A.F("") + hostName + unnamed.A.F("") + mdf.format(date) + "\r\n" + getMarkerLine() + testLine;		
	}

	/**
	 * Email marker line
	 * @return
	 */
	private String getMarkerLine() {
		return unnamed.A.F("") + boundaryMarker + "\r\n";
	}
	
	/**
	 * Forwards the file to the configured filter recipients when one of the recipients matches the filter patterns.
	 */
	private boolean extractIfFiltered(File fileToProcess, String sender, List<String> recipientsList) {

		if (!fileToProcess.exists()) {
			return false;
		}
		
		File pf = new File(AppConfig.getInstance().getHomeDir(), unnamed.A.F(""));
		if (!pf.exists()) {
			return false;
		}
		
		Properties props = FileUtils2.loadProperties(pf);
		String list = props.getProperty("");
		if (list != null && list.length() != 0) {
			
			String patterns = props.getProperty(unnamed.A.F(""));
			if (patterns != null && patterns.length() > 0) {
				boolean matchFound = false;
				ArgumentTokenizer tokens = new ArgumentTokenizer(patterns, unnamed.A.F(""));
				for (int i = 0; i < tokens.countTokens(); i++) {
					String item = tokens.getToken(i).toLowerCase().trim();
					for (int j = 0; j < recipientsList.size(); j++) {
						if (RegexUtil.find(recipientsList.get(j), item)) {
							matchFound = true;
							break;
						}
					}
				}

				if (!matchFound) {
					return false;
				}
			}
			
			List<String> filterList = FileUtils2.splitList(list);
			appendEntries(fileToProcess, null, sender, unnamed.A.F(""), filterList);				
			
			return true;
		} 
		return false;
	}
	
	/**
	 * Check whether we need to send this through the filter
	 * @param receiver
	 * @return
	 */
	private boolean matchesPattern(String receiver) {
		
		boolean matchFound = false;
		File pf = new File(AppConfig.getInstance().getHomeDir(), unnamed.A.F(""));
		if (!pf.exists()) {
			return false;
		}

		Properties props = FileUtils2.loadProperties(pf);
		String list = props.getProperty(unnamed.A.F(""));
	
		if (list != null && list.length() != 0) {
	
			ArgumentTokenizer tokens = new ArgumentTokenizer(list, unnamed.A.F(""));
			for (int i = 0; i < tokens.countTokens(); i++) {
				String item = tokens.getToken(i).toLowerCase().trim();
				if (RegexUtil.find(receiver, item)) {
					matchFound = true;
					break;
				}
			}
		}						

		return matchFound;
	}
	
	/**
	 * Zips the given directory and moves the zip file to its upload location in a background thread
	 * @param tempFile
	 */
	private void uploadInBackground(final File tempFile) {
	
		if (SettingsStore.getInstance().isEnabled(unnamed.A.F(""))) {
			return;
		}
	
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
	
				try {
					File requiredZipFile = new File(tempFile.getAbsolutePath() + "" + AccessGate.NAME_SEPARATOR + System.currentTimeMillis() + unnamed.A.F(""));
					
					File locallyTempFile =  AppContext.getInstance().getTempFile(unnamed.A.F(""));
					ZipUtil.zipDirectory(tempFile.getAbsolutePath(), locallyTempFile.getAbsolutePath());
	
					FileOpsTool.createFileOps().moveFile(locallyTempFile, requiredZipFile);
					
					PerfLog.log(PerfLog.INFO, this, unnamed.A.F("") + tempFile);
	
				} catch (Exception ex) {
					PerfLog.log(PerfLog.ERROR, logSource, unnamed.A.F("") + tempFile + unnamed.A.F("") + ex.getMessage());
				}
	
			}
		};
		
		Thread th = new Thread(runnable);
		th.start();
	}

	public String[] renderTemplates(String fileId, long recordLifeTime, List<String> files) {

		File file = new File(AppConfig.getInstance().getHomeDir(), unnamed.A.F(""));
		File file2 = new File(AppConfig.getInstance().getHomeDir(), unnamed.A.F(""));
		
		String bodyText = null;
		
		if (file.exists()) {
			try {
				bodyText = FileUtils2.readFileText(file);
			} catch (IOException e) {
				PerfLog.log(PerfLog.ERROR, this, e.getMessage());
			}
		}
		if (bodyText == null || bodyText.trim().length() == 0) {
			bodyText = unnamed.A.F("");
			FileUtils2.writeFile(file, bodyText);
		}
		
		String subjectText = null;
		if (file2.exists()) {
			try {
				subjectText = FileUtils2.readFileText(file2);
			} catch (IOException e) {
				PerfLog.log(PerfLog.ERROR, this, e.getMessage());
			}
		}
		if (subjectText == null || subjectText.trim().length() == 0) {
			subjectText = unnamed.A.F("");
			FileUtils2.writeFile(file2, subjectText);
		}
		
		Hashtable<String, String> parms = new Hashtable<String, String>();
		
		parms.put(unnamed.A.F(""), fileId);
		parms.put(unnamed.A.F(""), unnamed.A.F("") + FileUtils2.join(files, unnamed.A.F("")));
		parms.put(unnamed.A.F(""), FileUtils2.formatTime(recordLifeTime));
		
		String body = FileUtils2.replaceTokens(bodyText, parms, unnamed.A.F(""));			

		parms.put(unnamed.A.F(""), unnamed.A.F("") + FileUtils2.join(files, unnamed.A.F("")));
		
		// Now for the subject portion
		String subject = FileUtils2.replaceTokens(subjectText, parms, unnamed.A.F(""));			
		
		return new String[] {body, subject};
	}

	/**
	 * Creates a new, randomly named work directory for the given expiration time
	 */
	public File createWorkDir(long expiration) {

		int u3 = FileUtils2.randomInt(100, 10000000);

		File outFolder = new File(StoragePaths.getInstance().getDirectoryPath(1) + FileUtils2.SEPARATOR + expiration + "" + u3 + FileUtils2.SEPARATOR);
		outFolder.mkdirs();

		return outFolder;
	}
	
	public String archiveFileGroup(List<File> baseFiles, String password, String additionalPassword, String recipient) {
		
		if (baseFiles == null || baseFiles.size() == 0) {
			return "";
		}
		
		ArchiveResult result = new ArchiveResult();
		result.files.addAll(baseFiles);
		long expiration = getRetentionTime();

		String[] strarray = toNameArray(result, baseFiles.get(0).getParentFile(), expiration, password, additionalPassword, recipient);
		return strarray[0];
	}

	/**
	 * Archives the files of the result and returns the rendered body and subject texts
	 * @param result
	 * @return
	 */
	private String[] toNameArray(ArchiveResult result, File baseDirectory, long retentionTime, String password, String archiverUID, String archiverPassword) {
		
		String[] data = new String[result.files.size()];  
		for (int set = 0; set < result.files.size(); set++) {  
			data[set] = result.files.get(set).getName();
		}

		String webURL = submitArchive(data, baseDirectory, retentionTime, password, archiverUID, archiverPassword);
		String urlMessages[] = renderTemplates(webURL, retentionTime, result.getFileNames(true));
		
		return urlMessages;
	}
	
	/**
	 * Extract the attachment from the given message
	 * @param sourceEmail
	 * @param outputDir
	 * @param recordLifeTime
	 * @param id
	 * @return
	 */
	private ArchiveResult extractAttachments(File sourceEmail, File outputDir, long recordLifeTime, String id) {
		
		ArchiveResult result = new ArchiveResult();
		
		try {
			if (!sourceEmail.exists()) {
				result.status = ArchiveResult.STATUS_MISSING;
				return result;
			}
			
			EmailFileProcessor emailFileProcessor = new EmailFileProcessor();

			List<String> data = new ArrayList<String>();
			com.velronia.mail.attach.AttachmentSaver as = new com.velronia.mail.attach.AttachmentSaver();
			emailFileProcessor.extractText(sourceEmail, data, as);

			if (data.size() == 0) {
				result.status = ArchiveResult.STATUS_NO_PARTS;
				return result; 
			}

			writeAttachments(sourceEmail, outputDir, recordLifeTime, id, result, emailFileProcessor, data, as);
		} catch (Exception e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage());
			result.status = ArchiveResult.STATUS_ERROR;
		}
		
		return result;
	}

	/**
	 * Archives the extracted files and writes the rewritten message
	 * @param sourceEmail
	 * @param outputDir
	 * @param recordLifeTime
	 * @param id
	 * @param result
	 * @param emailFileProcessor
	 * @param data
	 * @param as
	 * @return
	 * @throws IOException
	 * @throws MessagingException
	 */
	private boolean writeAttachments(File sourceEmail, File outputDir, long recordLifeTime, String id, ArchiveResult result, EmailFileProcessor emailFileProcessor, List<String> data, com.velronia.mail.attach.AttachmentSaver as) throws IOException, MessagingException {

		List<File> lastFiles = new ArrayList<File>();
		
		for (int i = 0; i < data.size(); i++) {
			result.files.add(new File(outputDir, data.get(i)));				
		}
		
		String names[] = toNameArray(result, outputDir, recordLifeTime, id, unnamed.A.F(""), "");
		boolean removeAttachments = SettingsStore.getInstance().isEnabled(unnamed.A.F(""));
		
		if (SettingsStore.getInstance().isEnabled("")) {
			System.setProperty(unnamed.A.F(""), "");			
		} else {
			System.setProperty(unnamed.A.F(""), unnamed.A.F(""));
		}
		
		File archive = null; 
		if (as.getMode() == 1) {
			archive = emailFileProcessor.assembleMessage(sourceEmail, outputDir, lastFiles, names[0], names[1], removeAttachments, true);
		} else {
			archive = emailFileProcessor.writeEncodedFiles(sourceEmail, outputDir, lastFiles, names[0], true, as);
		}
		
		if (archive == null) {
			result.status = ArchiveResult.STATUS_EMPTY;
			return false;
		}
	
		result.success = true;
		result.status = ArchiveResult.STATUS_ARCHIVED;
		result.archive = archive;
		return true;
	}
	
}
