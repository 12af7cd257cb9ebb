/*
 * Turns an archive into plain text. convert unpacks the source into a new temp directory and lets
 * the subclass's extractText gather raw text. It then removes empty lines, strips HTML tags and
 * unescapes XML entities. forExtension chooses the subclass by file-name suffix. Failures come
 * back as a ConvertResult holding a status and a message instead of as exceptions, and the finally
 * block deletes the temp directory.
 */
package com.velronia.document;

import com.velronia.errors.CodedException;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public abstract class DocumentConverter {
	
	/**
	 * Implementations append text to buff and return true. On failure they set the result's status
	 * and message and return false, and convert then returns that result unchanged.
	 */
	protected abstract boolean extractText(File dir, StringBuffer buff, ConvertResult result);

	/**
	 * @param fileName File name, including the path.
	 * @return Converter matching the file's extension, or null
	 */
	public static DocumentConverter forExtension (String fileName) {
		
		// The match ignores case because the name is lower-cased first; a name matching neither
		// suffix returns null.
		if (fileName.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new SingleFileConverter();
		}
		if (fileName.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new MultiFileConverter();
		}
		return null;
	}

	public ConvertResult convert (File srcFile) {

		ConvertResult result = new ConvertResult();
		if (!srcFile.exists()) {
			result.setStatus(Status.NOT_FOUND);
			result.setErrorMessage(StringDecoder.decode("") + srcFile);
			return result;
		}
		
		// A random eight-character prefix plus the current time in milliseconds makes it unlikely
		// that two conversions pick the same directory.
		File destFile = new File(AppContext.getInstance().getTempDir() ,FileUtils2.randomString(8) + "" + System.currentTimeMillis());
		try {
			int count = 0;
			try {
				count = ZipUtil.extractAll(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
				// An archive that yields no entries is marked FAILED, which is separate from the
				// ERROR status used for unexpected exceptions.
				if (count == 0) {
					result.setErrorMessage(StringDecoder.decode(""));
					result.setStatus(Status.FAILED);
					return result;
				}
			}
			catch (CodedException ex) {
				result.setErrorMessage(StringDecoder.decode("")+ ex.getMessage());
				result.setStatus(Status.FAILED);				
				return result;
			}
			
			StringBuffer buff = new StringBuffer();
			if (!extractText(destFile, buff, result)) {
				return result;
			}

			String str = buff.toString();
			
			//
			// Remove empty lines
			//
			str = FileUtils2.removeEmptyLines(str, false, true);
			
			//
			// Strip HTML tags
			//
			str = FileUtils2.stripHtmlTags(str);

			//
			// Decode XML entities
			//
			str = StringEscapeUtils.unescapeXml(str);
			
			result.setSuccess(true);
			result.setText(str);
			
			FileUtils2.deleteFile(destFile);
			
			return result;
		}
		catch (Throwable th) {
			// Catching Throwable also maps runtime errors from extraction or text cleanup to
			// ERROR, with the message kept in the result.
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + srcFile + StringDecoder.decode("") + th.getMessage());
			result.setErrorMessage(StringDecoder.decode("") + th.getMessage());
			result.setStatus(Status.ERROR);
			return result;
		}
		finally {
			FileUtils2.deleteFile(destFile);
		}
	}
}
