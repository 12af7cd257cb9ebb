package com.velronia.filecache;

import com.velronia.cache3.CacheStore;
import com.velronia.errors.CodedException;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Stores a file together with a block of headers in front of its content.
 */
public class FileHeaderStore implements CacheStore {

	// Extension expected on stored entries
	protected static String marker = "";

	// Extensions of files that are stored without compression
	protected static Set<String> excludedExtensions = new HashSet<String>();
	static {
		/*
		 * The excluded extensions may be given as a system property; otherwise a default list is
		 * used.
		 */
		String property = null;
		if ((property = System.getProperty(StringDecoder.decode(""))) != null) {
			excludedExtensions.addAll(FileUtils2.splitList(property));
		} else {
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
			excludedExtensions.add(StringDecoder.decode(""));
		}
	}

	// Timestamp
	protected long timestamp = System.currentTimeMillis();

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Checks if filter is enabled or disabled
	 * 
	 * @return true when the extension filter is applied
	 */
	protected boolean isFilterEnabled() {
		return true;
	}

	protected boolean parseTimestamp(String name) {
		try {
			timestamp = FileUtils2.timestampFromName(name);
			return true;
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + name);
			timestamp = -1;
		}
		return false;
	}

	/**
	 * @see CacheStore#readHeaders(File)
	 */
	@Override
	public Map<String, String> readHeaders(File sourceFile) throws CodedException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(sourceFile));
			Map<String, String> headers = readMetadataStream(in);
			parseTimestamp(sourceFile.getName());
			return headers;
		} catch (FileNotFoundException ex) {
			throw new CodedException(StringDecoder.decode("") + sourceFile.getAbsolutePath()
					+ StringDecoder.decode(""), 101);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")
							+ sourceFile.getAbsolutePath());
				}
			}
		}
	}

	String buildHeaderText(File payloadSrc, Map<String, String> headerMap, boolean isCompressed) {
		StringBuffer headerText = new StringBuffer();

		// Pre-add some headers
		String encoded = new String(ByteCodec.encode(payloadSrc.getAbsolutePath().getBytes(
				StandardCharsets.UTF_8)));
		if (headerMap == null)
			headerMap = new HashMap<String, String>();
		// Information about the payload
		headerMap.put("", isCompressed ? StringDecoder.decode("") : "");
		headerMap.put("", encoded);
		headerMap.put("", payloadSrc.lastModified() + "");
		headerMap.put("", payloadSrc.length() + "");

		// Build headers text as as a single string
		InternetHeaders headers = new InternetHeaders();
		for (String key : headerMap.keySet()) {
			String value = headerMap.get(key);
			headers.addHeader(key, value);
		}
		for (Enumeration<?> e = headers.getAllHeaderLines(); e.hasMoreElements();) {
			headerText.append((String) e.nextElement()).append("\r\n");
		}
		headerText.append("\r\n");
		return headerText.toString();
	}

	/**
	 * @see CacheStore#readMetadata(File)
	 */
	@Override
	public Map<String, String> readMetadata(File source) throws CodedException {

		// Confirm that the specified payload file is valid
		if (source == null) {
			throw new CodedException(StringDecoder.decode(""), 104);
		} else if (!source.exists()) {
			throw new CodedException(StringDecoder.decode("") + source.getAbsolutePath(), 104);
		} else if (!FileUtils2.getExtension(source.getName(), true).equals(marker)) {
			throw new CodedException(StringDecoder.decode("") + source.getName()
					+ StringDecoder.decode(""), 105);
		}

		// Checks completed - Start reading the file header now
		InputStream in = null;
		try {

			parseTimestamp(source.getName());

			/*
			 * Start reading headers
			 */
			in = new BufferedInputStream(new FileInputStream(source));
			Map<String, String> headers = readMetadataStream(in);
			String filePath = headers.get("");
			String lastModified = headers.get("");
			String payloadLenStr = headers.get("");
			boolean isGzipped = headers.get("") != null
					&& headers.get("").equalsIgnoreCase(
							StringDecoder.decode(""));

			if (filePath == null || lastModified == null || payloadLenStr == null) {
				throw new CodedException(StringDecoder.decode(""), 105);
			}

			long payloadLen = FileUtils2.toLong(payloadLenStr, -1);
			long lastModifiedLong = FileUtils2.toLong(lastModified, -1);
			if (payloadLen == -1) {
				throw new CodedException(StringDecoder.decode(""), 105);
			}

			/*
			 * Start restoring the payload
			 */
			String targetFilePath = new String(ByteCodec.decode(filePath.toCharArray()),
					StandardCharsets.UTF_8);
			File target = new File(targetFilePath);
			if (target.exists()) {
				// An existing file is never overwritten
				throw new CodedException(StringDecoder.decode("") + targetFilePath, 100);
			}

			if (isGzipped) {
				in = new GZIPInputStream(in);
			}
			boolean isOK = FileUtils2.writeFile(target, in);
			if (!isOK)
				throw new CodedException(StringDecoder.decode(""), 103);
			else if (!target.exists()) {
				throw new CodedException(StringDecoder.decode(""), 103);
			} else if (target.length() != payloadLen) {
				PerfLog.log(PerfLog.WARN, this, StringDecoder.decode("")
						+ target.getAbsolutePath() + StringDecoder.decode("")
						+ StringDecoder.decode("") + payloadLen
						+ StringDecoder.decode("") + target.length());
			}

			// Restore the last modified time too
			if (lastModifiedLong > 0) {
				target.setLastModified(lastModifiedLong);
			} else {
				PerfLog.log(PerfLog.WARN, this, StringDecoder.decode("")
						+ target.getAbsolutePath() + StringDecoder.decode("") + lastModified
						+ StringDecoder.decode(""));
			}

			return headers;
		} catch (IOException ex) {
			throw new CodedException(StringDecoder.decode(""), 103);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")
							+ source.getAbsolutePath() + StringDecoder.decode("") + ex.getMessage());
				}
			}
		}
	}

	/**
	 * @see CacheStore#writeEntry(File, Map, File, boolean)
	 */
	@Override
	public long writeEntry(File payloadSrc, Map<String, String> headerMap, File cacheLocation,
			boolean compress) throws CodedException {

		// Confirm that the specified payload file is valid
		if (payloadSrc == null) {
			throw new CodedException(StringDecoder.decode(""), 104);
		} else if (!payloadSrc.exists()) {
			throw new CodedException(StringDecoder.decode("") + payloadSrc.getAbsolutePath(), 104);
		}

		if (compress && !isNotExcluded(payloadSrc.getName()))
			compress = false;

		String headers = buildHeaderText(payloadSrc, headerMap, compress);

		// Start doing the business logic now that headers are in
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(cacheLocation));
			out.write(headers.getBytes());
			if (compress)
				out = new GZIPOutputStream(out);
			FileUtils2.copyFile(payloadSrc, out);
			return 0;
		} catch (IOException ex) {
			throw new CodedException(StringDecoder.decode("") + ex.getMessage(), 103);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + ex.getMessage());
			}
		}
	}

	public static String getMarker() {
		return marker;
	}

	/**
	 * Returns true if the filter is inactive or the extension of the specified name is not found
	 * in the <i>excludedExtensions</i> set.
	 * 
	 * @param extension
	 *            The file name whose extension is checked
	 * @return state of filter
	 */
	protected boolean isNotExcluded(String extension) {
		if (!isFilterEnabled())
			return true;
		extension = FileUtils2.getExtension(extension, true);
		if (extension != null && extension.length() >= 2) {
			if (excludedExtensions.contains(extension))
				return false;
			else
				return true;
		} else
			return true;
	}

	/**
	 * Sets the timestamp
	 * 
	 * @param timestamp
	 *            The new timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @see CacheStore#readMetadataStream(InputStream)
	 */
	@Override
	public Map<String, String> readMetadataStream(InputStream in) throws CodedException {
		try {
			InternetHeaders h = new InternetHeaders(in);
			Map<String, String> map = new HashMap<String, String>();
			String key = null;
			for (@SuppressWarnings("unchecked")
			Enumeration<Header> headers = h.getAllHeaders(); headers.hasMoreElements();) {
				Header header = headers.nextElement();
				key = header.getName();
				// A later header with the same name replaces an earlier one
				String value = header.getValue();
				map.put(key, value);
			}
			return map;
		} catch (MessagingException e) {
			throw new CodedException(StringDecoder.decode(""), 105);
		}
	}

	/**
	 * @see CacheStore#getCachePath(File)
	 */
	@Override
	public String getCachePath(File payload) {
		// Key made of the timestamp, a generated part and the marker
		return timestamp + "" + FileUtils2.generateId(5) + marker;
	}
}
