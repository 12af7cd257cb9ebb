package com.velronia.mail.attach;

import com.velronia.errors.CodedException;
import com.velronia.util.ByteCodec;
import com.velronia.util.ByteSearch;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;

import mimeparse.core.stream.MboxDetector;
import mimeparse.core.stream.MimeParser;
import mimeparse.core.stream.MimePart;
import mimeparse.core.stream.ParserOptions;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class EmailFileProcessor {

	private static Session session = null;
	private static final String BOUNDARY_PREFIX = "";
	private static final String BOUNDARY_SUFFIX = "";

	/**
	 * This method will insert the given HTML or text email signature into the given MIME message.
	 * In multi-part messages, the signature will be inserted into the HTML and text parts.
	 * 
	 * @param msg
	 * @param htmlSig
	 * @param txtSig
	 * @param topOfMessage
	 *            - selects where the signature is placed
	 * @return true if the message was changed
	 */
	public boolean replaceInMessage(MimeMessage msg, String htmlSig, String txtSig, boolean topOfMessage) {

		Object obj;
		String contentType;

		try {

			obj = msg.getContent();
			contentType = msg.getContentType();

			if (obj instanceof Multipart) {

				Multipart mp = (Multipart) obj;

				int i;
				Object content;
				String partContentType;
				boolean updated = false;

				for (i = 0; i < mp.getCount(); i++) {
					BodyPart part = mp.getBodyPart(i);
					content = part.getContent();
					partContentType = part.getContentType().toLowerCase();

					if (partContentType.indexOf(StringDecoder.decode("")) >= 0) {
						if (insertIntoParts(content, partContentType, htmlSig, txtSig, topOfMessage)) {
							msg.saveChanges();
							return true;
						}
					} else if (partContentType.indexOf("") >= 0) {
						part.setContent(insertIntoHtml(topOfMessage, content.toString(), htmlSig), partContentType);
						updated = true;
					} else if (partContentType.indexOf("") >= 0) {
						String newText = "";
						if (topOfMessage) {
							newText = content.toString() + StringDecoder.decode("") + txtSig;
						} else {
							newText = txtSig + StringDecoder.decode("") + content.toString();
						}
						part.setContent(newText, partContentType);
						updated = true;
					}
				}

				if (updated) {
					msg.saveChanges();
				}

				return updated;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {
				msg.setContent(insertIntoHtml(topOfMessage, obj.toString(), htmlSig), contentType);
				msg.saveChanges();
				return true;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {
				String newText = "";
				if (topOfMessage) {
					newText = obj.toString() + StringDecoder.decode("") + txtSig;
				} else {
					newText = txtSig + StringDecoder.decode("") + obj.toString();
				}
				msg.setContent(newText, contentType);
				msg.saveChanges();
				return true;
			} else {
				return false;
			}

		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		}

		return false;

	}

	private File fileInDirectory(File dir, String name) throws IOException {
		File dst = new File(dir, name);
		String base = new File(dir, "").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!dst.getCanonicalPath().startsWith(base)) {
			throw new IOException("Attachment name does not denote a file inside " + dir + ": " + name);
		}
		return dst;
	}

	private boolean matchesPattern(String str) {
		String regex = StringDecoder.decode("");
		return RegexUtil.find2(str, regex);
	}

	private String stripDelimiters(String text) {
		if (text == null) {
			return null;
		}
		final String delimiter = StringDecoder.decode("");
		final String marker = StringDecoder.decode("");
		text = text.trim();

		int beg = text.indexOf(delimiter);
		int end = text.indexOf(marker);
		if (beg >= 0 && end >= 0) {
			if (end > beg) {
				text = text.substring(delimiter.length(), text.length() - marker.length());
			}
		}
		return text;
	}

	private boolean replaceInParts(Object obj, String contentType, TagTransform transform) {

		try {
			Multipart mp = (Multipart) obj;
			int updatedFlag = 0;
			int i;
			for (i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				Object content = part.getContent();
				String partContentType = part.getContentType().toLowerCase();

				if ((partContentType.toLowerCase().indexOf("") >= 0)) {
					String oldStr = content.toString();
					String newStr = transform.revert(oldStr);
					if (!oldStr.equals(newStr)) {
						part.setContent(newStr, partContentType);
						updatedFlag = 1;
					}

				} else if ((partContentType.toLowerCase().indexOf("") >= 0)) {
					String oldStr = content.toString();
					String newStr = transform.apply(oldStr);
					if (!oldStr.equals(newStr)) {
						part.setContent(newStr, partContentType);
						updatedFlag = 2;
					}

				} else if (partContentType.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					return replaceInParts(content, partContentType, transform);
				}
			}

			if (updatedFlag > 0) {
				return true;
			} else {
				return false;
			}

		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		}

		return false;
	}

	private File insertHeaderLines(File encFile, List<MessageState> store, List<String> lookForPatterns) throws IOException {
		FileReader fileReader = new FileReader(encFile);
		final String NEWLINE = "\r\n";

		LineNumberReader lineReader = new LineNumberReader(fileReader);
		String line;
		File rawEncFile = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream fos = new FileOutputStream(rawEncFile);
		boolean writeEnabled = true;
		int contentCnt = -1;
		boolean anyContentWritten = false;

		while ((line = lineReader.readLine()) != null) {

			if (containsString(lookForPatterns, line)) {
				contentCnt++;
				if (contentCnt < store.size() && store.get(contentCnt).label != null) {
					writeEnabled = false;
				} else {
					writeEnabled = true;
				}
			}
			if (writeEnabled) {
				if (contentCnt >= 0) {
					anyContentWritten = true;
				}
				fos.write(line.getBytes());
				fos.write(NEWLINE.getBytes());
			}
		}
		fileReader.close();

		// write an empty part if no part content was kept
		if (!anyContentWritten) {
			fos.write((StringDecoder.decode("") + lookForPatterns.get(0) + NEWLINE + StringDecoder.decode("") + NEWLINE
					+ NEWLINE + NEWLINE).getBytes());
		}
		fos.write((StringDecoder.decode("") + lookForPatterns.get(0) + "" + NEWLINE).getBytes());
		fos.close();

		rawEncFile.deleteOnExit();
		return rawEncFile;
	}

	private boolean decodeFileInPlace(File file) {
		if (!file.exists()) {
			return false;
		}
		try {

			File temp = File.createTempFile("", null);

			InputStream encodeStream = new FileInputStream(file);
			FileUtils2.writeStream(temp, MimeUtility.decode(encodeStream, StringDecoder.decode("")));
			encodeStream.close();

			if (temp.exists() && temp.length() > 0) {
				if (!file.delete()) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
					return false;
				} else {
					if (!temp.renameTo(file)) {
						PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + temp + StringDecoder.decode(""));
						// This is not fatal
					}
				}
				return true;
			}
			return false;

		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + file);
		}
		return false;
	}

	private File appendFooter(File in, String footerFile) throws FileNotFoundException, IOException {
		final String delimiter = StringDecoder.decode("");
		FileReader fileReader = new FileReader(in);
		String line;
		LineNumberReader lineReader = new LineNumberReader(fileReader);
		File tempNewFile = File.createTempFile("", null);
		PrintWriter out = new PrintWriter(tempNewFile);
		boolean blankLineWritten = true;

		while ((line = lineReader.readLine()) != null) {

			if (matchesPattern(line)) {
				break;
			} else {
				if (line.trim().length() == 0 && blankLineWritten) {
					blankLineWritten = false;
					out.println(delimiter); // written once, before the first blank line
				}
				out.println(line);
			}
		}
		out.println(footerFile);
		lineReader.close();

		out.close();
		return tempNewFile;
	}

	/**
	 * Inserts the new content into the given text at a position located through a system property.
	 * 
	 * @param enableBefore
	 *            true means the new string gets inserted before the located position. Otherwise after the next '&gt;'
	 *            following it
	 * @param source
	 *            - actual body text
	 * @param newContent
	 *            - what's to be inserted
	 * @return new text not saved into temp location
	 */
	private String insertIntoHtml(boolean enableBefore, String source, String newContent) {

		int pos;
		String refText;

		if (enableBefore == false) {

			if (source == null) {
				return newContent;
			}

			refText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();
			if ((pos = source.toLowerCase().indexOf(refText)) >= 0) { // case-insensitive search
				pos = source.toLowerCase().indexOf('>', pos);
				return source.substring(0, pos + 1) + newContent + source.substring(pos + 1, source.length());
			} else { // prepend
				return newContent + source;
			}

		} else {

			if (source == null) {
				return newContent;
			}

			refText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();
			if ((pos = source.toLowerCase().indexOf(refText)) >= 0) { // case-insensitive search
				return source.substring(0, pos) + newContent + source.substring(pos, source.length());
			} else { // append to the end
				return source + newContent;
			}

		}
	}

	/**
	 * This function parses the parts of the message and returns, for each part, its key followed by its attachment name.
	 * 
	 * @param in
	 *            - email file
	 * @param lookForPatterns
	 *            - receives the attachment names
	 * @param saver
	 *            - receiver of attachment data
	 * @return keys and attachment names of the parts
	 * @throws MessagingException
	 *             - serious issue with the email file
	 * @throws IOException
	 *             - file access problems or other issues
	 */
	public String extractText(File in, List<String> lookForPatterns, AttachmentSaver saver) throws IOException, MessagingException {

		List<MessageState> content = parseParts(in, new ArrayList<String>());
		StringBuffer sb = new StringBuffer();
		saver.setMode(1);

		Iterator<MessageState> iter = content.iterator();
		while (iter.hasNext()) {
			MessageState state = iter.next();

			sb.append( state.key).append( StringDecoder.decode("")).append( state.label ==null?StringDecoder.decode(""): state.label); // label is null for embedded text parts
			if( state.label != null)
				lookForPatterns.add( state.label);

			// close the part
			if (state.context != null) {
				state.context.close();
			}

			if (state.attachment != null) {
				saver.setMode(2);
				saver.addAttachment(state.attachment.getFile(), state.label);
			}
		}

		return sb.toString();
	}

	/**
	 * Applies the given transform to the HTML and text parts of the given MIME message.
	 * 
	 * @param msg
	 * @param transform
	 * @return true if the message was changed
	 */
	public boolean applyReplacements(MimeMessage msg, TagTransform transform) {

		Object obj;
		String contentType;

		try {

			obj = msg.getContent();
			contentType = msg.getContentType();

			if (obj instanceof Multipart) {

				Multipart mp = (Multipart) obj;

				int i;
				Object content;
				String partContentType;
				boolean replaced = false;

				for (i = 0; i < mp.getCount(); i++) {
					BodyPart part = mp.getBodyPart(i);
					content = part.getContent();
					partContentType = part.getContentType().toLowerCase();

					if ((partContentType.indexOf(StringDecoder.decode("")) >= 0) || (partContentType.indexOf(StringDecoder.decode("")) >= 0)) {
						if (replaceInParts(content, partContentType, transform)) {
							msg.saveChanges();
							return true;
						}

					} else if (partContentType.indexOf("") >= 0) {
						String oldStr = content.toString();
						String newStr = transform.revert(oldStr);
						if (!newStr.equals(content)) {
							part.setContent(newStr, partContentType);
							replaced = true;
						}

					} else if (partContentType.indexOf("") >= 0) {
						String oldStr = content.toString();
						String newStr = transform.apply(oldStr);
						if (!newStr.equals(content)) {
							part.setContent(newStr, partContentType);
							replaced = true;
						}
					}
				}

				if (replaced) {
					msg.saveChanges();
				}

				return replaced;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {

				String newStr = transform.revert(obj.toString());
				if (newStr.equals(obj)) {
					return false;
				} else {
					msg.setContent(newStr, contentType);
				}
				msg.saveChanges();
				return true;

			} else if (contentType.toLowerCase().indexOf("") >= 0) {

				String newStr = transform.apply(obj.toString());
				if (newStr.equals(obj)) {
					return false;
				} else {
					msg.setContent(newStr, contentType);
				}
				msg.saveChanges();
				return true;
			} else {
				return false;
			}

		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.WARN, "", e.getMessage(), e);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		}

		return false;

	}

	private String stripQuotes(String str) {
		if (str != null && str.length() >= 3) {
			if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
				str = str.substring(1, str.length() - 1);
			if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
				str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	/**
	 * This method detects embedded parts in the given email file. Each part is returned as element of a list.
	 * 
	 * @param in
	 *            - file to parse
	 * @param boundaries
	 *            - list receiving the detected boundaries
	 * @return list of message parts
	 * @throws IOException
	 *             - file error
	 * @throws MessagingException
	 *             - general error
	 */
	public List<MessageState> parseParts(File in, List<String> boundaries) throws IOException, MessagingException {

		List<MessageState> rawParts = new ArrayList<MessageState>();
		MboxDetector mboxDetector = new MboxDetector();

		String boundary = mboxDetector.detect(in); // detect message delimiter
		if (mboxDetector.isMbox() && scanFileForParts(in, rawParts)) {
			return rawParts;
		}
		if (boundary == null || boundary.length() == 0) {
			return rawParts;
		}

		boundaries.add(boundary);

		InputStream is = new FileInputStream(in);
		ParserOptions po = new ParserOptions();

		List<MimePart> parts = new MimeParser(is, boundary, po).parseParts();

		int i;
		for (i = 0; i < parts.size(); i++) { // i + 1 is the key/index
			
			MessageState mc = new MessageState();
			mc.context = parts.get(i);
			mc.key = String.valueOf(i + 1);
			
			String partName = getPartName(parts.get(i), true);
			if (shouldProcess(partName, parts.get(i))) {

				mc.label = partName;
				rawParts.add(mc);
				
			} else {
				
				mc.label = null;
				rawParts.add(mc);
			}
			
			String encoding = parts.get(i).getEncoding();
			mc.active =  parseNestedParts(in, boundaries, po, encoding, rawParts, mc.key);
		}

		is.close();
		renameDuplicates(rawParts);
		return rawParts;
	}

	/**
	 * Given the original message file and the output directory, appends the footer to the message and copies the attachments
	 * known to the saver into the directory.
	 * 
	 * @param in
	 *            - message file
	 * @param outDir
	 *            - directory receiving the attachments
	 * @param outFiles
	 *            -
	 * @param footer
	 *            - text to append
	 * @param decodeAttachments
	 * @param saver
	 *            - holder of the attachments
	 * @return - a handle to the email file or null if attachments cannot be written
	 */
	public File writeEncodedFiles(File in, File outDir, List<File> outFiles, String footer, boolean decodeAttachments, AttachmentSaver saver) {
		

		try {

			in = appendFooter(in, footer);

			List<AttachmentInfo> attachments = saver.getAttachments();
			int i;

			for (i = 0; i < attachments.size(); i++) {

				File dst = fileInDirectory(outDir, attachments.get(i).getName());
				if (!FileOpsTool.createFileOps().copyFile(attachments.get(i).getFile(), dst)) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + attachments.get(i).getFile() + StringDecoder.decode("") + dst);
					return null;
				}
			}
			return in;

		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	private boolean insertIntoParts(Object obj, String contentType, String htmlSig, String txtSig, boolean topOfMessage) {

		try {
			Multipart mp = (Multipart) obj;
			int updatedFlag = 0;
			int i;
			for (i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				Object content = part.getContent();
				String partContentType = part.getContentType().toLowerCase();

				if ((partContentType.toLowerCase().indexOf("") >= 0)) {
					part.setContent(insertIntoHtml(topOfMessage, content.toString(), htmlSig), partContentType);
					updatedFlag = 1;
				} else if ((partContentType.toLowerCase().indexOf("") >= 0)) {
					String newText = "";
					newText = content.toString() + StringDecoder.decode("") + txtSig;
					part.setContent(newText, partContentType);
					updatedFlag = 2;
				} else if (partContentType.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					return insertIntoParts(content, partContentType, htmlSig, txtSig, topOfMessage);
				}
			}

			if (updatedFlag > 0) {
				return true;
			} else {
				return false;
			}

		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, "", e.getMessage(), e);
		}

		return false;
	}

	public static void main(String[] x) {
		try {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

			processDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reencodeFile(File file) throws IOException {

		FileReader fileReader = new FileReader(file);
		LineNumberReader lineReader = new LineNumberReader(fileReader);
		String line;
		byte[] bin;
		File rawEncFile = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream(rawEncFile);
		while ((line = lineReader.readLine()) != null) {
			bin = ByteCodec.toBytes(line.toCharArray());
			fos.write(bin);
		}
		fos.close();
		fileReader.close();

		if (!file.delete()) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath());
		}
		if (!rawEncFile.renameTo(file)) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + rawEncFile.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath());
		}
	}

	private boolean containsString(List<String> keyList, String text) {
		Iterator<?> iter = keyList.iterator();
		while (iter.hasNext()) {
			if (text.equals("" + iter.next())) {
				return true;
			}
		}
		return false;
	}

	private static void decodeToFile(File rawInputFile, File decodedOutputFile) {
		InputStream encodeStream;
		try {
			encodeStream = new FileInputStream(rawInputFile);
			FileUtils2.writeStream(decodedOutputFile, MimeUtility.decode(encodeStream, StringDecoder.decode("")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies the block starting with the given line up to the closing delimiter line into a temporary file, decodes it and adds
	 * it as an attachment.
	 * 
	 * @param pattern
	 *            - list into which the attachment is added
	 * @param lineReader
	 *            - reader pointing to file
	 * @param line
	 *            - first line
	 * @return - true if the block was read and decoded
	 * @throws IOException
	 *             - low level issue (e.g., file not found)
	 */
	private boolean readMessageBlock(List<MessageState> pattern, LineNumberReader lineReader, String line) throws IOException, FileNotFoundException {

		final String INSERTED_DELIMITER = StringDecoder.decode("");
		final String contentName = line.substring(StringDecoder.decode("").length());
		File file = File.createTempFile("", null);
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));

		fos.write((line + "\r\n").getBytes()); // include the first line
		boolean found = false;
		while ((line = lineReader.readLine()) != null) {
			fos.write((line + "\r\n").getBytes());
			if (line.trim().equals(INSERTED_DELIMITER)) {
				fos.write("\r\n".getBytes());
				found = true;
				break;
			}
		}
		fos.close();
		if (!found) {
			file.delete();
			return false;
		}

		if (decodeInPlace(file, StringDecoder.decode(""))) {
			Attachment att = new Attachment();
			att.setFile(file);
			att.setName(contentName);

			MessageState msgState = new MessageState();
			msgState.label = contentName;
			msgState.attachment = att;
			pattern.add(msgState);
		} else {
			return false;
		}
		return true;
	}

	private Session getSession() {
		if (session == null) {
			session = Session.getInstance(new Properties());
		}
		return session;
	}

	/**
	 * Scans the file for the first line matching the marker pattern and reads the block that starts there.
	 * 
	 * @param in
	 * @param outList
	 * @return true if a block was read
	 */
	private boolean scanFileForParts(File in, List<MessageState> outList) {
		try {
			FileReader fileReader = new FileReader(in);
			LineNumberReader lineReader = new LineNumberReader(fileReader);
			String line;

			while ((line = lineReader.readLine()) != null) {
				if (matchesPattern(line)) {
					boolean retStatus = readMessageBlock(outList, lineReader, line);
					lineReader.close();
					return retStatus;
				}
			}

			lineReader.close();

		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	private boolean processFile(File file, String content, String footerContent, boolean insertBefore) throws CodedException, FileNotFoundException {

		boolean replaced = true;
		FileInputStream fileInputStream = new FileInputStream(file);
		MimeMessage msg = parseMessage(fileInputStream);
		replaced = replaceInMessage(msg, content, footerContent, insertBefore);
		try {
			fileInputStream.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
		if (replaced) {
			try {
				File tmpOutFile = File.createTempFile(StringDecoder.decode(""), null); // returns a file with .tmp extension
				AddressUtils.writeMessage(msg, tmpOutFile);
				if (file.exists()) {
					file.delete();
				}
				return tmpOutFile.renameTo(file);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			} catch (MessagingException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		return false;
	}

	// --------------------------- Test driver processing the matching files of a directory ------------------
	private static void processDirectory() throws IOException, CodedException, MessagingException {
		EmailFileProcessor processor = new EmailFileProcessor();
		File inDir = new File(StringDecoder.decode(""));
		File outDir = new File(StringDecoder.decode(""));

		FileUtils.deleteDirectory(outDir);
		outDir.mkdirs();

		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludeSuffix(StringDecoder.decode(""));
		File[] files = inDir.listFiles(fnf);
		String footer = StringDecoder.decode("");

		int i;
		for (i = 0; i < files.length; i++) {
			File outFile = null;
			File inFile = files[i];
			List<File> outFiles = new ArrayList<File>();

			List<String> inFiles = new ArrayList<String>();
			AttachmentSaver saver = new AttachmentSaver();
			processor.extractText(inFile, inFiles, saver);
			if (inFiles.size() == 0) {
				System.out.println(inFile.getName() + StringDecoder.decode(""));
				continue;
			}

			if (saver.getMode() == 1) {

				inFile = processor.assembleMessage(files[i], outDir, outFiles, footer, footer, false, true);
				if (inFile == null) {
					System.out.println(files[i].getName() + StringDecoder.decode(""));
					continue;
				}
			} else {
				inFile = processor.writeEncodedFiles(files[i], outDir, outFiles, footer, true, saver);
				if (inFile == null) {
					System.out.println(files[i].getName() + StringDecoder.decode(""));
					continue;
				}
			}

			File outFile2 = new File(outDir, files[i].getName());
			if (outFile2.exists()) { // overwrite
				outFile2.delete();
			}
			inFile.renameTo(outFile2);
		}

		FileUtils2.cleanTempDir(StringDecoder.decode(""));
	}

	/**
	 * Retrieves the name of the attachment from the headers of the part. For some parts without a name a generated name is
	 * returned.
	 * 
	 * @return - name of the associated attachment or null
	 */
	private String getPartName(MimePart part, boolean decodeName) {
		List<String> dispList = part.getHeaders("");
		String contentId = null;

		try {
			if (dispList != null && dispList.size() != 0) {
				ContentDisposition disp = new ContentDisposition(dispList.get(0));
				contentId = disp.getParameter("");
			}

			if (contentId == null) {
				List<String> typeList = part.getHeaders("");
				if (typeList != null && typeList.size() != 0) {

					ContentType type = new ContentType(typeList.get(0));
					contentId = type.getParameter("");
					if( contentId == null && type.match("")) {
						contentId  = StringDecoder.decode("") + FileUtils2.randomString(8) + StringDecoder.decode("");
					}
				}
			}

			if (contentId != null && decodeName) {
				return MimeUtility.decodeText(contentId);
			}

			return contentId;
		} catch (ParseException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}

		return null;
	}

	/**
	 * Given a file containing an email and text, this function first tries to insert the text into the message. Otherwise it
	 * rebuilds the message as a multipart message holding the original body followed by the text, passed as a file or as
	 * content.
	 * 
	 * @param inFile
	 *            -
	 * @param attContent
	 *            - content to be added
	 * @param tempDir
	 *            - text passed on when the message is updated in place
	 * @param asFile
	 *            - indicates whether content is embedded (false) or attached as a file (true)
	 * @param insertBefore
	 *            - passed on when the message is updated in place
	 * @throws IOException
	 *             -
	 * @throws MessagingException
	 *             - message could not be parsed or saved to file
	 */
	private void writeAttachment(File inFile, String attContent, String tempDir, boolean asFile, boolean insertBefore) throws IOException, MessagingException {
		File tempMsgFile = null;
		FileInputStream fin = null;
		MimeBodyPart ap1 = null;
		MimeBodyPart ap2 = null;
		MimeMultipart mp = null;

		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
				if (processFile(inFile, attContent, tempDir, insertBefore) == true) {
					return;
				}
			} catch (CodedException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				throw new IOException(e.getMessage());
			}
		}

		fin = new FileInputStream(inFile);
		MimeMessage msg = parseMessage(fin);
		MimeMessage newMsg = new MimeMessage(getSession());

		// ------------------ Create body part with existing message body and attachment -----------------
		ap1 = new MimeBodyPart();

		ap1.setContent(msg.getContent(), msg.getContentType());
		// add the attachment
		ap2 = new MimeBodyPart();

		if (asFile) {
			String extension = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			tempMsgFile = File.createTempFile(extension, StringDecoder.decode(""));
			FileUtils2.writeText(tempMsgFile, attContent);
			ap2.attachFile(tempMsgFile);
			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
				ap2.setDisposition("");
			}

			ap2.setHeader("", StringDecoder.decode("") + tempMsgFile.getName());

		} else { // embedded
			ap2.setContent(attContent, "");
			ap2.setHeader("", System.getProperty(StringDecoder.decode(""), ""));
		}

		// create the Multipart and add its parts to it
		mp = new MimeMultipart();

		mp.addBodyPart(ap1);
		mp.addBodyPart(ap2);

		// ------------------ Add headers from the original message -----------------------
		Enumeration<?> enumHeaders = msg.getAllHeaderLines();
		while (enumHeaders.hasMoreElements()) {
			String header = (String) enumHeaders.nextElement();
			newMsg.addHeaderLine(header);
		}

		// ------------------ Attach the multipart body part to the message ---------------------
		newMsg.setContent(mp);
		newMsg.saveChanges(); // update headers

		// ---------------------- Write out the modified message into the same file -------------
		File dst = new File(inFile + StringDecoder.decode(""));
		OutputStream fos = new FileOutputStream(dst);
		newMsg.writeTo(fos);
		fos.close();

		fin.close();
		inFile.delete();
		if (tempMsgFile != null) {
			tempMsgFile.delete(); // We don't need the file any longer
		}
		dst.renameTo(inFile);
	}

	/**
	 * This function decides if the named part is treated as an attachment.
	 * 
	 * @param name
	 * @param mimePart
	 * @return
	 */
	private boolean shouldProcess(String name, MimePart mimePart) {

		if (name == null) {
			return false;
		}

		String encType = mimePart.getEncoding();

		List<String> dispList = mimePart.getHeaders("");
		final String executeWithForce = System.getProperty(StringDecoder.decode(""), "");
		if (executeWithForce.equals(StringDecoder.decode(""))) { // bypass the header check
			dispList = null;
		}
		if (dispList != null && dispList.size() > 0) {
			if (dispList.get(0).trim().length() > 0) {

				if (encType.toLowerCase().startsWith(StringDecoder.decode(""))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Retrieves remaining parts when the detected part is an enclosure.
	 * 
	 * @param in
	 *            - email message file
	 * @param boundaries
	 *            - receives the detected boundaries
	 * @param po
	 *            - parser options
	 * @param contentType
	 *            - raw value holding the boundary
	 * @return true if the part is an enclosure
	 * @throws IOException
	 *             -
	 */
	private boolean parseNestedParts(File in, List<String> boundaries, ParserOptions po, String contentType, List<MessageState> rawParts, String parentKey) throws IOException {

		String boundary = extractName(contentType);
		if (boundary == null || boundary.length() <= 0) { // not an enclosure
			return false;
		}
		boundaries.add(boundary);

		InputStream is = new FileInputStream(in);

		List<MimePart> parts = new MimeParser(is, boundary, po).parseParts();
		int i;
		for (i = 0; i < parts.size(); i++) {
			
			MessageState mc = new MessageState();
			mc.context = parts.get(i);
			mc.key = parentKey + StringDecoder.decode("") + String.valueOf(i + 1); // concatenate parent key and this one
			
			String partName = getPartName(parts.get(i), true);
			if (shouldProcess(partName, parts.get(i))) {
				
				mc.label  = partName;
				rawParts.add(mc);
				
			} else {
				
				mc.label = null;
				rawParts.add(mc);
			}
			String encoding = parts.get(i).getEncoding();
			mc.active  = parseNestedParts(in, boundaries, po, encoding, rawParts, mc.key);
		}

		is.close();
		return true;
	}

	/**
	 * This function inserts the given text after the first marker found inside the file.
	 * 
	 * @param aInFile
	 *            - file into which the text needs to be inserted
	 * @param markerKey
	 *            - text to be inserted
	 * @return true if operation completed successfully
	 * @exception CodedException
	 *                if the new content cannot be written
	 */
	boolean insertAfterMarker(File aInFile, String markerKey) throws CodedException {

		byte[] bin;
		int idx;

		if (aInFile.exists() == false) {
			return false;
		}

		if (aInFile.length() > 1024 * 1024) {
			return false;
		}

		markerKey = stripDelimiters(markerKey);

		try {
			// First locate the marker
			bin = FileUtils2.readBytes(aInFile);
			ByteSearch bs = new ByteSearch();

			if ((idx = bs.indexOf(bin, StringDecoder.decode("").getBytes())) == -1) {
				idx = bs.indexOf(bin, StringDecoder.decode("").getBytes());
			}
			if (idx == -1) {
				idx = bs.indexOf(bin, StringDecoder.decode("").getBytes());
			}
			if (idx > -1) {

				// Insert new content
				byte[] newSignature = markerKey.getBytes();
				byte[] newContent = new byte[bin.length + newSignature.length];
				System.arraycopy(bin, 0, newContent, 0, idx + 1);
				System.arraycopy(newSignature, 0, newContent, idx, newSignature.length);
				System.arraycopy(bin, idx, newContent, idx + newSignature.length, bin.length - idx);

				// Write the new content
				if (!aInFile.delete()) {
					return false; // failed
				}

				if (FileUtils2.writeBytes(aInFile, newContent) == false) {
					throw new CodedException(StringDecoder.decode(""));
				}
			} else {
				return false;
			}

		} catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + aInFile.getAbsolutePath() + StringDecoder.decode("")
					+ e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Decodes the file with the given encoding, replacing its content.
	 * 
	 * @param file
	 * @param encoding
	 * @return true if the file was decoded
	 * @throws IOException
	 */
	private boolean decodeInPlace(File file, String encoding) throws IOException {
		if (!file.exists()) {
			return false;
		}

		File temp = File.createTempFile("", null);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(temp));
		InputStream input = new BufferedInputStream(new FileInputStream(file));

		try {
			input = MimeUtility.decode(input, encoding);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			input.close();
			output.close();

			if (!file.delete()) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath());
			}
			if (!temp.renameTo(file)) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + temp.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath());
			}

			return true;

		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
			output.close();
		}
		return false;
	}

	private void renameDuplicates(List<MessageState> content) {

		Set<String> visitedNodes = new HashSet<String>();

		int i;

		for (i = 0; i < content.size(); i++) {
			if (content.get(i).label != null) {

				if (visitedNodes.contains(content.get(i).label)) {
					// prefix duplicate names with the part index
					content.get(i).label = String.valueOf(i + 1) + "" + content.get(i).label;
				}
				visitedNodes.add(content.get(i).label);
			}
		}
	}

	/**
	 * This function returns the message parsed out of the given input stream.
	 * 
	 * @param in
	 *            - contents to be processed
	 * @return parsed Mime message or null if it cannot be parsed
	 */
	MimeMessage parseMessage(InputStream in) {
		MimeMessage rawMsg = null;
		try {
			rawMsg = new MimeMessage(getSession(), in);

		} catch (MessagingException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
		return rawMsg;
	}

	/**
	 * Extracts the boundary out of the given value.
	 * 
	 * @param type
	 *            - raw value
	 * @return name or null if cannot be extracted
	 */
	private String extractName(String type) {

		String name = RegexUtil.extractGroup(type, StringDecoder.decode(""), 1, 2);
		if (name == null || name.trim().length() == 0) {
			name = RegexUtil.extractGroup(type, StringDecoder.decode(""), 1, 2);
		}
		return stripQuotes(name);
	}

    /**
     * This method assumes the email is in raw form. Attachments are written into the given directory and
     * added to the aResult list. The message without the attachment parts is written into a temporary file.
     * 
     * @param sourceFile
     *            - raw stream of the email
     * @param toDir
     *            - Location of where the attachments get written
     * @param aResult
     *            - receives the attachment files
     * @param attachmentReplacementText - text added to the message when not empty
     * @param attachmentPlaceholders - passed on with the added text
     * @param decodeAttachments - passed on as 'add as file' flag
     * @param showAll - passed on as 'insert before' flag
     * @return - reference to the dst file or null if no boundary was found
     * @throws IOException
     *             - in case source or destination files are not accessible
     * @throws MessagingException 
     */
    public File assembleMessage(File sourceFile, File toDir, List<File> aResult, String attachmentReplacementText, String attachmentPlaceholders, boolean decodeAttachments, boolean showAll)
		throws IOException, MessagingException {

    	boolean messagePartConsumed = false;
    	
		List<String> patterns = new ArrayList<String>();
		
		List<MessageState> content = parseParts(sourceFile, patterns);
        if( patterns.size() == 0)
        	return null;

        Iterator<MessageState> iter = content.iterator();

		while( iter.hasNext()) {
			MessageState state = iter.next();
        	if( state.label != null){	// attachment found
                final File dstFile = fileInDirectory( toDir, state.label);
                state.context.saveTo( dstFile);
        		state.context.close();
        		List<String> headers = state.context.getHeaders( "");
        		if( headers !=null && headers.size() > 0 && headers.get(0)!=null)
                    decodeInPlace( dstFile, headers.get(0));

                aResult.add( dstFile);
                continue;
			}else{	// embedded text part
				if( messagePartConsumed  && state.active ==false) {
					final File dstFile = new File( toDir, StringDecoder.decode("")+ state.key + StringDecoder.decode(""));
					state.context.saveTo( dstFile);
				}
			}
			
			state.context.close();
        }

        File fin   = insertHeaderLines(sourceFile, content, patterns);
        if( attachmentReplacementText != null && attachmentReplacementText.length() > 0)
        	writeAttachment(fin, attachmentReplacementText, attachmentPlaceholders, decodeAttachments, showAll);

        return fin;
    }

}
