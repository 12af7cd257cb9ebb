package com.velronia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import com.velronia.cache3.ProgressListener;
import com.velronia.errors.CodedException;

/**
 * Static helpers for files, streams, text, numbers, dates and the desktop client, shared by the whole product
 * (also reached as IoUtils, CommonUtils, MiscUtils, Util, Utils and TextUtil).
 */
public final class FileUtils2 {

	private FileUtils2() {
	}

	// ---- constants

	public static final String SEPARATOR = File.separator;
	public static final String separator = File.separator;
	public static final String fileSeparator = File.separator;
	public static final String FILE_SEPARATOR = File.separator;
	public static final String PATH_SEPARATOR = File.pathSeparator;
	public static final String LINE_SEPARATOR = System.lineSeparator();
	public static final String LN = System.lineSeparator();
	public static final String NEWLINE = "\n";
	public static final String LINE_END = "\n";
	/** The directory the program runs in, with a trailing separator; data files are named below it. */
	public static final String baseDir = System.getProperty("user.dir") + File.separator;

	private static final int BUFFER = 64 * 1024;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final long DAY = 24L * 60 * 60 * 1000;

	// ---- reading files and streams

	public static String readFile(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, UTF8);
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	public static String readFile(File file, String charset) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, charset(charset));
	}

	/** The text of {@code file} when it is a readable file, else of the file at {@code path}; empty when neither can be read. */
	public static String readFile(String path, File file) {
		return readText(path, file);
	}

	public static String readFileText(File file) throws IOException {
		return readFile(file);
	}

	public static String readFileText(String path) throws IOException {
		return readFile(path);
	}

	public static String readFileAsString(File file) throws IOException {
		return readFile(file);
	}

	public static String readFileToString(File file) throws IOException {
		return readFile(file);
	}

	public static String readFileContent(File file) throws IOException {
		return readFile(file);
	}

	public static String readFileAsText(String path) throws CodedException {
		try {
			return readFile(path);
		} catch (IOException e) {
			throw coded(e, path);
		}
	}

	public static String readString(File file) throws IOException {
		return readFile(file);
	}

	public static String readString(InputStream in) throws IOException {
		return readStream(in);
	}

	public static String loadFile(File file) throws IOException {
		return readFile(file);
	}

	/** Reads a text file; null when it cannot be read. */
	public static String readText(String path) {
		try {
			return readFile(path);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readText(File file) throws IOException {
		return readFile(file);
	}

	public static String readText(File file, String charset) throws IOException {
		return readFile(file, charset);
	}

	/** The text of {@code file} when it is a readable file, else of the file at {@code path}; empty when neither can be read. */
	public static String readText(String path, File file) {
		try {
			if (file != null && file.isFile())
				return readFile(file);
			if (path != null && new File(path).isFile())
				return readFile(path);
		} catch (IOException e) {
			// unreadable: empty
		}
		return "";
	}

	/** Reads at most {@code max} characters of a text file. */
	public static String readText(String path, int max) throws CodedException {
		return readLimited(path, max);
	}

	public static String loadText(String path) throws CodedException {
		try {
			return readFile(path);
		} catch (IOException e) {
			throw coded(e, path);
		}
	}

	public static String loadText(String path, int max) throws CodedException {
		return readLimited(path, max);
	}

	public static String readLimited(String path, int max) throws CodedException {
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(path), UTF8)) {
			char[] buf = new char[Math.max(0, max)];
			int n = 0, k;
			while (n < buf.length && (k = r.read(buf, n, buf.length - n)) > 0)
				n += k;
			return new String(buf, 0, n);
		} catch (IOException e) {
			throw coded(e, path);
		}
	}

	/** Reads a template file and fills its {@code marker}-delimited names from {@code values}. */
	public static String loadTextInto(String path, int max, String marker, Map<String, String> values) throws CodedException {
		return fillTemplate(readLimited(path, max), values, marker);
	}

	/** Reads a template: null when the file is missing or unreadable. */
	public static String loadTemplate(String name, File dir) {
		File f = new File(dir, name);
		return f.isFile() ? readText(f.getPath()) : null;
	}

	public static String readContent(String path) throws CodedException {
		return loadText(path);
	}

	/** Reads the stored content of entry {@code eid} of transaction {@code txId} for user {@code tuid}; empty when absent. */
	public static String readContent(String txId, String eid, String tuid, boolean trim) {
		File f = new File(new File(baseDir + txId, tuid), eid);
		String s = f.isFile() ? readText(f.getPath()) : null;
		if (s == null)
			return "";
		return trim ? s.trim() : s;
	}

	/** A resource on the class path as text (UTF-8). */
	public static String readResource(String name) throws CodedException {
		InputStream in = FileUtils2.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
		if (in == null)
			throw new CodedException("resource not found: " + name);
		try {
			return readStream(in);
		} catch (IOException e) {
			throw coded(e, name);
		} finally {
			closeQuietly(in);
		}
	}

	/** Reads a text file written with {@link #encodeText(String)} and returns it decoded. */
	public static String readDecoded(String path) throws CodedException {
		return decodeText(loadText(path).trim());
	}

	public static byte[] readBytes(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToByteArray(file);
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		return IOUtils.toByteArray(in);
	}

	public static byte[] readAllBytes(File file) throws IOException {
		return readBytes(file);
	}

	public static byte[] readAllBytes(String path) throws IOException {
		return readBytes(new File(path));
	}

	public static byte[] readFileBytes(File file) throws IOException {
		return readBytes(file);
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		return IOUtils.toByteArray(in);
	}

	public static byte[] toByteArray(String s) {
		return s == null ? null : s.getBytes(UTF8);
	}

	public static String readStream(InputStream in) throws IOException {
		return IOUtils.toString(in, UTF8);
	}

	public static String readStreamToString(InputStream in) throws IOException {
		return readStream(in);
	}

	public static List<String> readLines(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readLines(file, UTF8);
	}

	public static List<String> readLines(String path) throws IOException {
		return readLines(new File(path));
	}

	/** The lines of a file without blank lines and '#' comments, trimmed when asked. */
	public static List<String> readLines(File file, boolean trim) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String line : readLines(file)) {
			String t = line.trim();
			if (t.length() == 0 || t.startsWith("#"))
				continue;
			out.add(trim ? t : line);
		}
		return out;
	}

	/**
	 * Adds the entries of a list file to {@code into}: one a line, blank lines and '#' comments skipped,
	 * lower-cased when {@code lowerCase}. False when the file cannot be read.
	 */
	public static boolean readLines(Collection<String> into, File file, boolean lowerCase) {
		try {
			for (String line : readLines(file, true))
				into.add(lowerCase ? line.toLowerCase() : line);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads {@code name=value} lines into a map; false when the file cannot be read. */
	public static boolean readLines(Map<String, String> into, File file, boolean lowerCaseKeys) {
		try {
			for (String line : readLines(file, true)) {
				int i = line.indexOf('=');
				String k = (i < 0 ? line : line.substring(0, i)).trim();
				into.put(lowerCaseKeys ? k.toLowerCase() : k, i < 0 ? "" : line.substring(i + 1).trim());
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean readLines(List<String> into, File file) {
		return readLines((Collection<String>) into, file, false);
	}

	/** The entries of a list file (see {@link #readLines(Collection, File, boolean)}). */
	public static String[] loadList(String path) throws CodedException {
		List<String> l = new ArrayList<String>();
		if (!readLines(l, new File(path), false))
			throw new CodedException("cannot read " + path);
		return l.toArray(new String[0]);
	}

	/** The properties in a file; empty when it cannot be read. */
	public static Properties loadProperties(File file) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			// none
		}
		return p;
	}

	/** Reads a serialized object; null when {@code mustExist} is false and the file is absent. */
	public static Object loadObject(boolean mustExist, String path) throws IOException, ClassNotFoundException {
		File f = new File(path);
		if (!f.exists() && !mustExist)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return in.readObject();
		}
	}

	public static void saveObject(boolean append, Object o, String path) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path, append))) {
			out.writeObject(o);
		}
	}

	// ---- console input

	private static BufferedReader console;

	/** Asks on the console; the answer, or {@code def} when it is empty or there is no input. */
	public static String prompt(String question, String def) {
		System.out.print(question + (def != null && def.length() > 0 ? " [" + def + "]" : "") + ": ");
		System.out.flush();
		try {
			if (console == null)
				console = new BufferedReader(new InputStreamReader(System.in));
			String line = console.readLine();
			if (line == null || line.trim().length() == 0)
				return def;
			return line.trim();
		} catch (IOException e) {
			return def;
		}
	}

	public static String readInput(String question, String def) {
		return prompt(question, def);
	}

	public static String readLine(String question, String def) {
		return prompt(question, def);
	}

	// ---- writing files and streams

	public static boolean writeFile(File file, String text) {
		return writeFile(file, text, UTF8.name());
	}

	public static boolean writeFile(File file, String text, String charset) {
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(file, text == null ? "" : text, charset(charset));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeFile(String path, String text) {
		return writeFile(new File(path), text);
	}

	public static boolean writeFile(File file, byte[] data) {
		try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeFile(File file, byte[] data, boolean append) {
		try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data, append);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeFile(String path, byte[] data) {
		return writeFile(new File(path), data);
	}

	public static boolean writeFile(File file, InputStream in) {
		return writeStream(file, in);
	}

	public static boolean writeText(File file, String text) {
		return writeFile(file, text);
	}

	public static boolean writeText(File file, String text, String charset) {
		return writeFile(file, text, charset);
	}

	public static boolean writeText(String path, String text) {
		return writeFile(new File(path), text);
	}

	public static void writeString(File file, String text) throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(file, text, UTF8);
	}

	public static void writeStringToFile(File file, String text) throws IOException {
		writeString(file, text);
	}

	public static boolean writeBytes(File file, byte[] data) {
		return writeFile(file, data);
	}

	public static boolean writeBytes(String path, byte[] data) {
		return writeFile(new File(path), data);
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		return writeFile(file, data);
	}

	public static boolean writeFileBytes(File file, byte[] data) {
		return writeFile(file, data);
	}

	/** Copies a stream into a file and closes it; false when that fails. */
	public static boolean writeStream(File file, InputStream in) {
		try (OutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(in, out, BUFFER);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/** Writes at most {@code max} bytes of a stream into a file ({@code max} < 0: all). */
	public static boolean writeStream(File file, int max, InputStream in) {
		try (OutputStream out = new FileOutputStream(file)) {
			if (max < 0)
				IOUtils.copy(in, out, BUFFER);
			else
				IOUtils.copyLarge(in, out, 0, max);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the file {@code name} with {@code text} unless it already exists. */
	public static void touchFile(File file, String text) {
		if (!file.exists())
			writeFile(file, text);
		else
			file.setLastModified(System.currentTimeMillis());
	}

	/** Writes a map as sorted {@code key=value} lines to {@code path} and returns that text. */
	public static String renderMap(String path, Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(map).entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append(LINE_SEPARATOR);
		String s = sb.toString();
		if (path != null)
			writeFile(new File(path), s);
		return s;
	}

	public static void appendTo(File file, OutputStream out) throws IOException {
		copyToStream(file, out);
	}

	/** Writes a set one entry a line; appends when {@code append}. */
	public static void transferLines(Set<String> lines, File file, boolean append) throws IOException {
		org.apache.commons.io.FileUtils.writeLines(file, UTF8.name(), lines, "\n", append);
	}

	/** Writes a collection one entry a line, appending when {@code append}; false when that fails. */
	public static boolean transferLines(Collection<String> lines, File file, boolean append) {
		try {
			org.apache.commons.io.FileUtils.writeLines(file, UTF8.name(), lines, "\n", append);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void readToFile(File file, long length, InputStream in) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			IOUtils.copyLarge(in, out, 0, length);
		}
	}

	public static void copyStreamToFile(File file, long length, InputStream in) throws IOException {
		readToFile(file, length, in);
	}

	/** Copies a file to a stream and closes the stream. */
	public static void copyToStream(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			IOUtils.copy(in, out, BUFFER);
		} finally {
			out.close();
		}
	}

	/** Copies a file to a stream that stays open; the number of bytes copied. */
	public static long copyFileTo(File file, OutputStream out) throws IOException {
		return copyFile(file, out);
	}

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream((s == null ? "" : s).getBytes(UTF8));
	}

	public static InputStream toStream(String s) {
		return toInputStream(s);
	}

	public static InputStream asStream(String s) {
		return new ByteArrayInputStream((s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1));
	}

	public static InputStream toEncodedStream(String s, String charset) {
		return new ByteArrayInputStream((s == null ? "" : s).getBytes(charset(charset)));
	}

	/** Opens a file; null when it cannot be opened. */
	public static InputStream openInputStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** The file that holds {@code path}; an IOException when there is none. */
	public static File openSource(String path) throws IOException {
		File f = new File(path);
		if (!f.isFile())
			throw new IOException(path);
		return f;
	}

	// ---- copying

	public static void copyFile(File src, File dest) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(src, dest);
	}

	/** Copies a file to a stream that stays open; the number of bytes copied. */
	public static long copyFile(File src, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			return IOUtils.copyLarge(in, out);
		}
	}

	/** Copies a file, or a folder with what it holds; see {@link #copyTree}. */
	public static int copyFile(File src, File dest, FileFilter filter, boolean overwrite) throws IOException {
		if (src.isDirectory())
			return copyTree(src, dest, filter, overwrite);
		if (dest.exists() && !overwrite)
			return 0;
		copyFile(src, dest);
		return 1;
	}

	/** Copies a file to a stream from byte {@code offset} on; the number of bytes copied. */
	public static long copyFileFrom(File src, OutputStream out, long offset, ProgressListener pl) throws IOException {
		return copyRange(src, out, offset, src.length(), pl);
	}

	/** Copies the bytes {@code from} (inclusive) to {@code to} (exclusive) of a file to a stream. */
	public static long copyRange(File src, OutputStream out, long from, long to, Object progress) throws IOException {
		long done = 0, total = Math.max(0, to - from);
		try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
			raf.seek(from);
			byte[] buf = new byte[BUFFER];
			while (done < total) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, total - done));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				done += n;
				if (progress instanceof ProgressListener)
					((ProgressListener) progress).onTransfer(done, total);
			}
		}
		return done;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copyLarge(in, out);
	}

	/** Appends a file to a stream that stays open, telling the listener the bytes done. */
	public static void copy(File src, OutputStream out, ProgressListener pl) throws IOException {
		copyRange(src, out, 0, src.length(), pl);
	}

	/** Copies the first {@code length} bytes of a file. */
	public static void copyPart(File src, File dest, long length) throws IOException {
		try (OutputStream out = new FileOutputStream(dest)) {
			copyRange(src, out, 0, Math.min(length, src.length()), null);
		}
	}

	/**
	 * Copies a folder with everything in it that the filter (null: all) accepts; files that exist are
	 * replaced only when {@code overwrite}. The number of files copied.
	 */
	public static int copyTree(File src, File dest, FileFilter filter, boolean overwrite) throws IOException {
		if (!src.isDirectory()) {
			if (dest.exists() && !overwrite)
				return 0;
			copyFile(src, dest);
			return 1;
		}
		if (!dest.isDirectory() && !dest.mkdirs())
			throw new IOException(dest.getPath());
		int n = 0;
		File[] files = src.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			if (filter != null && !filter.accept(f))
				continue;
			n += copyTree(f, new File(dest, f.getName()), filter, overwrite);
		}
		return n;
	}

	/** As {@link #copyTree}; the filter is a FileFilter or a wildcard name (folders are always entered), null for all. */
	public static int copyDirectory(File src, File dest, Object filter, boolean overwrite) throws IOException {
		if (filter instanceof String) {
			String wildcard = (String) filter;
			return copyTree(src, dest, f -> f.isDirectory() || FilenameUtils.wildcardMatch(f.getName(), wildcard), overwrite);
		}
		return copyTree(src, dest, (FileFilter) filter, overwrite);
	}

	public static int copyFiltered(File src, File dest, FileFilter filter, boolean overwrite) throws IOException {
		return copyTree(src, dest, filter, overwrite);
	}

	public static int copyFolder(File src, File dest, FileFilter filter, boolean overwrite) throws IOException {
		return copyTree(src, dest, filter, overwrite);
	}

	// ---- deleting and creating

	/** Deletes a file, or a folder with all it holds. */
	public static boolean deleteFile(File f) {
		return f != null && (f.isDirectory() ? deleteDirectory(f) : f.delete() || !f.exists());
	}

	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists())
			return true;
		return org.apache.commons.io.FileUtils.deleteQuietly(dir) && !dir.exists();
	}

	public static void deleteRecursively(File f) {
		deleteDirectory(f);
	}

	public static boolean deleteTree(String path) {
		return deleteDirectory(new File(path));
	}

	public static void removeDirectory(String parent, String name) {
		deleteDirectory(name == null || name.length() == 0 ? new File(parent) : new File(parent, name));
	}

	/** Deletes what a folder holds, keeping the folder. */
	public static void clearDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files != null)
			for (File f : files)
				deleteFile(f);
	}

	public static void cleanTempDir(String path) throws IOException {
		File dir = new File(path);
		if (dir.isDirectory())
			org.apache.commons.io.FileUtils.cleanDirectory(dir);
	}

	public static boolean createDirectory(File parent, String name) {
		File d = new File(parent, name);
		return d.isDirectory() || d.mkdirs();
	}

	/** Creates an empty file {@code name} in folder {@code dir}, with the folder. */
	public static boolean createFile(String dir, String name) {
		File f = new File(dir, name);
		try {
			f.getParentFile().mkdirs();
			return f.createNewFile() || f.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** A new empty temporary file with the given suffix; null when none can be made. */
	public static File createTempFile(String suffix) {
		try {
			File f = File.createTempFile("tmp", suffix);
			f.deleteOnExit();
			return f;
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean ensureDirectory(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Makes sure a file exists, creating it (and its folders) with the given content when it doesn't. */
	public static void ensureFile(File file, String content) throws CodedException {
		if (file.exists())
			return;
		File p = file.getAbsoluteFile().getParentFile();
		if (p != null)
			p.mkdirs();
		if (!writeFile(file, content == null ? "" : content))
			throw new CodedException("cannot create " + file);
	}

	/** Makes sure the folder exists and holds no more than {@code keep} files: the oldest go. */
	public static void prepareDirectory(String path, int keep) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
			return;
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length <= keep)
			return;
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (int i = 0; i < files.length - keep; i++)
			files[i].delete();
	}

	// ---- listing and walking

	/** Adds all files under {@code dir} (recursively, folders not included) to {@code out}. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void listFiles(Collection out, File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				listFiles(out, f);
			else
				out.add(f);
		}
	}

	/** The files under {@code dir} (or {@code dir} itself when it is a file), added to {@code out} when given. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection<File> listFilesRecursive(File dir, Collection out) {
		Collection<File> c = out == null ? new ArrayList<File>() : out;
		if (dir.isFile())
			c.add(dir);
		else
			listFiles(c, dir);
		return c;
	}

	/** Adds the files under {@code dir} that the filter accepts and were modified between {@code from} and {@code to}. */
	public static void collectFiles(File dir, FilenameFilter filter, long from, long to, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collectFiles(f, filter, from, to, out);
			else if ((filter == null || filter.accept(dir, f.getName())) && f.lastModified() >= from && (to <= 0 || f.lastModified() <= to))
				out.add(f);
		}
	}

	/** The first file named {@code name} (wildcards allowed) in {@code dir}, below it too when {@code recursive}; else null. */
	public static File findFile(File dir, String name, boolean recursive) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return null;
		for (File f : files)
			if (FilenameUtils.wildcardMatch(f.getName(), name))
				return f;
		if (recursive)
			for (File f : files)
				if (f.isDirectory()) {
					File r = findFile(f, name, true);
					if (r != null)
						return r;
				}
		return null;
	}

	/** Adds the files matching {@code pattern} (wildcards) to {@code out}; the number found. */
	public static int findFiles(File dir, String pattern, boolean recursive, List<File> out) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return 0;
		int n = 0;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					n += findFiles(f, pattern, true, out);
			} else if (FilenameUtils.wildcardMatch(f.getName(), pattern)) {
				out.add(f);
				n++;
			}
		}
		return n;
	}

	/** The size of a file, or of all files in a folder. */
	public static long computeSize(File f) {
		if (f == null || !f.exists())
			return 0;
		return f.isDirectory() ? org.apache.commons.io.FileUtils.sizeOfDirectory(f) : f.length();
	}

	/** How many folders the folder of {@code file} lies below {@code root} (0: {@code file} is in {@code root}); -1 when it is not below it. */
	public static int computeDepth(File file, File root) {
		File r = root.getAbsoluteFile();
		int depth = 0;
		for (File f = file.getAbsoluteFile().getParentFile(); f != null; f = f.getParentFile(), depth++)
			if (f.equals(r))
				return depth;
		return -1;
	}

	/**
	 * Where {@code a} lies against the folder {@code b}: 0 when it is {@code b} or a file in it, 1 when it is deeper
	 * below {@code b}, -1 when it is not below it, 2 when {@code a} does not exist.
	 */
	public static int comparePaths(File a, File b) {
		if (!a.exists())
			return 2;
		File fa = a.isFile() ? a.getAbsoluteFile().getParentFile() : a.getAbsoluteFile();
		File fb = b.getAbsoluteFile();
		try {
			fa = fa.getCanonicalFile();
			fb = fb.getCanonicalFile();
		} catch (IOException e) {
			// compare the absolute paths
		}
		if (fa.equals(fb))
			return 0;
		for (File p = fa.getParentFile(); p != null; p = p.getParentFile())
			if (p.equals(fb))
				return 1;
		return -1;
	}

	/** The folder {@code level} steps above the folder of {@code f} (0: its folder); null when there is none. */
	public static File getParentAt(File f, int level) {
		File r = f.getAbsoluteFile().getParentFile();
		for (int i = 0; i < level && r != null; i++)
			r = r.getParentFile();
		return r;
	}

	public static File ancestorAt(File f, int level) {
		return getParentAt(f, level);
	}

	public static String pathOf(File f) throws IOException {
		return f.getCanonicalPath();
	}

	// ---- paths and file names

	/** Trims a text and folds its runs of white space into single blanks; lower-cased when asked. */
	public static String normalize(String s) {
		return normalize(s, false);
	}

	public static String normalize(String s, boolean lowerCase) {
		if (s == null)
			return null;
		String r = s.trim().replaceAll("\\s+", " ");
		return lowerCase ? r.toLowerCase() : r;
	}

	/**
	 * The text that {@code s} stands for: when it is a file: URL or the path of a readable file, that file's text;
	 * otherwise {@code s} as {@link #normalize(String, boolean)} makes it, with line breaks kept when {@code keepLines}.
	 */
	public static String normalize(String s, boolean lowerCase, boolean keepLines) {
		if (s != null && s.indexOf('<') < 0) {
			String path = s.trim();
			try {
				File f = path.startsWith("file:") ? new File(new URI(path)) : new File(path);
				if (f.isFile())
					return readFile(f);
			} catch (Exception e) {
				// not a file: the text itself
			}
		}
		if (!keepLines)
			return normalize(s, lowerCase);
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\r?\n")) {
			String l = normalize(line, lowerCase);
			if (l.length() > 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(l);
		}
		return sb.toString();
	}

	/** A path with '/' separators, "." and ".." resolved; with a trailing '/' when {@code trailingSlash}. */
	public static String normalizePath(String path, boolean trailingSlash) {
		String p = collapsePath(path == null ? "" : path.replace('\\', '/'));
		if (trailingSlash && !p.endsWith("/"))
			p += "/";
		else if (!trailingSlash && p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	/** {@code path} with separators {@code from} turned into {@code to}, doubled separators folded. */
	public static String normalizePath(String path, String from, String to) {
		if (path == null)
			return null;
		String sep = to == null || to.length() == 0 ? File.separator : to;
		String p = path;
		if (from != null && from.length() > 0)
			p = StringUtils.replace(p, from, sep);
		while (p.contains(sep + sep))
			p = StringUtils.replace(p, sep + sep, sep);
		return p;
	}

	/** Turns '\' into '/', folds doubled '/', and takes off a leading and/or trailing '/' as asked. */
	public static String normalizeSlashes(String path, boolean stripLeading, boolean stripTrailing) {
		if (path == null)
			return null;
		String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
		return trimSeparators(p, stripLeading, stripTrailing);
	}

	/** Resolves "." and ".." in a '/'-separated path; ".." above the root is dropped. */
	public static String collapsePath(String path) {
		if (path == null)
			return null;
		boolean abs = path.startsWith("/"), dir = path.endsWith("/") && path.length() > 1;
		List<String> parts = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() == 0 || s.equals("."))
				continue;
			if (s.equals("..")) {
				if (!parts.isEmpty() && !parts.get(parts.size() - 1).equals(".."))
					parts.remove(parts.size() - 1);
				else if (!abs)
					parts.add(s);
			} else
				parts.add(s);
		}
		String r = (abs ? "/" : "") + StringUtils.join(parts, '/');
		return dir && !r.endsWith("/") ? r + "/" : r;
	}

	/** The non-empty parts of a path split at '/' and '\'; null for null. */
	public static String[] splitPath(String path) {
		if (path == null)
			return null;
		List<String> l = new ArrayList<String>();
		for (String s : path.split("[/\\\\]+"))
			if (s.length() > 0)
				l.add(s);
		return l.toArray(new String[0]);
	}

	/** A path with "~" and ${name} (system properties, then environment) expanded, made absolute. */
	public static String resolvePath(String path) {
		String p = resolveValue(path);
		if (p.startsWith("~"))
			p = System.getProperty("user.home") + p.substring(1);
		return new File(p).getAbsolutePath();
	}

	public static String resolve(String path) {
		return resolvePath(path);
	}

	public static File resolveFile(String path) {
		return new File(resolvePath(path));
	}

	/** Expands ${name} in a text from system properties, then the environment; unknown names stay. */
	public static String resolveValue(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int a = s.indexOf("${", i), b = a < 0 ? -1 : s.indexOf('}', a);
			if (a < 0 || b < 0) {
				sb.append(s.substring(i));
				break;
			}
			String name = s.substring(a + 2, b);
			String v = System.getProperty(name, System.getenv(name));
			sb.append(s, i, a).append(v != null ? v : s.substring(a, b + 1));
			i = b + 1;
		}
		return sb.toString();
	}

	/** Resolves a name given in a setting to the local file name it stands for. */
	public static String translate(String name) {
		return resolveValue(name).replace('/', File.separatorChar);
	}

	public static boolean isAbsolute(String path) {
		return path != null && (path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:[/\\\\].*"));
	}

	/** False for paths that climb out with "..", hold control characters or are empty. */
	public static boolean isValidPath(String path) {
		return isValidPath(path, false);
	}

	public static boolean isValidPath(String path, boolean allowAbsolute) {
		if (path == null || path.trim().length() == 0 || path.indexOf('\0') >= 0)
			return false;
		for (char c : path.toCharArray())
			if (c < 32)
				return false;
		if (!allowAbsolute && path.matches("^[A-Za-z]:.*"))
			return false;
		for (String part : path.split("[/\\\\]"))
			if (part.equals(".."))
				return false;
		return true;
	}

	/** True when the file, with its links and ".." steps resolved, is the base folder or lies inside it. */
	public static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static final String BAD_NAME_CHARS = "\\/:*?\"<>|";

	/** A file name without path separators, reserved characters or leading/trailing blanks. */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..") || !name.equals(name.trim()))
			return false;
		for (char c : name.toCharArray())
			if (c < 32 || BAD_NAME_CHARS.indexOf(c) >= 0)
				return false;
		return true;
	}

	/** Whether a name stands for a folder: empty (the root), ending with a separator, or ({@code strict} false) without an extension. */
	public static boolean isFolderName(String name, boolean strict) {
		if (name == null)
			return false;
		if (name.length() == 0 || name.endsWith("/") || name.endsWith("\\"))
			return true;
		return !strict && FilenameUtils.getExtension(name).length() == 0;
	}

	/** A name with the characters that files may not hold turned into '_'. */
	public static String sanitizeName(String name) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : name.trim().toCharArray())
			sb.append(c < 32 || BAD_NAME_CHARS.indexOf(c) >= 0 ? '_' : c);
		return sb.toString();
	}

	/** With {@code encode}, a name made safe as a file name (reserved characters and '%' as %XX); else such a name decoded. */
	public static String encodeFileName(String name, boolean encode) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		if (!encode) {
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (c == '%' && i + 2 < name.length() && name.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
					sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
					i += 2;
				} else
					sb.append(c);
			}
			return sb.toString();
		}
		for (char c : name.toCharArray()) {
			if (c < 32 || c == '%' || BAD_NAME_CHARS.indexOf(c) >= 0)
				sb.append('%').append(String.format("%02X", (int) c & 0xff));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** A safe file name, cut to {@code max} characters ({@code max} &lt;= 0: no limit) before the extension. */
	public static String encodeFileName(String name, int max) {
		String s = encodeFileName(name, true);
		if (s == null || max <= 0 || s.length() <= max)
			return s;
		String ext = FilenameUtils.getExtension(s);
		String base = FilenameUtils.removeExtension(s);
		return base.substring(0, Math.max(0, max - (ext.length() > 0 ? ext.length() + 1 : 0))) + (ext.length() > 0 ? "." + ext : "");
	}

	public static String encodeName(String name) {
		return urlEncode(name, UTF8.name());
	}

	public static String baseName(String name) {
		return FilenameUtils.getBaseName(name);
	}

	/** The extension of a name, with the dot when {@code withDot}; empty when there is none. */
	public static String extension(String name, boolean withDot) {
		String e = FilenameUtils.getExtension(name);
		return e == null || e.length() == 0 ? "" : withDot ? "." + e : e;
	}

	/** The lower-cased extension of a name (the name itself when it has no dot), with the dot when {@code withDot}. */
	public static String getExtension(String name, boolean withDot) {
		if (name == null)
			return "";
		int i = name.lastIndexOf('.');
		String e = (i < 0 ? name : name.substring(i + 1)).toLowerCase();
		return withDot ? "." + e : e;
	}

	/** Takes leading and/or trailing '/' and '\' off. */
	public static String trimSeparators(String path, boolean leading, boolean trailing) {
		if (path == null)
			return null;
		int a = 0, b = path.length();
		while (leading && a < b && (path.charAt(a) == '/' || path.charAt(a) == '\\'))
			a++;
		while (trailing && b > a && (path.charAt(b - 1) == '/' || path.charAt(b - 1) == '\\'))
			b--;
		return path.substring(a, b);
	}

	/** {@code s} starting with {@code c} (added when missing). */
	public static String prefixWith(char c, String s) {
		if (s == null)
			return String.valueOf(c);
		return s.length() > 0 && s.charAt(0) == c ? s : c + s;
	}

	/** What follows the last {@code c} in {@code s} (all of it when there is none); null for null. */
	public static String substringAfter(char c, String s) {
		if (s == null)
			return null;
		return s.substring(s.lastIndexOf(c) + 1);
	}

	/** The time in a file name made with {@link #timestamp()} (or milliseconds in it). */
	public static long timestampFromName(String name) throws CodedException {
		long t = parseTimestamp(name);
		if (t < 0)
			throw new CodedException("no time in " + name);
		return t;
	}

	// ---- editing text

	public static String replace(String text, String find, String repl) {
		return StringUtils.replace(text, find, repl);
	}

	/** Replaces every {@code find}; ignoring case when {@code ignoreCase}. */
	public static String replace(String text, String find, String repl, boolean ignoreCase) {
		if (!ignoreCase)
			return StringUtils.replace(text, find, repl);
		if (text == null || find == null || find.length() == 0 || repl == null)
			return text;
		return Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text)
				.replaceAll(java.util.regex.Matcher.quoteReplacement(repl));
	}

	public static String replaceAll(String text, String find, String repl) {
		return StringUtils.replace(text, find, repl);
	}

	/** Takes every {@code find} out of {@code text}, ignoring case when {@code ignoreCase}. */
	public static String replaceAll(String text, String find, boolean ignoreCase) {
		if (find == null)
			return text;
		return replace(text, find, "", ignoreCase);
	}

	/** Replaces {@code find}: every one or only the first ({@code all}), ignoring case when asked. */
	public static String replaceString(String text, String find, String repl, boolean all, boolean ignoreCase) {
		if (text == null || find == null || find.length() == 0 || repl == null)
			return text;
		if (all)
			return replace(text, find, repl, ignoreCase);
		int i = ignoreCase ? text.toLowerCase().indexOf(find.toLowerCase()) : text.indexOf(find);
		return i < 0 ? text : text.substring(0, i) + repl + text.substring(i + find.length());
	}

	public static String replaceText(String text, String find, String repl) {
		return StringUtils.replace(text, find, repl);
	}

	/** {@code text} with the characters from {@code start} to {@code end} (exclusive) replaced. */
	public static String replaceRange(String text, int start, int end, String repl) {
		return text.substring(0, start) + (repl == null ? "" : repl) + text.substring(end);
	}

	/** Pads on the left to {@code length} with {@code c} (numbers: leading zeros). */
	public static String pad(String s, int length, char c) {
		return StringUtils.leftPad(s == null ? "" : s, length, c);
	}

	/** Pads with blanks on the right to 10 characters. */
	public static String pad(String s) {
		return padRight(s, 10, ' ');
	}

	public static String padLeft(String s, int length, char c) {
		return StringUtils.leftPad(s == null ? "" : s, length, c);
	}

	public static String padRight(String s, int length, char c) {
		return StringUtils.rightPad(s == null ? "" : s, length, c);
	}

	/** Pads on the right to {@code length}; longer texts are cut to it. */
	public static String padString(String s, int length, char c) {
		String r = padRight(s, length, c);
		return r.length() > length ? r.substring(0, length) : r;
	}

	public static String padNumber(long n, int digits) {
		return StringUtils.leftPad(Long.toString(n), digits, '0');
	}

	public static String paddingChars(int n) {
		return StringUtils.repeat(" ", Math.max(0, n));
	}

	/** Takes leading white space off, and with {@code lines} the leading white space of every line; empty for null. */
	public static String trimLeading(String s, boolean lines) {
		if (s == null)
			return "";
		if (!lines)
			return s.replaceAll("^\\s+", "");
		return Pattern.compile("^[ \\t]+", Pattern.MULTILINE).matcher(s).replaceAll("");
	}

	/** A line without trailing white space and control characters. */
	public static String trimLine(String s) {
		if (s == null)
			return null;
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) <= ' ')
			e--;
		return s.substring(0, e);
	}

	/** {@code s} without its last {@code n} characters. */
	public static String trimRight(String s, int n) {
		return chopEnd(s, n);
	}

	/** A header value trimmed, without enclosing quotes. */
	public static String trimValue(String s) {
		if (s == null)
			return null;
		return stripEnclosing(s.trim(), '"', '"', true);
	}

	public static String chopEnd(String s, int n) {
		if (s == null)
			return null;
		return s.length() <= n ? "" : s.substring(0, s.length() - n);
	}

	/** {@code s} cut to {@code max} characters with "..." in the middle. */
	public static String shorten(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		if (max < 5)
			return s.substring(0, max);
		int head = (max - 3) / 2;
		return s.substring(0, head) + "..." + s.substring(s.length() - (max - 3 - head));
	}

	/** {@code s} without the prefix {@code prefix}, cut to {@code max} characters. */
	public static String stripPrefix(String s, int max, String prefix) {
		if (s == null)
			return null;
		String r = prefix != null && prefix.length() > 0 && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
		return r.length() > max ? r.substring(0, max) : r;
	}

	/** {@code s} without the enclosing {@code open}/{@code close} pair (trimmed first when {@code trim}). */
	public static String stripEnclosing(String s, char open, char close, boolean trim) {
		if (s == null)
			return null;
		String t = trim ? s.trim() : s;
		if (t.length() >= 2 && t.charAt(0) == open && t.charAt(t.length() - 1) == close)
			return t.substring(1, t.length() - 1);
		return t;
	}

	/** {@code s} in double quotes, inner quotes and backslashes escaped. */
	public static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	/** The words of {@code s} split at white space and commas. */
	public static String[] split(String s) {
		return StringUtils.split(s, " \t\r\n,;");
	}

	/** The trimmed, non-empty parts of {@code s} between the separator characters {@code seps}. */
	public static List<String> split(String s, String seps) {
		List<String> l = new ArrayList<String>();
		if (s == null)
			return l;
		for (String p : StringUtils.split(s, seps == null || seps.length() == 0 ? ", " : seps)) {
			String t = p.trim();
			if (t.length() > 0)
				l.add(t);
		}
		return l;
	}

	/** {@code s} cut into pieces of {@code size} characters (the last may be shorter). */
	public static String[] splitString(String s, int size) {
		if (s == null)
			return new String[0];
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < s.length(); i += size)
			l.add(s.substring(i, Math.min(s.length(), i + size)));
		return l.toArray(new String[0]);
	}

	/** The trimmed, non-empty entries of a list separated by commas, semicolons or white space. */
	public static List<String> splitList(String s) {
		return split(s, ",; \t\r\n");
	}

	public static List<String> splitValues(String s) {
		return split(s, ",;");
	}

	public static List<String> splitValues(String s, String seps) {
		return split(s, seps);
	}

	/** The lines of a text; without the empty ones when {@code skipEmpty}. */
	public static List<String> splitLines(String s, boolean skipEmpty) {
		List<String> l = new ArrayList<String>();
		if (s == null)
			return l;
		for (String line : s.split("\r\n|\r|\n"))
			if (!skipEmpty || line.trim().length() > 0)
				l.add(line);
		return l;
	}

	/** The arguments of a command line: split at blanks, double-quoted parts kept together. */
	public static List<String> splitArguments(String line) {
		List<String> l = new ArrayList<String>();
		if (line == null)
			return l;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false, any = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any || cur.length() > 0)
					l.add(cur.toString());
				cur.setLength(0);
				any = false;
			} else
				cur.append(c);
		}
		if (any || cur.length() > 0)
			l.add(cur.toString());
		return l;
	}

	/** The e-mail addresses in a header value: split at ',' and ';' outside quotes, "<addr>" taken out. */
	public static List<String> splitAddresses(String s) {
		List<String> l = new ArrayList<String>();
		if (s == null)
			return l;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : (s + ",").toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			if ((c == ',' || c == ';') && !quoted) {
				String a = cur.toString().trim();
				int lt = a.lastIndexOf('<'), gt = a.lastIndexOf('>');
				if (lt >= 0 && gt > lt)
					a = a.substring(lt + 1, gt).trim();
				if (a.length() > 0)
					l.add(a);
				cur.setLength(0);
			} else
				cur.append(c);
		}
		return l;
	}

	public static String[] tokenize(String s) {
		return s == null ? new String[0] : StringUtils.split(s);
	}

	public static String[] tokenize(String s, String seps) {
		return s == null ? new String[0] : StringUtils.split(s, seps);
	}

	public static String join(String[] parts, String sep) {
		return StringUtils.join(parts, sep);
	}

	public static String join(Collection<?> parts, String sep) {
		return parts == null ? null : StringUtils.join(parts, sep);
	}

	public static byte[] join(byte[] a, byte[] b) {
		return concat(a, b);
	}

	public static String joinArray(String[] parts, String sep) {
		return join(parts, sep);
	}

	public static String joinList(List<String> parts, String sep) {
		return join(parts, sep);
	}

	public static String joinValues(List<String> values) {
		return join(values, ", ");
	}

	public static String listToString(Collection<?> l) {
		return l == null ? "" : StringUtils.join(l, ", ");
	}

	public static byte[] concat(byte[] a, byte[] b) {
		return ArrayUtils.addAll(a, b);
	}

	public static List<String> toList(String s) {
		return splitList(s);
	}

	public static int countChar(String s, char c) {
		return StringUtils.countMatches(s, String.valueOf(c));
	}

	public static int countWords(String s) {
		return s == null || s.trim().length() == 0 ? 0 : s.trim().split("\\s+").length;
	}

	public static boolean containsAny(String s, char[] chars) {
		return StringUtils.containsAny(s, chars);
	}

	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Non-empty and holding only printable characters. */
	public static boolean isValidString(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (char c : s.toCharArray())
			if (Character.isISOControl(c))
				return false;
		return true;
	}

	/** A text for display: trimmed, white space runs folded, empty for null. */
	public static String formatText(String s) {
		return s == null ? "" : normalize(s);
	}

	/** Takes CR/LF and tabs out of a text (for a header); with {@code trim} the ends are trimmed too. */
	public static String cleanText(String s, boolean trim) {
		if (s == null)
			return "";
		String r = s.replaceAll("[\\r\\n\\t]+", " ");
		return trim ? r.trim() : r;
	}

	/** Takes empty lines out; trims each line's end ({@code trimEnds}) and start ({@code trimStarts}). */
	public static String removeEmptyLines(String s, boolean trimStarts, boolean trimEnds) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\r\n|\r|\n")) {
			if (line.trim().length() == 0)
				continue;
			String l = trimEnds ? trimLine(line) : line;
			if (trimStarts)
				l = l.replaceAll("^\\s+", "");
			sb.append(l).append('\n');
		}
		return sb.toString();
	}

	/** Joins the lines of a wrapped text (a PEM body, a folded header) into one. */
	public static String unwrapText(String s) {
		return s == null ? null : s.replaceAll("[\\r\\n]+[ \\t]*", "");
	}

	/** Control and non-ASCII characters as \\uXXXX, for a console. */
	public static String toPrintable(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if ((c < 32 && c != '\n' && c != '\t') || c > 126)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** A header value trimmed, folded onto one line; {@code def} when it is empty. */
	public static String normalizeValue(String value, String def) {
		String v = value == null ? "" : unwrapText(value).trim();
		return v.length() == 0 ? def : v;
	}

	/**
	 * The value that follows {@code key} (an attribute name such as href) in {@code text}: the rest of the text after
	 * the key, '=' and an opening quote, so that it is a tail of {@code text}; the whole text when the key is absent.
	 */
	public static String extract(String key, String text) {
		if (text == null)
			return null;
		int i = key == null || key.length() == 0 ? -1 : text.toLowerCase().indexOf(key.toLowerCase());
		if (i < 0)
			return text;
		int s = i + key.length();
		while (s < text.length() && (Character.isWhitespace(text.charAt(s)) || text.charAt(s) == '='))
			s++;
		if (s < text.length() && (text.charAt(s) == '"' || text.charAt(s) == '\''))
			s++;
		return text.substring(s);
	}

	/** Whether {@code s} matches the wildcard pattern ('*', '?'), ignoring case. */
	public static boolean matchesPattern(String s, String pattern) {
		return s != null && pattern != null && FilenameUtils.wildcardMatch(s, pattern, org.apache.commons.io.IOCase.INSENSITIVE);
	}

	public static boolean wildcardMatches(String s, String pattern) {
		return s != null && pattern != null && FilenameUtils.wildcardMatch(s, pattern);
	}

	public static boolean hasWildcard(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
	}

	/** HTML-escaped text; with {@code breaks}, line breaks become &lt;br&gt;. */
	public static String escape(String s, boolean breaks) {
		if (s == null)
			return null;
		String r = StringEscapeUtils.escapeHtml(s);
		return breaks ? r.replaceAll("\r?\n", "<br>") : r;
	}

	public static String escape(String s) {
		return escape(s, false);
	}

	/** {@code s} with each {@code quote} doubled... escaped with {@code esc} (CSV-style when both are '"'). */
	public static String escape(String s, char quote, char esc) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == quote || (c == esc && esc != quote))
				sb.append(esc);
			sb.append(c);
		}
		return sb.toString();
	}

	/** A text without markup and control characters, for showing it in a page. */
	public static String sanitize(String s) {
		if (s == null)
			return "";
		return StringEscapeUtils.escapeHtml(s.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""));
	}

	/** With {@code slug}, a lower-case name of letters, digits and '-' (for a URL); else as {@link #sanitize(String)}. */
	public static String sanitize(String s, boolean slug) {
		if (!slug)
			return sanitize(s);
		if (s == null)
			return "";
		String r = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return r.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

	public static String stripHtmlTags(String s) {
		if (s == null)
			return null;
		return s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
	}

	/** HTML as plain text: tags out, breaks and paragraphs as new lines, entities decoded. */
	public static String toPlainText(String html) {
		if (html == null)
			return null;
		String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p\\s*>", "\n");
		return StringEscapeUtils.unescapeHtml(stripHtmlTags(s)).trim();
	}

	/** A header value (an address list) reduced to its first entry, without CR/LF; trimmed when asked. */
	public static String cleanHeaderValue(String s, boolean first) {
		if (s == null)
			return null;
		String r = cleanText(s, true);
		if (first && r.indexOf(',') >= 0)
			r = r.substring(0, r.indexOf(',')).trim();
		return r;
	}

	/** An IP address, or with {@code wildcards} an address pattern with '*', that is not a comment. */
	public static boolean isValidEntry(String s, boolean wildcards) {
		if (s == null || s.trim().length() == 0 || s.trim().startsWith("#"))
			return false;
		String t = s.trim();
		if (wildcards && hasWildcard(t))
			return t.matches("[0-9a-fA-F.:*?]+");
		return isIpAddress(t, true);
	}

	// ---- templates

	/** Replaces each key of the table, as it stands, by its value. */
	public static String fillTemplate(String text, Map<?, ?> values) {
		return fillTemplate(text, values, "");
	}

	/** Replaces each {@code marker}key{@code marker} of the text by the key's value in the table. */
	public static String fillTemplate(String text, Map<?, ?> values, String marker) {
		if (text == null || values == null)
			return text;
		String m = marker == null ? "" : marker.trim();
		String r = text;
		for (Map.Entry<?, ?> e : values.entrySet()) {
			if (e.getKey() == null || String.valueOf(e.getKey()).length() == 0)
				continue;
			r = StringUtils.replace(r, m + e.getKey() + m, e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		return r;
	}

	public static String fillTemplateWith(String text, Map<?, ?> values, String marker) {
		return fillTemplate(text, values, marker);
	}

	public static String replaceTokens(String text, Map<?, ?> values, String marker) {
		return fillTemplate(text, values, marker);
	}

	public static String replaceTokens(String text, Map<?, ?> values) {
		return fillTemplate(text, values);
	}

	public static String replaceVariables(String text, Map<?, ?> values, String marker) {
		return fillTemplate(text, values, marker);
	}

	public static String replacePlaceholders(String text, Map<?, ?> values, String marker) {
		return fillTemplate(text, values, marker);
	}

	public static String substitute(String text, Map<?, ?> values, String marker) {
		return fillTemplate(text, values, marker);
	}

	/** The template file at {@code path} with each ${key} replaced by its value. */
	public static String replaceTemplate(String path, Map<String, String> values) throws IOException {
		String r = readFile(path);
		if (values != null)
			for (Map.Entry<String, String> e : values.entrySet())
				r = StringUtils.replace(r, "${" + e.getKey() + "}", e.getValue());
		return r;
	}

	/** The value that a template's date placeholder gets: the current date and time. */
	public static String getTemplateValue() {
		return formatDateTime(System.currentTimeMillis());
	}

	/** The built-in text (a class path resource) named {@code name}, at most {@code max} characters. */
	public static String buildBody(String name, int max) throws CodedException {
		String s = readResource(name);
		return s.length() > max ? s.substring(0, max) : s;
	}

	// ---- numbers

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/** {@code s} as an int (trimmed), or {@code def} when it is none. */
	public static int parseInt(String s, int def) {
		return s == null ? def : NumberUtils.toInt(s.trim(), def);
	}

	public static int parseIntOr(String s, int def) {
		return parseInt(s, def);
	}

	public static int parseIntOrDefault(String s, int def) {
		return parseInt(s, def);
	}

	public static int toInt(String s) {
		return parseInt(s, 0);
	}

	public static int toInt(String s, int def) {
		return parseInt(s, def);
	}

	public static long parseLong(String s) {
		return parseLong(s, 0L);
	}

	public static long parseLong(String s, long def) {
		return s == null ? def : NumberUtils.toLong(s.trim(), def);
	}

	public static long parseLongOr(String s, long def) {
		return parseLong(s, def);
	}

	public static long parseLongOrDefault(String s, long def) {
		return parseLong(s, def);
	}

	public static long toLong(String s, long def) {
		return parseLong(s, def);
	}

	public static long parseNumber(String s, long def) {
		return parseLong(s, def);
	}

	/** A size such as "512", "10K", "1.5 MB" or "2g" in bytes; -1 when it is none. */
	public static long parseSize(String s) {
		if (s == null)
			return -1;
		java.util.regex.Matcher m = Pattern.compile("^\\s*([0-9]+(?:\\.[0-9]+)?)\\s*([kmgt]?)i?b?\\s*$", Pattern.CASE_INSENSITIVE).matcher(s);
		if (!m.matches())
			return -1;
		double v = Double.parseDouble(m.group(1));
		int exp = " kmgt".indexOf(m.group(2).length() == 0 ? ' ' : Character.toLowerCase(m.group(2).charAt(0)));
		return (long) (v * Math.pow(1024, exp));
	}

	/** An RSA key size: a whole number of at least 512, a multiple of 8; {@code def} otherwise. */
	public static int parseKeySize(String s, int def) {
		int n = parseInt(s, def);
		return n >= 512 && n % 8 == 0 ? n : def;
	}

	/** "true", "yes", "on", "1" (any case) are true, "false", "no", "off", "0" false; otherwise {@code def}. */
	public static boolean parseBoolean(String s, boolean def) {
		if (s == null)
			return def;
		String t = s.trim().toLowerCase();
		if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1"))
			return true;
		if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0"))
			return false;
		return def;
	}

	public static boolean isTrue(String s) {
		return parseBoolean(s, false);
	}

	/** Only digits (at least one). */
	public static boolean isNumeric(String s) {
		return s != null && s.length() > 0 && StringUtils.isNumeric(s);
	}

	/** A whole number, with an optional sign. */
	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[+-]?[0-9]+");
	}

	// ---- formatting numbers and sizes

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private static int unitIndex(long bytes) {
		int i = 0;
		double v = Math.abs((double) bytes);
		while (v >= 1024 && i < UNITS.length - 1) {
			v /= 1024;
			i++;
		}
		return i;
	}

	private static String decimals(double v, String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
	}

	/** A size as a number in its unit (see {@link #sizeUnit(long)}) to one decimal: 1536 → "1.5". */
	public static String formatSize(long bytes) {
		int i = unitIndex(bytes);
		return i == 0 ? Long.toString(bytes) : decimals(bytes / Math.pow(1024, i), "0.0");
	}

	/** The size of a file as {@link #formatBytes(long)}, the file named by {@code path}'s folder and {@code name}. */
	public static String formatSize(String path, long bytes) {
		return (path == null ? "" : path + " ") + formatBytes(bytes);
	}

	/** The unit that {@link #formatSize(long)} gives a size in: "B", "KB", "MB", ... */
	public static String sizeUnit(long bytes) {
		return UNITS[unitIndex(bytes)];
	}

	public static String formatUnit(long bytes) {
		return sizeUnit(bytes);
	}

	/** A size with its unit: "1.5 MB". */
	public static String formatBytes(long bytes) {
		return formatSize(bytes) + " " + sizeUnit(bytes);
	}

	/** A size in short form: "1.5M", "12K", "300B". */
	public static String formatBytesCompact(long bytes) {
		int i = unitIndex(bytes);
		return (i == 0 ? Long.toString(bytes) : decimals(bytes / Math.pow(1024, i), "0.#")) + UNITS[i].charAt(0);
	}

	public static String formatByteRate(long bytesPerSecond) {
		return formatBytes(bytesPerSecond);
	}

	public static String toDisplay(long bytes) {
		return formatBytes(bytes);
	}

	public static String formatNumber(long n) {
		return decimals(n, "#,##0");
	}

	public static String formatNumber(double d) {
		return decimals(d, "#,##0.##");
	}

	public static String formatDouble(double d) {
		return decimals(d, "0.00");
	}

	public static String formatPercent(double d) {
		return decimals(d, "0.#") + "%";
	}

	public static String formatAmount(double amount) {
		return decimals(amount, "0.00");
	}

	/** A geographic coordinate to six decimals. */
	public static String formatCoordinate(double d) {
		return decimals(d, "0.000000");
	}

	public static String longToString(long n) {
		return Long.toString(n);
	}

	/** A decimal number given as text in base {@code radix}. */
	public static String toRadixString(String decimal, int radix) {
		return new java.math.BigInteger(decimal.trim()).toString(radix);
	}

	/** A number given in base {@code radix} as decimal text. */
	public static String fromRadixString(String s, int radix) {
		return new java.math.BigInteger(s.trim(), radix).toString();
	}

	// ---- dates and times

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	private static final String TIMESTAMP = "yyyy-MM-dd_HH-mm-ss";

	public static String formatDate(long millis) {
		return format("yyyy-MM-dd", millis);
	}

	public static String formatDate(Date d) {
		return d == null ? "" : formatDate(d.getTime());
	}

	/** The date, with the time of day when {@code withTime}. */
	public static String formatDate(long millis, boolean withTime) {
		return withTime ? formatDateTime(millis) : formatDate(millis);
	}

	public static String formatDateTime(long millis) {
		return format("yyyy-MM-dd HH:mm:ss", millis);
	}

	public static String formatTime(long millis) {
		return formatDateTime(millis);
	}

	/** With {@code forName}, a time that can stand in a file name ("20260101-120000"); else as {@link #formatTime(long)}. */
	public static String formatTime(long millis, boolean forName) {
		return forName ? format("yyyyMMdd-HHmmss", millis) : formatTime(millis);
	}

	/** The date and time at {@code offsetMinutes} from UTC. */
	public static String formatTime(long millis, int offsetMinutes) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(new java.util.SimpleTimeZone(offsetMinutes * 60000, "UTC" + offsetMinutes));
		return f.format(new Date(millis));
	}

	/** A time that can also stand in a file name: "2026-01-01_12-00-00"; read back with {@link #parseTimestamp(String)}. */
	public static String formatTimestamp(long millis) {
		return format(TIMESTAMP, millis);
	}

	public static String timestamp() {
		return formatTimestamp(System.currentTimeMillis());
	}

	public static String formatMillis(long millis) {
		return formatDateTime(millis);
	}

	public static String formatFull(long millis) {
		return format("yyyy-MM-dd HH:mm:ss", millis);
	}

	public static String formatDisplay(long millis) {
		return format("dd MMM yyyy HH:mm", millis);
	}

	/** The text shown where a date is missing. */
	public static String emptyDate() {
		return "-";
	}

	/** A duration: "2d 3h 4m 5s", "350ms" under a second. */
	public static String formatDuration(long millis) {
		if (millis < 1000)
			return millis + "ms";
		long s = millis / 1000, d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
		StringBuilder sb = new StringBuilder();
		if (d > 0)
			sb.append(d).append("d ");
		if (d > 0 || h > 0)
			sb.append(h).append("h ");
		if (d > 0 || h > 0 || m > 0)
			sb.append(m).append("m ");
		return sb.append(s % 60).append('s').toString();
	}

	/** An elapsed time as h:mm:ss. */
	public static String formatElapsed(long millis) {
		long s = Math.max(0, millis) / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	/** Now, {@code offsetMinutes} from now, in local time. */
	public static long getLocalTimestamp(int offsetMinutes) {
		return System.currentTimeMillis() + offsetMinutes * 60000L;
	}

	/** Now plus {@code offsetMinutes}, moved to the start of the UTC day when {@code dayStart}. */
	public static long getUtcTimestamp(int offsetMinutes, boolean dayStart) {
		long t = System.currentTimeMillis() + offsetMinutes * 60000L;
		return dayStart ? t - Math.floorMod(t, DAY) : t;
	}

	/** A UTC time as the same wall-clock time in the local zone. */
	public static long toLocalTime(long utc) {
		return utc + java.util.TimeZone.getDefault().getOffset(utc);
	}

	/** Now plus {@code days}. */
	public static long offsetTimestamp(int days) {
		return System.currentTimeMillis() + days * DAY;
	}

	/** A time of day "H:mm[:ss]" (24 hours, or with am/pm) as that time today; 0 when it is none. */
	public static long parseTime(String s) {
		if (s == null)
			return 0;
		java.util.regex.Matcher m = Pattern.compile("^\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([aApP][mM])?\\s*$").matcher(s);
		if (!m.matches())
			return 0;
		int h = Integer.parseInt(m.group(1)), min = Integer.parseInt(m.group(2)), sec = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (m.group(4) != null) {
			if (h < 1 || h > 12)
				return 0;
			h = h % 12 + (Character.toLowerCase(m.group(4).charAt(0)) == 'p' ? 12 : 0);
		}
		if (h > 23 || min > 59 || sec > 59)
			return 0;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, sec);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The time in a text made by {@link #formatTimestamp(long)} (anywhere in it), or a number of milliseconds in it; -1 when none. */
	public static long parseTimestamp(String s) {
		if (s == null)
			return -1;
		java.util.regex.Matcher m = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}").matcher(s);
		if (m.find()) {
			try {
				return new SimpleDateFormat(TIMESTAMP).parse(m.group()).getTime();
			} catch (ParseException e) {
				return -1;
			}
		}
		m = Pattern.compile("\\d{9,}").matcher(s);
		return m.find() ? Long.parseLong(m.group()) : -1;
	}

	/** A date "yyyy-MM-dd[ HH:mm[:ss]]" (or "dd.MM.yyyy", "MM/dd/yyyy") or milliseconds; -1 when none. */
	public static long parseDate(String s) {
		if (s == null || s.trim().length() == 0)
			return -1;
		String t = s.trim();
		if (t.matches("\\d{9,}"))
			return Long.parseLong(t);
		for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy" }) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d != null && pos.getIndex() == t.length())
				return d.getTime();
		}
		return -1;
	}

	/** A time given as milliseconds, or as a date (see {@link #parseDate(String)}). */
	public static long parseMillis(String s) {
		return parseDate(s);
	}

	public static long dateToMillis(Date d) {
		return d == null ? 0 : d.getTime();
	}

	public static long startOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long dayStart(long millis) {
		return startOfDay(millis);
	}

	public static long truncateToDay(long millis) {
		return startOfDay(millis);
	}

	/** The last millisecond of the day. */
	public static long endOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startOfDay(millis));
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() - 1;
	}

	/** A time rounded down to whole seconds. */
	public static long normalizeMillis(long millis) {
		return millis - Math.floorMod(millis, 1000L);
	}

	/** The same time one calendar month later. */
	public static long addMonth(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis();
	}

	/** An expiry time: the end of that day. */
	public static long adjustTime(long millis) {
		return endOfDay(millis);
	}

	/** Whole days from {@code from} to {@code to} (negative when {@code to} is earlier). */
	public static long daysBetween(Date from, Date to) {
		return Math.floorDiv(startOfDay(to.getTime()) - startOfDay(from.getTime()) + DAY / 2, DAY);
	}

	/** Whole days from today to {@code to}. */
	public static long daysBetween(Date to) {
		return daysBetween(new Date(), to);
	}

	/** Days from {@code from} to {@code to}; with {@code inclusive} both days count. */
	public static long countDays(Date from, Date to, boolean inclusive) {
		return daysBetween(from, to) + (inclusive ? 1 : 0);
	}

	/** Like {@link Date#compareTo}, by day: negative, 0 (same day) or positive, the number of days apart. */
	public static long compareDates(Date a, Date b) {
		return daysBetween(b, a);
	}

	/** Whether a time in milliseconds (as text) lies within the last day. */
	public static boolean isRecent(String millis) {
		long t = parseLong(millis, -1L);
		long now = System.currentTimeMillis();
		return t > 0 && t <= now && now - t < DAY;
	}

	/** A token that holds the time it was made at: hex millis and a hex check value. */
	public static String createTimeToken() {
		String t = Long.toHexString(System.currentTimeMillis());
		return t + "-" + Integer.toHexString(timeTokenCheck(t));
	}

	private static int timeTokenCheck(String t) {
		return (t + ":" + t.length()).hashCode() & 0xfffffff;
	}

	public static boolean isValidTimeToken(String token) {
		return timeTokenTime(token) > 0;
	}

	/** Whether the token was made less than {@code millis} ago. */
	public static boolean isTokenYoungerThan(String token, int millis) {
		long t = timeTokenTime(token);
		return t > 0 && System.currentTimeMillis() - t < millis;
	}

	private static long timeTokenTime(String token) {
		if (token == null || token.indexOf('-') < 0)
			return -1;
		String t = token.substring(0, token.indexOf('-'));
		try {
			if (!Integer.toHexString(timeTokenCheck(t)).equals(token.substring(token.indexOf('-') + 1)))
				return -1;
			return Long.parseLong(t, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for a second. */
	public static void pause() {
		sleep(1000);
	}

	public static void pause(long millis) {
		sleep(millis);
	}

	public static void pauseFor(int seconds) {
		sleep(seconds * 1000L);
	}

	// ---- encoding

	/** The text's UTF-8 bytes in Base64. */
	public static String encode(String s) {
		return s == null ? null : Base64.getEncoder().encodeToString(s.getBytes(UTF8));
	}

	public static String decode(String s) throws CodedException {
		try {
			return s == null ? null : new String(Base64.getDecoder().decode(s.trim()), UTF8);
		} catch (IllegalArgumentException e) {
			throw new CodedException("not Base64: " + e.getMessage(), e);
		}
	}

	/** The text's UTF-8 bytes as digits of base {@code radix} (16: hex), two per byte for hex. */
	public static String encode(String s, int radix) {
		if (s == null)
			return null;
		if (radix == 16)
			return Hex.encodeHexString(s.getBytes(UTF8));
		return new java.math.BigInteger(1, s.getBytes(UTF8)).toString(radix);
	}

	/** A license key segment: the first 5 hex digits of the HMAC-SHA256 of the text under {@code key}, upper case. */
	public static String encode(String s, String key) {
		return hmac(s, key).substring(0, 5).toUpperCase();
	}

	public static String decode(String s, int radix) {
		if (s == null)
			return null;
		try {
			if (radix == 16)
				return new String(Hex.decodeHex(s.trim().toCharArray()), UTF8);
			byte[] b = new java.math.BigInteger(s.trim(), radix).toByteArray();
			return new String(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b, UTF8);
		} catch (Exception e) {
			return s;
		}
	}

	/** Base64 text (either alphabet) as bytes. */
	public static byte[] decode(char[] chars) {
		return decodeChars(chars);
	}

	/** Encodes a text to be stored in a file: Base64 of its UTF-8 bytes. */
	public static String encodeText(String s) {
		return encode(s);
	}

	public static String decodeText(String s) throws CodedException {
		return decode(s);
	}

	/** A text in base {@code radix} as it was given to {@link #encode(String, int)}. */
	public static String encodeText(String s, int radix) {
		return encode(s, radix);
	}

	public static String decodeText(String s, int radix) {
		return decode(s, radix);
	}

	/** A quoted-printable or %XX-encoded text decoded (UTF-8). */
	public static String decodeString(String s) {
		if (s == null)
			return null;
		try {
			return new String(org.apache.commons.codec.net.QuotedPrintableCodec.decodeQuotedPrintable(s.replace('%', '=').getBytes(StandardCharsets.US_ASCII)), UTF8);
		} catch (Exception e) {
			return s;
		}
	}

	/** Decodes an RFC 2047 header word ("=?charset?B|Q?...?="); plain text as it is; trimmed when asked. */
	public static String decodeCharset(String s, boolean trim) {
		if (s == null)
			return null;
		String r;
		try {
			r = javax.mail.internet.MimeUtility.decodeText(s);
		} catch (UnsupportedEncodingException e) {
			r = s;
		}
		return trim ? r.trim() : r;
	}

	/** A server's Base64 answer as text. */
	public static String decodeResponse(String s) throws CodedException {
		return decode(s);
	}

	/** URL-safe Base64 (as {@link #transformBytes(byte[])} writes, or the standard alphabet) as bytes. */
	public static byte[] decodeChars(char[] chars) {
		String s = new String(chars).trim().replace('+', '-').replace('/', '_');
		return Base64.getUrlDecoder().decode(s.replace("=", ""));
	}

	public static byte[] encodeBytes(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** Bytes as URL-safe Base64 (no padding), to carry them in a link. */
	public static byte[] transformBytes(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encode(data);
	}

	public static String bytesToString(byte[] data, String charset) {
		return data == null ? null : new String(data, charset(charset));
	}

	public static byte[] toBytes(String s) throws IOException {
		return s == null ? null : s.getBytes(UTF8);
	}

	/** The UTF-8 bytes of a text as lower-case hex. */
	public static String toHex(String s) throws CodedException {
		if (s == null)
			throw new CodedException("nothing to encode");
		return Hex.encodeHexString(s.getBytes(UTF8));
	}

	public static String toHex(byte[] b) {
		return b == null ? null : Hex.encodeHexString(b);
	}

	/** A text stored as digits of base {@code radix} (16: hex), see {@link #encode(String, int)}. */
	public static String toHex(String s, int radix) {
		return encode(s, radix);
	}

	public static String fromHex(String s, int radix) {
		return decode(s, radix);
	}

	/** Bytes as hex, printed with a label (for tracing). */
	public static void dumpBytes(String label, byte[] b) {
		System.out.println(label + (b == null ? "null" : b.length + " bytes: " + Hex.encodeHexString(b)));
	}

	public static String urlEncode(String s, String charset) {
		try {
			return URLEncoder.encode(s == null ? "" : s, charset == null ? UTF8.name() : charset);
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(s == null ? "" : s, UTF8);
		}
	}

	/** A value for an HTML attribute. */
	public static String encodeValue(String s) {
		return s == null ? "" : StringEscapeUtils.escapeHtml(s);
	}

	/** A link for a page: spaces and unsafe characters %-encoded, '/' kept; made absolute ('/' first) when asked. */
	public static String formatLink(String s, boolean absolute) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String part : s.replace('\\', '/').split("/", -1)) {
			if (sb.length() > 0 || part.length() == 0)
				sb.append(sb.length() == 0 && part.length() == 0 ? "" : "/");
			sb.append(urlEncode(part, UTF8.name()).replace("+", "%20"));
		}
		String r = sb.toString();
		return absolute && !r.startsWith("/") && !r.contains("://") ? "/" + r : r;
	}

	/** A URL with its path %-encoded: spaces and non-ASCII characters, '\\' as '/'. */
	public static String convertUrl(String url) throws java.net.MalformedURLException {
		if (url == null)
			return null;
		URL u = new URL(url.replace('\\', '/'));
		try {
			return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
		} catch (java.net.URISyntaxException e) {
			throw new java.net.MalformedURLException(e.getMessage());
		}
	}

	/** A name made into a Java-style label: blanks and punctuation out, each word capitalized. */
	public static String convert(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String w : s.trim().split("[^A-Za-z0-9]+"))
			if (w.length() > 0)
				sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
		return sb.toString();
	}

	/** A color as #rrggbb. */
	public static String colorToString(Color c) {
		return c == null ? "" : String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * Part of the hidden-string machinery: the values given to it are the product's hidden constants, and like the
	 * StringDecoder stand-ins it decodes nothing and returns what it is given.
	 */
	public static String decodeValue(String s) {
		return s;
	}

	// ---- hashes, keys, ids and ciphers

	/** SHA-256 of the text's UTF-8 bytes, hex. */
	public static String hash(String s) throws CodedException {
		try {
			return Hex.encodeHexString(java.security.MessageDigest.getInstance("SHA-256").digest((s == null ? "" : s).getBytes(UTF8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CodedException(e.getMessage(), e);
		}
	}

	/** SHA-1 of the text's UTF-8 bytes, as a text of those bytes (ISO-8859-1); {@link #toHex(String)} shows it. */
	public static String digest(String s) {
		return new String(DigestUtils.sha1((s == null ? "" : s).getBytes(UTF8)), StandardCharsets.ISO_8859_1);
	}

	/** HMAC-SHA256 of the data under the key, hex. */
	public static String hmac(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec((key == null || key.length() == 0 ? " " : key).getBytes(UTF8), "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal((data == null ? "" : data).getBytes(UTF8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name a value is stored under: MD5 of the text, hex. */
	public static String keyOf(String s) {
		return DigestUtils.md5Hex(s == null ? "" : s);
	}

	/** What changes when scheduled refreshes are due: the current day. */
	public static String currentSignature() {
		return formatDate(System.currentTimeMillis());
	}

	/** A cipher key from a pass phrase: the first 16 hex digits of its SHA-256. */
	public static String deriveKey(String s) {
		return DigestUtils.sha256Hex(s == null ? "" : s).substring(0, 16);
	}

	/** Encrypts a text as {@link FileCipher#encryptWithSuffix(String)} does. */
	public static String encrypt(String s) throws CodedException {
		return FileCipher.encryptWithSuffix(s);
	}

	public static String decrypt(String s) throws CodedException {
		return FileCipher.decryptWithSuffix(s);
	}

	public static String encryptValue(String s) throws CodedException {
		return encrypt(s);
	}

	public static String decryptToken(String s) throws CodedException {
		return decrypt(s);
	}

	/**
	 * The older stored form of a password, used when the cipher is not at hand: its length (two digits), the text and
	 * padding to {@code length} characters, scrambled and Base64-encoded.
	 */
	public static String encryptWithLength(String s, int length) {
		String t = s == null ? "" : s;
		String body = padNumber(t.length(), 2) + t;
		StringBuilder sb = new StringBuilder(body);
		while (sb.length() < length + 2)
			sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		return Base64.getEncoder().encodeToString(scramble(sb.toString()).getBytes(UTF8));
	}

	public static String decryptWithLength(String s, int length) {
		if (s == null)
			return null;
		try {
			String body = unscramble(new String(Base64.getDecoder().decode(s), UTF8));
			int n = Integer.parseInt(body.substring(0, 2));
			return body.substring(2, 2 + n);
		} catch (RuntimeException e) {
			return s;
		}
	}

	/** Swaps each pair of characters and reverses the text (its own inverse is {@link #unscramble}). */
	public static String scramble(String s) {
		if (s == null)
			return null;
		char[] c = s.toCharArray();
		for (int i = 0; i + 1 < c.length; i += 2) {
			char t = c[i];
			c[i] = c[i + 1];
			c[i + 1] = t;
		}
		return new StringBuilder(new String(c)).reverse().toString();
	}

	private static String unscramble(String s) {
		char[] c = new StringBuilder(s).reverse().toString().toCharArray();
		for (int i = 0; i + 1 < c.length; i += 2) {
			char t = c[i];
			c[i] = c[i + 1];
			c[i + 1] = t;
		}
		return new String(c);
	}

	/** Whether a text has the shape of a license key (groups of letters and digits between '-' or blanks); it says nothing of its validity. */
	public static boolean isValidKey(String key) {
		return key != null && key.trim().matches("[A-Za-z0-9]+([- ][A-Za-z0-9]+)+");
	}

	/** A server name: a host name or IP address, not "unknown". */
	public static boolean isValid(String name) {
		return name != null && !name.trim().equalsIgnoreCase("unknown")
				&& (isIpAddress(name, true) || name.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"));
	}

	public static String randomString(int length) {
		return RandomStringUtils.random(length, 0, ALNUM.length(), false, false, ALNUM.toCharArray(), RANDOM);
	}

	public static String randomString() {
		return randomString(16);
	}

	public static String generateString(int length) {
		return randomString(length);
	}

	public static String randomName() {
		return randomString(12).toLowerCase();
	}

	/** A random whole number from {@code min} to {@code max}, both included. */
	public static int randomInt(int min, int max) {
		return min >= max ? min : min + RANDOM.nextInt(max - min + 1);
	}

	public static long randomBetween(int min, int max) {
		return randomInt(min, max);
	}

	public static String generateId(int length) {
		return randomString(length);
	}

	/** A unique id: time and randomness, hex. */
	public static String uniqueId() {
		return Long.toHexString(System.currentTimeMillis()) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/** This machine's id: SHA-256 of its host name and user, the first 16 hex digits. */
	public static String getServerId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = "localhost";
		}
		return DigestUtils.sha256Hex(host + "/" + System.getProperty("user.name")).substring(0, 16);
	}

	public static String getDefaultClientId() {
		return getServerId();
	}

	// ---- network

	/** The text at a URL (UTF-8). */
	public static String fetchUrl(String url) throws CodedException {
		return fetchUrl(url, 30000);
	}

	public static String fetchUrl(String url, int timeoutMillis) throws CodedException {
		try {
			return new String(fetchBytes(url, timeoutMillis, null), UTF8);
		} catch (IOException e) {
			throw coded(e, url);
		}
	}

	/** The text a URL answers to the given form parameters, sent by POST (UTF-8). */
	public static String fetchUrl(String url, Map<?, ?> params) throws IOException {
		return new String(fetchBytes(url, 30000, params), UTF8);
	}

	private static byte[] fetchBytes(String url, int timeoutMillis, Map<?, ?> params) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(timeoutMillis);
		c.setReadTimeout(timeoutMillis);
		if (params != null) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<?, ?> e : params.entrySet())
				form.append(form.length() > 0 ? "&" : "").append(urlEncode(String.valueOf(e.getKey()), UTF8.name())).append('=')
						.append(urlEncode(e.getValue() == null ? "" : String.valueOf(e.getValue()), UTF8.name()));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(UTF8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toByteArray(in);
		} finally {
			if (c instanceof HttpURLConnection)
				((HttpURLConnection) c).disconnect();
		}
	}

	public static String fetch(String url) throws CodedException {
		return fetchUrl(url);
	}

	public static String fetchText(String url, int timeoutMillis) throws CodedException {
		return fetchUrl(url, timeoutMillis);
	}

	public static String fetchString(String url, int timeoutMillis) throws CodedException {
		return fetchUrl(url, timeoutMillis);
	}

	public static String fetchContent(String url) throws CodedException {
		String content = fetchUrl(url);
		if (content == null)
			throw new CodedException("cannot fetch " + url);
		return content;
	}

	public static String downloadText(String url, int timeoutMillis) throws CodedException {
		return fetchUrl(url, timeoutMillis);
	}

	public static byte[] fetchBytes(String url) throws CodedException {
		try {
			return fetchBytes(url, 30000, null);
		} catch (IOException e) {
			throw coded(e, url);
		}
	}

	/** A URL with "http://" added when it has no scheme and its blanks %-encoded. */
	public static String prepareUrl(String url) throws IOException {
		if (url == null)
			throw new IOException("no URL");
		String u = url.trim();
		if (!u.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*"))
			u = "http://" + u;
		u = u.replace(" ", "%20");
		new URL(u);
		return u;
	}

	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	public static boolean isIpv4Address(String s) {
		return s != null && IPV4.matcher(s.trim()).matches();
	}

	private static boolean isIpv6Address(String s) {
		if (s == null)
			return false;
		String t = s.trim();
		if (t.startsWith("[") && t.endsWith("]"))
			t = t.substring(1, t.length() - 1);
		if (t.indexOf(':') < 0 || !t.matches("[0-9a-fA-F:.%A-Za-z0-9]+"))
			return false;
		try {
			return InetAddress.getByName(t) instanceof java.net.Inet6Address;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isIpAddress(String s) {
		return isIpAddress(s, false);
	}

	/** An IPv4 address, or also an IPv6 one when {@code allowIpv6}. */
	public static boolean isIpAddress(String s, boolean allowIpv6) {
		return isIpv4Address(s) || (allowIpv6 && isIpv6Address(s));
	}

	public static boolean isValidAddress(String s) {
		return isIpAddress(s, true);
	}

	/** The client address in a forwarded-for header value, see {@link #parseForwardedAddress(String, boolean)}. */
	public static String extractAddress(String s, boolean first) {
		return parseForwardedAddress(s, first);
	}

	/** The address in "host", "host:port", "[v6]:port" or "name &lt;addr&gt;". */
	private static String hostOf(String s) {
		String t = s.trim();
		int lt = t.indexOf('<'), gt = t.indexOf('>');
		if (lt >= 0 && gt > lt)
			t = t.substring(lt + 1, gt).trim();
		if (t.startsWith("[") && t.indexOf(']') > 0)
			return t.substring(1, t.indexOf(']'));
		if (countChar(t, ':') == 1)
			return t.substring(0, t.indexOf(':'));
		return t;
	}

	/**
	 * The client address in an X-Forwarded-For value ("client, proxy1, proxy2"): the first entry, or the last when
	 * {@code first} is false, without its port; null for an empty value.
	 */
	public static String parseForwardedAddress(String header, boolean first) {
		if (header == null)
			return null;
		List<String> l = split(header, ",");
		if (l.isEmpty())
			return null;
		return hostOf(l.get(first ? 0 : l.size() - 1));
	}

	/** A domain for display: lower case, without a trailing dot, {@code def} when empty, {@code prefix} put before it. */
	public static String formatDomain(String fqdn, String prefix, String def) {
		if (fqdn == null || fqdn.trim().length() == 0)
			return def;
		String d = fqdn.trim().toLowerCase();
		if (d.endsWith("."))
			d = d.substring(0, d.length() - 1);
		return (prefix == null ? "" : prefix) + d;
	}

	// ---- desktop (Swing)

	/** Shows the wait cursor over a window while it is busy. */
	public static void setBusy(Container c, boolean busy) {
		if (c != null)
			c.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Centers a window over another (on the screen when that is null). */
	public static void centerWindow(Container w, Container owner) {
		if (w instanceof Window)
			((Window) w).setLocationRelativeTo(owner);
	}

	public static void centerRelativeTo(Window w, Container owner) {
		w.setLocationRelativeTo(owner);
	}

	public static String showInputDialog(Container parent, String message, String initial) {
		return JOptionPane.showInputDialog(parent, message, initial);
	}

	public static void showMessage(Container parent, String message) {
		JOptionPane.showMessageDialog(parent, message);
	}

	public static void showErrorDialog(Container parent, String message) {
		JOptionPane.showMessageDialog(parent, message, null, JOptionPane.ERROR_MESSAGE);
	}

	public static boolean confirm(Container parent, String message) {
		return JOptionPane.showConfirmDialog(parent, message, null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/** Asks a question with the given answers; true when the first is picked. */
	public static boolean askChoice(Component parent, String title, String message, String[] options) {
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options != null && options.length > 0 ? options[0] : null) == 0;
	}

	/**
	 * Lets the user pick a file (or a folder when {@code folders}) starting in {@code dir}; {@code mode} is
	 * {@link JFileChooser#OPEN_DIALOG} or {@link JFileChooser#SAVE_DIALOG}. Null when cancelled.
	 */
	public static File chooseFile(Component parent, String dir, String title, boolean folders, int mode) {
		JFileChooser fc = new JFileChooser(dir);
		if (title != null && title.length() > 0)
			fc.setDialogTitle(title);
		fc.setFileSelectionMode(folders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		fc.setDialogType(mode);
		return fc.showDialog(parent, null) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** Lets the user pick files and/or folders ({@code selectionMode} as in {@link JFileChooser}); null when cancelled. */
	public static File[] chooseFiles(Component parent, String dir, String title, int selectionMode) {
		JFileChooser fc = new JFileChooser(dir);
		if (title != null)
			fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(Math.min(selectionMode, JFileChooser.FILES_AND_DIRECTORIES));
		return fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFiles() : null;
	}

	/** Opens a file or URL with the desktop's program for it. */
	public static void openFile2(String target) {
		try {
			if (target.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") && !isAbsolute(target))
				Desktop.getDesktop().browse(new URI(target));
			else
				Desktop.getDesktop().open(new File(target));
		} catch (Exception e) {
			// no desktop to open it with
		}
	}

	// ---- system and diagnostics

	public static String describeSystem() {
		Runtime rt = Runtime.getRuntime();
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + "), Java "
				+ System.getProperty("java.version") + ", " + rt.availableProcessors() + " CPUs, " + formatBytes(rt.maxMemory()) + " max heap";
	}

	public static String getMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		return formatBytes(rt.totalMemory() - rt.freeMemory()) + " used of " + formatBytes(rt.totalMemory()) + " (max " + formatBytes(rt.maxMemory()) + ")";
	}

	public static String getFreeMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		return formatBytes(rt.freeMemory() + rt.maxMemory() - rt.totalMemory()) + " free";
	}

	public static String getRuntimeInfo() {
		return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), up "
				+ formatDuration(ManagementFactory.getRuntimeMXBean().getUptime()) + ", " + Thread.activeCount() + " threads";
	}

	/** The product version from the jar manifest; empty when not run from a jar. */
	public static String getVersion() {
		Package p = FileUtils2.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? "" : v;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String stackTraceToString(Throwable t) {
		return getStackTrace(t);
	}

	public static String formatStackTrace(Throwable t) {
		return getStackTrace(t);
	}

	/** Where a Throwable made for the purpose was made: its stack without the first frame (the caller's own). */
	public static String captureOrigin(Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] st = t.getStackTrace();
		for (int i = 0; i < st.length; i++)
			sb.append(i == 0 ? "" : "\n").append("\tat ").append(st[i]);
		return sb.toString();
	}

	/** A file's size, date and kind, or "not found". */
	public static String describe(String path) {
		File f = new File(path);
		if (!f.exists())
			return path + ": not found";
		return path + ": " + (f.isDirectory() ? "folder" : formatBytes(f.length())) + ", " + formatDateTime(f.lastModified());
	}

	/** The entries of a map, one "key=value" a line, sorted, leaving out the keys in {@code exclude}. */
	public static String describe(Map<?, ?> map, Object exclude) {
		return formatMap(map, exclude);
	}

	public static String describeProperties(Properties p, Set<String> exclude) {
		return formatMap(p, exclude);
	}

	/** The keys left out are given as a Collection or as a comma-separated String (null: none). */
	public static String formatMap(Map<?, ?> map, Object excludeKeys) {
		Collection<?> exclude = excludeKeys instanceof String ? splitList((String) excludeKeys) : (Collection<?>) excludeKeys;
		StringBuilder sb = new StringBuilder();
		if (map == null)
			return "";
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<?, ?> e : map.entrySet())
			sorted.put(String.valueOf(e.getKey()), e.getValue());
		for (Map.Entry<String, Object> e : sorted.entrySet())
			if (exclude == null || !exclude.contains(e.getKey()))
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}

	/** A message text for a page: as it is, or empty for null. */
	public static String formatMessage(String s) {
		return s == null ? "" : s;
	}

	/** A setting: the system property, then the environment variable; {@code def} when neither is set. */
	public static String getSetting(String key, String def) {
		String v = System.getProperty(key);
		if (v == null)
			v = System.getenv(key);
		return v == null ? def : v;
	}

	/** A program's text output for one line of arguments (run by the shell of the system); the exit code. */
	public static int execute(String command) {
		try {
			List<String> cmd = new ArrayList<String>();
			if (File.separatorChar == '\\') {
				cmd.add("cmd");
				cmd.add("/c");
			} else {
				cmd.add("/bin/sh");
				cmd.add("-c");
			}
			cmd.add(command);
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).inheritIO().start();
			return p.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/** Parses an XML file (or an XML text when it starts with '&lt;'); null when it is no well-formed XML. */
	public static org.w3c.dom.Document parseDocument(String pathOrXml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			if (pathOrXml != null && pathOrXml.trim().startsWith("<"))
				return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(pathOrXml)));
			return f.newDocumentBuilder().parse(new File(pathOrXml));
		} catch (Exception e) {
			return null;
		}
	}

	/** The values of a collection or array, one a line. */
	public static String toText(Object values) {
		if (values == null)
			return "";
		if (values instanceof Object[])
			return StringUtils.join((Object[]) values, '\n');
		if (values instanceof Collection)
			return StringUtils.join((Collection<?>) values, '\n');
		if (values instanceof Map)
			return formatMap((Map<?, ?>) values, null);
		return String.valueOf(values);
	}

	// ---- small helpers

	private static Charset charset(String name) {
		try {
			return name == null || name.trim().length() == 0 ? UTF8 : Charset.forName(name.trim());
		} catch (RuntimeException e) {
			return UTF8;
		}
	}

	private static CodedException coded(IOException e, String what) {
		return new CodedException(what + ": " + e, e);
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
