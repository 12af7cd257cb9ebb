package com.velronia.cache4;

import com.velronia.util.FileUtils2;
import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Associates each key with a set of values and
 * persists them to the file returned by
 * <CODE>getFile()</CODE>. A value can be added
 * using the <CODE>add(String key, String value)</CODE>
 * method.
 * <p>
 * 
 * When <CODE>save()</CODE> is invoked, each key is
 * written on its own line, followed by its values,
 * all separated by <CODE>getSeparator()</CODE>.
 * 
 */
public abstract class PersistentCache {

	protected Hashtable<String, Set<String>> entries;
	protected boolean dirty;
	protected StringBuffer buffer;

	/**
	 * Writes all entries to the file returned by
	 * <CODE>getFile()</CODE> if they were changed
	 * since the last save.
	 */
	public synchronized void save() {
		if (dirty == false) {
			return;
		}

		final File file = this.getFile();
		try {
			final FileOutputStream fo = new FileOutputStream(file, false);
			final OutputStream os = new BufferedOutputStream(fo);

			final Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				final String key = e.nextElement();
				final Set<String> set = entries.get(key);
				final StringBuffer line = new StringBuffer();

				line.append(key).append(this.getSeparator());
				line.append(FileUtils2.join(set, getSeparator()));
				line.append(FileUtils2.LINE_SEPARATOR);

				os.write(line.toString().getBytes(StandardCharsets.UTF_8));
			}

			os.close();
			fo.close();
			dirty = false;
		} catch (final IOException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") //$NON-NLS-1$
					+ file + StringDecoder.decode("")
					+ file);
		}
	}

	/**
	 * Loads the cache entries from the disk file. Lines
	 * with a certain prefix are skipped and lines with
	 * fewer than two tokens are kept in the buffer.
	 */
	public void load() {
		final File file = this.getFile();
		if (file.exists() == false) {
			return;
		}

		try {
			final FileInputStream fis = new FileInputStream(getFile());
			final Reader r = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
			final LineNumberReader reader = new LineNumberReader(r);

			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				final ArgumentTokenizer at = new ArgumentTokenizer(line, this
						.getSeparator(), true);
				final int tokenCount = at.countTokens();
				if (tokenCount < 2) {// Should always provide 2 tokens
					buffer.append(line).append(FileUtils2.LINE_SEPARATOR);
					continue;
				}

				// Token Zero(0) = key
				final String key = at.getToken(0);

				final Set<String> set = new HashSet<String>(5);
				for (int index = 1; index < tokenCount; index++) {
					final String value = at.getToken(index);
					if (value.trim().length() > 0) {
						// only add non blank values
						set.add(value);
					}
				}
				this.entries.put(key, set);
			}

			reader.close();
			r.close();
		} catch (final IOException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") //$NON-NLS-1$
					+ file + StringDecoder.decode("")
					+ e.getMessage());
		}
	}

	/**
	 * Returns all the values that are associated with
	 * the key.
	 * 
	 * @param address
	 *            the key
	 * @return a set of the values associated with this key
	 */
	public Set<String> getValues(final String address) {
		return this.entries.get(address);
	}

	protected abstract String getSeparator();

	protected abstract File getFile();

	public int size() {
		return entries.size();
	}

	protected boolean isLowerCase() {
		return false;
	}

	protected void validate(String key, String value) throws ServiceException {

	}
	
	public void add(String ip, final String result) throws ServiceException {
		final Set<String> values;

		if (ip == null || result == null) {
			throw new ServiceException(StringDecoder.decode(""));
		}

		this.validate(ip, result);
		final String toAdd;
		
		if(isLowerCase()) {
			toAdd = result.toLowerCase();
		} else {
			toAdd = result;
		}
		if (this.entries.containsKey(ip)) {
			// the key is known, add to its set
			values = this.entries.get(ip);
			values.add(toAdd);
		} else {
			// the key is new
			values = new HashSet<String>();
			values.add(toAdd);
			this.entries.put(ip, values);
		}

		// set the dirty flag
		dirty = true;
	}

	public PersistentCache() {
		buffer = new StringBuffer();
		entries = new Hashtable<String, Set<String>>();
		dirty = false;
		load();
	}
}
