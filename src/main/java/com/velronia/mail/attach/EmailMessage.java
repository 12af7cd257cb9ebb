package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;

import com.velronia.license.log.PerfLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class EmailMessage {

	protected byte[] content;

	private static final String lastLineKey = "LastEmailLine";

	public String contentTypeCache = null;

	/**
	 * Returns the body of the email. This is not the decoded body but just the body as present in the mail file.
	 * <p>
	 * 
	 * @return String
	 */
	public String getBody() {
		int ind = findBodyStart();
		return new String(content).substring(ind, content.length);
	}

	/**
	 * Reads a line from an input stream. The line ends at LF; a CR is kept, and a CR is added before a LF that has none.
	 * A CR followed by any other byte also ends the line; that byte is left for the next line.
	 * <p>
	 * 
	 * @param input
	 *            ByteArrayInputStream
	 * @return byte[], or null at the end of the stream
	 */
	public byte[] readLine(ByteArrayInputStream input) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int last = -1, curr;
		int length = 0;
		while ((curr = input.read()) != -1) {
			length++;
			if (curr == 13) { // CR
				last = curr;
				output.write(curr);
				input.mark(1);
			} else if (curr == 10) { // LF
				if (last != 13) { // LAST was not CR, so write both
					output.write(13); // write CR
				}
				// write out thisCurr which will always be LF
				output.write(curr);
				break;
			} else {
				// it's neither
				if (last == 13) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
					input.reset(); // the byte starts the next line
					break;
				}
				output.write(curr);
			}

		}
		return length == 0 ? null : output.toByteArray();
	}

	/**
	 * Encodes the subject according to the charset parsed from the content type
	 * 
	 * @param subject
	 *            String
	 * @return boolean
	 */
	public boolean encodeSubject(String subject) {
		if (System.getProperty(StringDecoder.decode(""), "false").equals("false")) {
			return false; // dont want to do
		}
		if (subject == null) {
			return false;
		}

		String contentType = getContentType();
		if (contentType == null || contentType.isEmpty()) {
			return false;
		}

		InternetHeaders ih;
		try {
			ih = new InternetHeaders(FileUtils2.toInputStream(subject));
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + subject);
			return false;
		}

		subject = ih.getHeader("Subject", StringDecoder.decode(""));

		String data = encodeText(subject, contentType);

		if (!subject.equalsIgnoreCase(data)) {
			setHeader("Subject", data, false);
			return true;
		}

		return false;
	}

	/**
	 * Sets the contents of this email.
	 * <p>
	 * 
	 * @param content
	 *            The contents of this email
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Adds dot-stuffing, and writes the content to the output, appending the end-of-data dot line. Returns the length in
	 * bytes written to the stream
	 * <p>
	 * 
	 * @param output
	 *            OutputStream
	 * @return long
	 */
	public long writeDotStuffed(OutputStream output) {
		final ByteArrayInputStream input = new ByteArrayInputStream(this.content);
		final byte[] dotdotCrlf = new byte[4];
		dotdotCrlf[0] = (byte) '.';
		dotdotCrlf[1] = (byte) '.';
		dotdotCrlf[2] = (byte) '\r';
		dotdotCrlf[3] = (byte) '\n';

		final byte[] dotCrlf = new byte[3];
		dotCrlf[0] = (byte) '.';
		dotCrlf[1] = (byte) '\r';
		dotCrlf[2] = (byte) '\n';

		final byte[] crlfDotCrlf = new byte[5];
		crlfDotCrlf[0] = (byte) '\r';
		crlfDotCrlf[1] = (byte) '\n';
		crlfDotCrlf[2] = (byte) '.';
		crlfDotCrlf[3] = (byte) '\r';
		crlfDotCrlf[4] = (byte) '\n';

		long totalBytesWritten = 0;
		byte[] lastLine = null;

		// End lines with a dot, and add an extra dot on lines with a dot
		boolean lastLineEndedInCrlf = false;
		byte[] line;
		while ((line = readLine(input)) != null) {
			if (line.length >= 2 && line[0] == '.') {
				// Add an extra dot
				byte[] linePlus = new byte[line.length + 1];
				System.arraycopy(line, 0, linePlus, 1, line.length);
				linePlus[0] = '.';
				line = linePlus;
			}
			// Keep whether it was terminated in CRLF or not for the end sequence
			lastLineEndedInCrlf = (line.length >= 2 && line[line.length - 2] == '\r' && line[line.length - 1] == '\n');
			try {
				if ((line.length == 2 && line[0] == '.' && line[1] == '\r')
						|| (line.length == 3 && line[0] == '.' && line[1] == '\r' && line[2] == '\n')) {
					output.write(dotdotCrlf); // add one more dot
					totalBytesWritten += dotdotCrlf.length;
				} else {
					output.write(line);
					totalBytesWritten += line.length;
				}
			} catch (IOException e) {
				// go on with the next line
			}
			lastLine = line;
		}
		if (PerfLog.isDebugEnabled2(lastLineKey)) {
			PerfLog.log3(PerfLog.DEBUG, lastLineKey,
					StringDecoder.decode("") + FileUtils2.bytesToString(lastLine, StringDecoder.decode(""))
							+ StringDecoder.decode(""));
		}

		try {
			if (lastLineEndedInCrlf) { // already in CRLF
				// terminate the message by writing a '.' on a line
				output.write(dotCrlf);
				totalBytesWritten += dotCrlf.length;
			} else {
				// terminate the message by writing a CRLF.CRLF
				output.write(crlfDotCrlf);
				totalBytesWritten += crlfDotCrlf.length;
			}
		} catch (IOException e) {

		}
		return totalBytesWritten;
	}

	/**
	 * Constructor
	 * <p>
	 * 
	 * @param content2
	 *            byte[]
	 */
	public EmailMessage(byte[] content2) {
		this.content = content2;
	}

	/**
	 * Finds the start of the body of the email
	 * <p>
	 * 
	 * @return int
	 */
	public int findBodyStart() {

		int i = 0, crlfCrlfPattern = 0, length = content.length;

		// find the first CRLF following CRLF signifying the start of the body
		for (; i < length; i++) {

			if (content[i] == '\r') {
				if (crlfCrlfPattern == 0) {
					crlfCrlfPattern = 1;
				}
				if (crlfCrlfPattern == 2) {
					crlfCrlfPattern = 3;
				}
			} else if (content[i] == '\n') {
				if (crlfCrlfPattern == 1) {
					crlfCrlfPattern = 2;
				}
				if (crlfCrlfPattern == 3) {
					return i + 1;
				}
			} else {
				crlfCrlfPattern = 0;
			}

		} // for end

		// email may contain an empty body
		return length;
	}

	/**
	 * Return the body of the email. This is not the decoded body but just the body as present in the mail file.
	 * <p>
	 * 
	 * @return byte[]
	 */
	public byte[] getBodyBytes() {
		int ind = findBodyStart();
		return Arrays.copyOfRange(content, ind, content.length);
	}

	/**
	 * Encodes text according to the charset. Returns the text unchanged if the charset is not supported.
	 * 
	 * @param data
	 *            String
	 * @param sChar
	 *            String
	 * @return String
	 */
	public String encodeText(String data, String sChar) {
		try {
			data = MimeUtility.encodeText(data, sChar, StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e1) {
			// leave data alone
		}

		return data;
	}

	/**
	 * Returns a list of the message recipients in lower case. Returned list may be empty, never null.
	 * <p>
	 * The entry contains just the email address with no personal information and is lower cased
	 * 
	 * @param type
	 *            - recipient type
	 * @return List
	 */
	public List<String> getRecipients(int type) {

		List<String> list = new ArrayList<String>();
		String data = getHeaderText();
		if (data == null) {
			return list;
		}

		InternetHeaders in;
		try {
			in = new InternetHeaders(FileUtils2.toInputStream(data));
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + data);
			return list;
		}

		if (type == 0 || type == 1) {
			list.addAll(parseAddressList(in.getHeader("", StringDecoder.decode(""))));
		}

		if (type == 0 || type == 1) {
			list.addAll(parseAddressList(in.getHeader("", StringDecoder.decode(""))));
		}

		if (type == 0 || type == 1) {
			list.addAll(parseAddressList(in.getHeader("", StringDecoder.decode(""))));
		}

		return list;
	}

	public String getHeaderText() {
		final int ind = findBodyStart();

		// Figure out encoding
		String enc = System.getProperty(StringDecoder.decode(""), "UTF-8");
		return new String(content, 0, ind, Charset.forName(enc));
	}

	public EmailMessage() {
		super();
	}

	/**
	 * Sets header overwriting if it exists, or appending it depending on flag.
	 * <p>
	 * 
	 * @param headerName
	 *            String
	 * @param headerValue
	 *            String
	 * @param append
	 *            boolean
	 * @return boolean
	 */
	public boolean setHeader(String headerName, String headerValue, boolean append) {

		String newHeader = buildHeaderBlock(getHeaderText(), headerName, headerValue, append);
		if (newHeader != null) {
			setHeaderText(newHeader);
			return true;
		}
		return false;
	}

	String buildHeaderBlock(String headerBlock, String headerName, String headerValue, boolean append) {

		if (headerName == null) {
			return null;
		}

		if (headerValue == null) {
			headerValue = "";
		}

		InputStream in;
		InternetHeaders hdr;

		try {
			in = FileUtils2.toInputStream(headerBlock);
			hdr = new InternetHeaders(in);

			boolean headerIsSet = false;
			String headerValue2 = FileUtils2.normalizeValue(headerValue, StringDecoder.decode(""));
			headerValue2 = MimeUtility.fold(headerName.length() + 1, headerValue2);

			if (hdr.getHeader(headerName) == null) {
				if (!append) {
					return null;
				}
				hdr.addHeader(headerName, headerValue2);
				headerIsSet = true;
			} else {
				hdr.setHeader(headerName, headerValue2);
				headerIsSet = true;
			}
			if (headerIsSet) {
				StringBuffer data = new StringBuffer();
				Enumeration<String> lines = hdr.getAllHeaderLines();
				while (lines.hasMoreElements()) {
					data.append(lines.nextElement()).append("\r\n");
				}
				return data.toString();
			}
		} catch (MessagingException e) {

		}

		return null;
	}

	/**
	 * Replaces the header section of the email with the given text, keeping the body.
	 * 
	 * @param headerText
	 */
	public void setHeaderText(String headerText) {
		int ind = findBodyStart();

		headerText = headerText.trim() + StringDecoder.decode("");
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(headerText.length() + content.length - ind);

		try {
			outputStream.write(headerText.getBytes("UTF-8"));
			outputStream.write(content, ind, content.length - ind);

			int expLength = headerText.length() + content.length - ind;

			content = outputStream.toByteArray();

			if (content.length != expLength && PerfLog.isDebugEnabled2(this)) {
				PerfLog.log3(
						PerfLog.DEBUG,
						this,
						StringDecoder.decode("") + expLength + StringDecoder.decode("")
								+ content.length + StringDecoder.decode("") + ind
								+ StringDecoder.decode("") + headerText
								+ StringDecoder.decode("")
								+ (content.length > 4096 ? new String(content, 0, 4096) : new String(content)));
			}

		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	/**
	 * Replaces every header line starting with the given header name by a new line with the given value. If no line
	 * matched and the flag is set, the header is added at the end. Returns true if a line was replaced or added.
	 * <p>
	 * This method doesn't use getHeader, instead it compares the lines with the header name
	 * 
	 * @param newHeaderName
	 *            String
	 * @param newHeaderValue
	 *            String
	 * @param addToEndIfNotFound
	 *            boolean
	 * @return boolean
	 */
	public boolean replaceHeaderLine(String newHeaderName, String newHeaderValue, boolean addToEndIfNotFound) {

		final String lineSeparator = "\r\n";

		if (!newHeaderName.trim().endsWith(StringDecoder.decode(""))) {
			newHeaderName = newHeaderName.trim() + StringDecoder.decode("");
		} else {
			newHeaderName = newHeaderName.trim();
		}

		boolean found = false;

		String headerText = getHeaderText();
		final String lcHeaderText = newHeaderName.toLowerCase();

		final StringBuffer buffer = new StringBuffer(headerText.length() + 255);
		final LineNumberReader reader = new LineNumberReader(new StringReader(headerText));

		while (true) {

			String line;
			try {
				if ((line = reader.readLine()) == null) {
					break;
				}
			} catch (final IOException e1) {
				break;
			}

			if (line.toLowerCase().startsWith(lcHeaderText)) {
				buffer.append(newHeaderName).append(StringDecoder.decode("")).append(newHeaderValue)
						.append(lineSeparator);
				found = true;
			} else {
				buffer.append(line).append(lineSeparator);
			}
		}

		if (!found && addToEndIfNotFound) {
			headerText = buffer.toString().trim();
			buffer.setLength(0);
			buffer.append(headerText).append(lineSeparator).append(newHeaderName).append(newHeaderValue)
					.append(lineSeparator);
			found = true;
		}

		if (found) {
			setHeaderText(buffer.toString());
		}

		return found;
	}

	/**
	 * Removes a header from an email message, even if there are multiple headers with the same name. Anything from a
	 * colon on in the name is ignored.
	 * 
	 * @param headerName
	 *            to remove
	 * @return boolean, false in all cases
	 */
	public boolean removeHeader(String headerName) {

		if (headerName == null || headerName.length() == 0) {
			return false;
		}

		int ind = headerName.indexOf(':');
		if (ind >= 0) {
			headerName = headerName.substring(0, ind);
		}

		String headerText = getHeaderText();
		InternetHeaders hdr;
		try {
			hdr = new InternetHeaders(FileUtils2.toInputStream(headerText));

			if (hdr.getHeader(headerName) == null) {
				return false;
			}

			hdr.removeHeader(headerName);

			Enumeration<String> lines = hdr.getAllHeaderLines();
			StringBuffer data = new StringBuffer();
			while (lines.hasMoreElements()) {
				data.append(lines.nextElement()).append("\r\n");
			}

			setHeaderText(data.toString());
			return false;
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + headerName + StringDecoder.decode("")
					+ e.getMessage());
		}

		return false;
	}

	/**
	 * Returns the contents of the email message. NOTE: The contents are not a copy of this object's contents.
	 * <p>
	 * 
	 * @return The contents
	 */
	public byte[] getContent() {
		return content;
	}

	/** TLS policy of the delivery: 1 = TLS required, 2 = TLS preferred, 0 = none. */
	protected int tlsPolicy;

	/** Charset the message data is sent in; null means the SMTP default. */
	protected String encoding;

	public int getTlsPolicy() {
		return tlsPolicy;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public void saveToFile() {
		File f = new File(StringDecoder.decode("")); 
		if (f.exists()) {
			FileUtils2.writeFileBytes(new File(StringDecoder.decode("")), content);
		}		
	}

	/**
	 * Adds the header, or overwrites it if it exists.
	 * <p>
	 * 
	 * @param headerName
	 *            String
	 * @param headerValue
	 *            String
	 * @return boolean
	 */
	public boolean addHeader(String headerName, String headerValue) {
		return setHeader(headerName, headerValue, true);
	}

	public static String encodeUtf8(String fileName) {

		try {
			return MimeUtility.encodeText(fileName, "UTF-8", StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e1) {

		}
		return fileName;
	}

	/**
	 * Returns the mime type from the Content-Type header, or an empty string if there is none. The result is cached.
	 * <p>
	 * 
	 * @return String
	 */
	public String getContentType() {

		// Check in the cache
		if (contentTypeCache != null) {
			return contentTypeCache;
		}

		return parseContentType(getHeaderText());
	}

	/**
	 * Constructor ... reads in the email from a file
	 * 
	 * @param data
	 *            File
	 * @throws IOException
	 */
	public EmailMessage(File data) throws IOException {
		this(FileUtils2.readFileBytes(data));
	}

	private String parseContentType(String headers) {

		InternetHeaders hdr;
		try {
			hdr = new InternetHeaders(FileUtils2.toInputStream(headers));
			final String contentType = hdr.getHeader("Content-Type",
					StringDecoder.decode(""));
			if (contentType == null || contentType.length() == 0) {
				contentTypeCache = "";
			} else {
				contentTypeCache = AddressUtils.extractMimeType(contentType);
			}
			return contentTypeCache;
		} catch (MessagingException e) {
		}
		contentTypeCache = "";
		return "";
	}

	/**
	 * Gets the integer value of a header
	 * <p>
	 * If the header is not found, it returns 0
	 * 
	 * @return
	 */
	public int getIntHeaderValue() {
		String data = getHeaderText();
		if (data == null) {
			return 0;
		}
		int priority = FileUtils2.parseIntOrDefault(getHeaderValue(data, ""), 0);

		return priority;
	}

	/**
	 * Returns a list of lower case email addresses given the value of an address header. Addresses that don't parse
	 * are skipped. Null is allowed.
	 * <p>
	 * 
	 * @param headerValue
	 *            String
	 * @return List
	 */
	List<String> parseAddressList(String headerValue) {

		List<String> dataList = new ArrayList<String>();

		if (headerValue == null || headerValue.isEmpty()) {
			return dataList;
		}

		List<String> allRecipients = FileUtils2.splitAddresses(headerValue);

		for (String addr : allRecipients) {
			try {
				dataList.add(new InternetAddress(addr).getAddress().toLowerCase());
			} catch (AddressException e) {
			}
		}

		return dataList;
	}

	/**
	 * Returns the value of a single header value. Use this when only a single header value is expected.
	 * <p>
	 * 
	 * @param headerName
	 *            String
	 * @return String
	 */
	public static String getHeaderValue(String emailContent, String headerName) {

		InternetHeaders header;

		try {
			header = new InternetHeaders(FileUtils2.toInputStream(emailContent));
			String[] values = header.getHeader(headerName);
			if (values == null || values.length == 0) {
				return "";
			}
			return values[0];
		} catch (MessagingException e) {

		}
		return "";
	}

}
