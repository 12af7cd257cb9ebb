package com.velronia.util;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.zip.PlatformUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import unnamed.StringDecoder;

/**
 * <p>
 * Description: Creates, updates, lists and extracts ZIP and other archives.
 * </p>
 */
public class ZipUtil
{

	/**
	 * The leading part cut from file paths to form entry names when relativePaths is set;
	 * setPrefix ends it with a separator.
	 */
	private String prefix;
	private boolean deleteAfterClose = false;
	private int compressionMethod;
	protected static final int BUFFER_SIZE = 2048;
	private String zipPath;
	private String tempPath;
	private static final String EMPTY = "";
	private boolean relativePaths = true;
	private ZipOutputStream zipOutput;
	/**
	 * Files that finish deletes once the archive is in place. It is filled only when
	 * deleteAfterClose is set.
	 */
	private List<File> addedFiles = new ArrayList<File>();

	/**
	 * Entries are written to tempPath, not zipPath. finish replaces zipPath with that file, so an
	 * existing archive at zipPath is kept until then.
	 */
	public ZipUtil(String zipPath, boolean compress) throws CodedException
	{
		this.zipPath = zipPath;
		this.tempPath = zipPath + StringDecoder.decode("");

		if (compress)
		{
			compressionMethod = ZipOutputStream.DEFLATED;
		}
		else
			compressionMethod = ZipOutputStream.STORED;

		try
		{
			String zip_encoding = System.getProperty(StringDecoder.decode(""));

			if (zip_encoding.equals(StringDecoder.decode("")) == false && zip_encoding.equals(StringDecoder.decode("")) == false
					&& zip_encoding.equals(StringDecoder.decode("")) == false && zip_encoding.equals(StringDecoder.decode("")) == false)
			{
				this.zipOutput = new ZipOutputStream(new FileOutputStream(this.tempPath), Charset.forName(""));
			}
			else
				this.zipOutput = new ZipOutputStream(new FileOutputStream(this.tempPath));

			// Best compression trades speed for size in DEFLATED entries.
			this.zipOutput.setLevel(Deflater.BEST_COMPRESSION);
		}
		catch (FileNotFoundException e)
		{
			// A FileNotFoundException, e.g. when the folder of the temporary path is missing, is
			// rethrown as a CodedException.
			throw new CodedException(e.getMessage(), e);
		}
	}

	/**
	 * Entries keep paths relative to path, as in compressDirectory.
	 */
	public static void zipDirectory(String path, String zipPath) throws CodedException, IOException, ServiceException
	{
		compressDirectory(path, zipPath, new FilenameFilter()
		{
			public boolean accept(File file, String name)
			{
				if (name != null)
				{
					if (name.equals(StringDecoder.decode("")) || name.equals("")) return false;
				}

				return true;
			}
		});
	}

	private static void validateEntryName(String name) throws CodedException
	{
		// extractEntries stops on a null name before calling this, so from there a null never
		// arrives.
		if (name == null) return;

		String vuln = java.lang.System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		if (vuln.equals(StringDecoder.decode("")) == true)
		{
			if (name.indexOf(StringDecoder.decode("")) >= 0 || name.indexOf(StringDecoder.decode("")) >= 0
					|| name.startsWith("") || name.startsWith(StringDecoder.decode("")))
			{
				throw new CodedException(StringDecoder.decode("") + name);
			}
		}
	}

	/**
	 * Extracts all files and folders recursively for a given zip file to an output directory. Optionally, it will
	 * extract only a specific named file.
	 *
	 * @param zipPath
	 *          Path of the zip file.
	 * @param outputDir
	 *          Output directory. It will be created if it does not already exist.
	 * @param singleEntry
	 *          It will skip extracting entries other than this entry. Pass null to extract all files and directories.
	 *          Matching will be case-insensitive.
	 * @param extractedFiles
	 *          On return the newly created, original, file paths will be populated in this list.
	 * @return the number of files extracted.
	 */
	public static int extractEntries(String zipPath, String outputDir, String singleEntry, List<String> extractedFiles) throws CodedException
	{
		// A separator is appended so that outputDir + name forms a path under the folder.
		if (outputDir != null && outputDir.length() > 0 && outputDir.endsWith("") == false
				&& outputDir.endsWith(StringDecoder.decode("")) == false)
		{
			outputDir += FileUtils2.SEPARATOR;
		}

		ZipInputStream zin = null;
		int c = 0, bytesRead;
		ZipEntry entry;

		try
		{
			zin = new ZipInputStream(new FileInputStream(zipPath));
			while ((entry = zin.getNextEntry()) != null)
			{
				String name = entry.getName();

				if (name == null)
				{
					// A null name stops extraction and returns 0, even if files were already
					// written.
					return 0;
				}

				validateEntryName(name);
				File file = new File(name);

				if (singleEntry != null)
				{
					// Only the last part of the entry name is compared, so "a/x.txt" and "b/X.TXT"
					// both match "x.txt" and both are extracted.
					if (file.getName().equalsIgnoreCase(singleEntry) == false) continue;
				}

				// Canonical paths catch entries like "../x" that would land outside outputDir.
				// Such an entry stops the whole extraction; files already written stay.
				if (isWithinDirectory(outputDir, outputDir + name) == false)
				{
					throw new CodedException("Entry is outside of the target directory: " + name);
				}

				// Make directories as necessary.
				createDirectories(name, outputDir);

				if (name.endsWith("") == false)
				{
					String outFile = outputDir + name;
					// An existing file at this path is overwritten.
					FileOutputStream fos = new FileOutputStream(outFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos, ZipUtil.BUFFER_SIZE);
					byte data[] = new byte[ZipUtil.BUFFER_SIZE];
					while ((bytesRead = zin.read(data, 0, ZipUtil.BUFFER_SIZE)) != -1)
					{
						dest.write(data, 0, bytesRead);
					}
					dest.flush();
					dest.close();

					// Paths are recorded as outputDir + entry name, not in canonical form.
					if (extractedFiles != null) extractedFiles.add(outFile);

					c++;
				}
			}
			return c;
		}
		catch (IOException e)
		{
			throw new CodedException(e.getMessage(), e);
		}
		finally
		{
			try
			{
				// Close failures are ignored so they do not hide the result or an earlier
				// exception.
				if (zin != null) zin.close();
			}
			catch (IOException e1)
			{
			}
		}
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
	 * separator keeps "/out2/x" from counting as inside "/out". An empty or null outputDir means
	 * the working folder.
	 */
	private static boolean isWithinDirectory(String outputDir, String target) throws IOException
	{
		String basePath = new File(outputDir != null && outputDir.length() > 0 ? outputDir : ".").getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		String base = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(base);
	}

	/**
	 * Checks if the given jar file contains the specified entry
	 *
	 * @param jarPath
	 * @param entryName
	 * @return <code>true</code> if the entry is found, <code>false</code> otherwise
	 */
	public static boolean containsEntry(File jarPath, String entryName) throws IOException
	{
		// Names are compared exactly and case-sensitively, so a folder must be given with its
		// trailing "/".
		JarFile jar = new JarFile(jarPath);

		Enumeration e;
		for (e = jar.entries(); e.hasMoreElements();)
		{
			JarEntry ent = (JarEntry) e.nextElement();
			String parent = ent.getName();

			if (entryName.equals(parent))
			{
				jar.close();
				return true;
			}
		}
		jar.close();
		return false;
	}

	/**
	 * Extracts the named entry, or all entries when it is null, from the ZIP file into the specified directory
	 *
	 * @param zipPath
	 *          Path of the zip file.
	 * @param outPutDir
	 *          Output directory. It will be created if it does not already exist.
	 * @param entryName
	 *          Entry in the zip file to extract.
	 */
	public static int extractEntry(String zipPath, String outPutDir, final String entryName) throws CodedException
	{
		// Matches entryName against the last part of each entry name, ignoring case.
		return ZipUtil.extractEntries(zipPath, outPutDir, entryName, null);
	}

	/**
	 * Extracts all files and folders recursively for a given zip file to an output directory
	 *
	 * @param outputDir
	 *          Output directory, it will be created if it does not exist
	 */
	public static int extractAll(String zipPath, String outputDir) throws CodedException
	{
		return ZipUtil.extractEntry(zipPath, outputDir, (String) null);
	}

	/**
	 * Copies each entry whose last name part matches singleEntry, ignoring case, into out, and
	 * returns how many were copied.
	 */
	public static int extractZipEntry(InputStream in, OutputStream out, final String singleEntry) throws CodedException
	{
		ZipInputStream zin = null;
		int c = 0;
		int bytesRead;
		ZipEntry entry;

		// Unlike extractEntries, this method requires an entry name.
		if (singleEntry == null || singleEntry.trim().length() == 0)
		{
			throw new CodedException(StringDecoder.decode(""));
		}

		try
		{
			zin = new ZipInputStream(in);
			while ((entry = zin.getNextEntry()) != null)
			{
				String name = entry.getName();

				if (name == null)
				{
					return 0;
				}

				File file = new File(name);

				if (file.getName().equalsIgnoreCase(singleEntry) == false) continue;

				if (name.endsWith("") == false)
				{
					// Closing dest also closes out.
					BufferedOutputStream dest = new BufferedOutputStream(out, ZipUtil.BUFFER_SIZE);
					byte data[] = new byte[ZipUtil.BUFFER_SIZE];
					while ((bytesRead = zin.read(data, 0, ZipUtil.BUFFER_SIZE)) != -1)
					{
						dest.write(data, 0, bytesRead);
					}
					c++;
					dest.flush();
					dest.close();
				}
			}
			// Closing zin also closes in.
			zin.close();
			return c;
		}
		catch (IOException e1)
		{
			throw new CodedException(e1.getMessage(), e1);
		}
	}

	public static int extractArchiveEntry(InputStream in, OutputStream out, final String singleEntry) throws CodedException
	{
		ZipArchiveInputStream zin = new ZipArchiveInputStream(in);
		ZipArchiveEntry entry;
		int bytesRead;

		try
		{
			while ((entry = zin.getNextZipEntry()) != null)
			{
				String name;

				if ((name = entry.getName()) == null) return 0;

				// Compares the full entry name case-sensitively, unlike the other extract methods.
				if (name.equals(singleEntry))
				{
					// getSize is -1 when the size is unknown, e.g. when it follows the data; the
					// data is then copied in chunks.
					int size = (int) entry.getSize();
					if (size >= 0)
					{
						byte[] compressed = new byte[size];
						DataInputStream dis = new DataInputStream(zin);
						dis.readFully(compressed, 0, size);
						dis.close();
						out.write(compressed);
					}
					else
					{
						byte buff[] = new byte[ZipUtil.BUFFER_SIZE];

						while ((bytesRead = zin.read(buff, 0, ZipUtil.BUFFER_SIZE)) != -1)
						{
							out.write(buff, 0, bytesRead);
						}
					}
					// Returns after the first match; later entries with the same name are ignored.
					return 1;
				}
			}
		}
		catch (ZipException e1)
		{
			throw new CodedException(StringDecoder.decode("") + e1.getMessage(), e1);
		}
		catch (IOException e2)
		{
			throw new CodedException(e2.getMessage(), e2);
		}
		catch (Throwable e)
		{
			// Any other error, including a RuntimeException, becomes a CodedException with the
			// number 200 and without the cause.
			throw new CodedException(StringDecoder.decode("") + e.getMessage(), 200);
		}
		finally
		{
			try
			{
				// The streams are closed in every case, so the caller cannot write to out
				// afterwards.
				zin.close();
				out.flush();
				out.close();
			}
			catch (IOException e1)
			{
			}
		}

		// Reached when no entry matched; out is closed here too.
		return 0;
	}

	/**
	 * Zips all files found under the source path. The files will retain the relative paths from the folder.
	 * <p>
	 * Example: Input: 1. If source path is 'c:\temp' and its contents are a.txt b.xml c.jsp d\aaa.html d\bbb.txt. 2. If
	 * source path is 'd:\abc' and its contents are Answer.txt Data1.xml Data2.xml
	 * <p>
	 * Output 1. a.txt b.xml c.jsp d/aaa.html d/bbb.txt 2. Answer.txt Data1.xml Data2.xml Notice that when the parent is
	 * deleted, the folder name is not included making it easy to unzip into multiple places without too many folders
	 * getting in the way.
	 *
	 * @param zipPath
	 */
	public static int compressDirectory(String sourcePath, String zipPath, FilenameFilter filter) throws CodedException,
			IOException, ServiceException
	{
		return compressDirectory(sourcePath, zipPath, filter, null);
	}

	/**
	 * Zips all files found under the source path. The files will retain the relative paths from the folder.
	 * <p>
	 * Example: <code>
	 * 1. Input: If source path is 'c:\temp' and its contents are
	 *   a.txt
	 *   b.xml
	 *   c.jsp
	 *   d\aaa.html
	 *   d\bbb.txt
	 *
	 * Output:
	 *   a.txt
	 *   b.xml
	 *   c.jsp
	 *   d/aaa.html
	 *   d/bbb.txt
	 * </code>
	 *
	 * @param zipPath
	 * @param addedFiles
	 *          on return holds a list of files that were added to the archive.
	 */
	public static int compressDirectory(String sourcePath, String zipPath, FilenameFilter filter, List<File> addedFiles)
			throws CodedException, IOException, ServiceException
	{
		ZipUtil zipper = new ZipUtil(zipPath, true);
		zipper.setDeleteAfterClose(false);
		zipper.setRelativePaths(true);
		zipper.setPrefix(sourcePath);
		// Each file path loses the sourcePath prefix, so entries are relative to it, as in the
		// example above. The count covers subfolders.
		int c = zipper.addDirectory(sourcePath, filter, addedFiles);
		zipper.finish();
		return c;
	}

	public void setPrefix(String prefix)
	{
		// A null prefix throws a NullPointerException here. The appended separator makes the
		// substring in addFile drop it as well.
		if (prefix.length() > 0 && prefix.endsWith("") == false && prefix.endsWith(StringDecoder.decode("")) == false)
		{
			prefix += FileUtils2.SEPARATOR;
		}

		this.prefix = prefix;
	}

	/**
	 * Zips a single file
	 *
	 * @param inputFile
	 * @param zipFile
	 */
	public static void zipFile(File inputFile, File zipFile) throws CodedException, IOException
	{
		ZipUtil zipper = new ZipUtil(zipFile.getAbsolutePath(), true);
		// The entry is stored under the bare file name, without folders.
		zipper.relativePaths = false;
		zipper.addFile(inputFile.getAbsolutePath());
		zipper.finish();
	}

	/**
	 * Specify whether the paths to the files should be relative or exact
	 *
	 * @param treatAsRelativePaths
	 */
	public void setRelativePaths(boolean treatAsRelativePaths)
	{
		this.relativePaths = treatAsRelativePaths;
	}

	/**
	 * Adds the files specified in the <code>newFiles</code> parameter to a previously created ZIP archive, replacing
	 * entries with the same names.
	 *
	 * @param zipFile
	 * @param newFiles
	 * @param namesInZip
	 *          Optional names of the new entries; must have the same length as <code>newFiles</code>.
	 */
	public static void updateZip(File zipFile, File[] newFiles, String[] namesInZip) throws IOException, CodedException
	{
		// Names pair with newFiles by index.
		if (namesInZip != null)
		{
			if (namesInZip.length != newFiles.length)
			{
				throw new CodedException(StringDecoder.decode(""));
			}
		}

		File tempFile;
		// Only a unique name is needed here; the empty file is removed before the copy is written
		// to that path.
		tempFile = File.createTempFile(zipFile.getName(), null);
		tempFile.delete();

		// The old archive is read from this copy while zipFile itself is rewritten.
		if (FileOpsTool.createFileOps().copyFile(zipFile, tempFile) == false)
		{
			throw new CodedException(StringDecoder.decode("") + zipFile.getAbsolutePath() + StringDecoder.decode("") + tempFile.getAbsolutePath());
		}

		boolean notInFiles;
		byte[] buf = new byte[2048];

		ZipInputStream zin = null;
		ZipOutputStream out = null;
		String zipEncoding = System.getProperty(StringDecoder.decode(""));
		if (zipEncoding.equals(StringDecoder.decode("")) == false && zipEncoding.equals(StringDecoder.decode("")) == false
				&& zipEncoding.equals(StringDecoder.decode("")) == false && zipEncoding.equals(StringDecoder.decode("")) == false)
		{
			zin = new ZipInputStream(new FileInputStream(tempFile), Charset.forName(""));
			out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(""));
		}
		else
		{
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		}

		ZipEntry entry = zin.getNextEntry();

		while (entry != null)
		{
			String name = entry.getName();

			// See if the files in the zip matches files in the array.
			notInFiles = true;
			// An old entry whose name equals a new name is dropped, so the new file replaces it.
			// ZipOutputStream rejects duplicate entry names.
			for (int i = 0; i < newFiles.length; i++)
			{
				String newName = namesInZip != null ? namesInZip[i] : newFiles[i].getName();
				if (newName.equals(name))
				{
					notInFiles = false;
					break;
				}
			}

			// Copy the existing entry to the output stream, if it is not being replaced.
			if (notInFiles)
			{
				// Only the name is copied; the old modification time is replaced with the current
				// one.
				out.putNextEntry(new ZipEntry(name));
				// Transfer from in to out
				int len;
				// zin.read returns -1 at the end of the current entry.
				while ((len = zin.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}

			entry = zin.getNextEntry();
		}
		// Close the streams
		zin.close();

		// Compress the files
		for (int i = 0; i < newFiles.length; i++)
		{
			InputStream in = new FileInputStream(newFiles[i]);
			// Add ZIP entry to output stream. Save the name of the new file
			if (namesInZip != null)
			{
				out.putNextEntry(new ZipEntry(namesInZip[i]));
			}
			else
			{
				out.putNextEntry(new ZipEntry(newFiles[i].getName()));
			}
			// Transfer bytes
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			// Complete the entry
			out.closeEntry();
			in.close();
		}

		// Complete the ZIP file
		out.close();
		// Reached only when every step succeeded; after an exception the copy stays in the
		// temporary folder.
		tempFile.delete();
	}

	/**
	 * Adds matching files to the ZIP file:
	 * <p>
	 *
	 * @param path
	 *          Directory
	 * @param wildCard
	 *          Wild card expression that the file names must match
	 * @return the number of files added successfully.
	 * @throws IOException
	 * @throws ServiceException
	 */
	public int addMatching(String path, String wildCard) throws ServiceException, IOException
	{
		// Turn the wild card into a regular expression
		wildCard = FileUtils2.replaceAll(wildCard, StringDecoder.decode(""), StringDecoder.decode(""));
		wildCard = FileUtils2.replaceAll(wildCard, StringDecoder.decode(""), StringDecoder.decode(""));
		wildCard = FileUtils2.replaceAll(wildCard, StringDecoder.decode(""), StringDecoder.decode(""));
		final String finalMatchExp = wildCard;

		// The whole file name must match the expression, as String.matches requires. The filter
		// also applies to folder names, so a folder that does not match is not entered.
		return addDirectory(path, new FilenameFilter()
		{
			public boolean accept(File parent, String filename)
			{
				if (filename.matches(finalMatchExp) == true)
				{
					return true;
				}
				return false;
			}
		});
	}

	public int addDirectory(String directory, FilenameFilter filter) throws ServiceException, IOException
	{
		return addDirectory(directory, filter, null);
	}

	/**
	 * Add all files in the directory to the ZIP file.
	 *
	 * @param directory
	 *          The full qualified path of the directory.
	 * @param filter
	 *          Optional filter
	 * @throws ServiceException
	 *           if the directory does not exist or is not a directory.
	 */
	public int addDirectory(String directory, FilenameFilter filter, List<File> addedFiles) throws ServiceException, IOException
	{
		// With no filter, every file and folder is taken.
		if (filter == null)
		{
			filter = new FilenameFilter()
			{
				public boolean accept(File file, String name)
				{
					return true;
				}
			};
		}

		File dir = new File(directory);

		if (dir.exists() == false)
		{
			throw new ServiceException(StringDecoder.decode("") + directory + StringDecoder.decode(""));
		}

		if (dir.isDirectory() == false)
		{
			throw new ServiceException(directory + StringDecoder.decode(""));
		}

		// The filter applies to folders as well; a rejected folder is not entered.
		File[] listing = dir.listFiles(filter);
		int c = 0;
		for (int i = 0; i < listing.length; i++)
		{
			try
			{
				if (listing[i].isDirectory())
				{
					// Recursion passes the same filter and list, so the count and addedFiles
					// include subfolders.
					c += addDirectory(listing[i].getPath(), filter, addedFiles);
				}
				else
				{
					if (addFile(dir.getPath() + FileUtils2.SEPARATOR + listing[i].getName()))
					{
						c++; // Files added properly
						if (addedFiles != null)
						{
							addedFiles.add(listing[i]);
						}
					}
				}
			}
			catch (IOException e)
			{
				// A file that fails is logged and skipped; the remaining files are still added.
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + listing[i]
						+ StringDecoder.decode("") + e.getMessage());
			}
		}
		return c;
	}

	/**
	 * Add a single file to the ZIP file. Relative paths are stored in the zip if the relativePaths flag is set to true.
	 * If the input file does not exist, it returns false.
	 *
	 * @param inputFile
	 *          The path of the file which will be added to the ZIP file.
	 * @return true if the file was added, false if it was skipped (probably because it did not exist)
	 * @throws IOException
	 */
	public boolean addFile(String inputFile) throws IOException
	{
		File file = new File(inputFile);

		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + file.getPath());

		ZipEntry zipEntry;

		if (relativePaths)
		{
			String fn = file.getPath();
			if (prefix != null && prefix.length() > 0)
			{
				// Cuts prefix.length() characters without checking that the path starts with the
				// prefix: with prefix "/data/", the path "/data/a/b.txt" gives "a/b.txt".
				fn = fn.substring(prefix.length());
			}
			// ZIP entry names use '/', so "d\aaa.html" becomes "d/aaa.html".
			String fn2 = fn.replace('\\', '/');
			zipEntry = new ZipEntry(fn2);
		}
		else
		{
			zipEntry = new ZipEntry(file.getName());
		}

		// Checked before anything is written, so a missing file adds no entry.
		if (file.exists() == false)
		{
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + inputFile + StringDecoder.decode(""));
			return false;
		}
		else
		{
			zipEntry.setMethod(this.compressionMethod);
			this.zipOutput.putNextEntry(zipEntry);
		}

		writeFileTo(file, this.zipOutput);

		this.zipOutput.flush();
		this.zipOutput.closeEntry();

		if (deleteAfterClose)
		{
			// Remembered for finish, which deletes it once the archive is in place.
			addedFiles.add(file);
		}

		return true;
	}

	/**
	 * Creates all the necessary directories mentioned in the zip file name. It assumes that a trailing file separator
	 * indicates a directory. The root period passed is added at the beginning of the path.
	 *
	 * @param fileName
	 * @param rootPeriod
	 * @throws IOException
	 */
	protected static void createDirectories(String fileName, String rootPeriod) throws IOException
	{
		if (fileName == null)
		{
			return; // Nothing to do
		}

		fileName = FileUtils2.replace(fileName, StringDecoder.decode(""), "", true);

		// If the fileName is just directories with no file name, the trailing directory separator
		// is needed for the tokenizer. Otherwise, it is wasted.
		StringTokenizer st = new StringTokenizer(fileName, "");
		int len = st.countTokens();

		if (fileName.endsWith("") == false)
		{
			len--; // ignore the last (last will be the file name)
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			sb.append(st.nextToken() + "");
		}

		// mkdirs creates every missing parent and leaves existing folders as they are.
		File f = new File(rootPeriod + sb.toString());
		f.mkdirs();
	}

	/**
	 *
	 * @param input
	 *          Input file from which data will be copied.
	 * @param output
	 *          Output stream into which data will be written.
	 * @throws IOException
	 *           Thrown for all errors.
	 */
	private void writeFileTo(File input, OutputStream output) throws IOException
	{
		int bytesRead;
		InputStream is = new BufferedInputStream(new FileInputStream(input));

		try
		{
			byte[] data = new byte[1024];

			// A read of 0 ends the copy, as -1 does.
			while ((bytesRead = is.read(data, 0, data.length)) > 0)
			{
				output.write(data, 0, bytesRead);
			}
		}
		finally
		{
			// The input is closed even when a write fails. The output stays open for the next
			// entry.
			is.close();
			input = null;
		}
	}

	/**
	 * Call this method to complete the archive. Make no more calls to add methods after this.
	 */
	public void finish() throws CodedException
	{
		try
		{
			// Writes the central directory; without it the archive cannot be read.
			this.zipOutput.finish();
			this.zipOutput.close();

			// Replace the original with the temp zip file
			File out = new File(zipPath);
			if (out.exists())
			{
				// The old file is removed first because renameTo may fail on some systems when the
				// target exists.
				if (out.delete() == false)
				{
					throw new CodedException(StringDecoder.decode("") + zipPath);
				}
			}
			File temp = new File(tempPath);
			if (temp.renameTo(out) == false)
			{
				throw new CodedException(StringDecoder.decode("") + zipPath + StringDecoder.decode(""));
			}

			// Sources are deleted only after the new archive is in place, so a failed rename keeps
			// them.
			for (int i = 0; i < addedFiles.size(); i++)
			{
				File del = addedFiles.get(i);
				// A file that cannot be deleted is only logged.
				if (del.delete() == false)
				{
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + del.getAbsolutePath() + StringDecoder.decode(""));
				}
			}
		}
		catch (IOException e1)
		{
			throw new CodedException(e1.getMessage(), e1);
		}
	}

	/**
	 * Setting this flag to true will cause the files added to this archive to be deleted when the archive is finished.
	 *
	 * @param deleteAfterClose
	 */
	public void setDeleteAfterClose(boolean deleteAfterClose)
	{
		this.deleteAfterClose = deleteAfterClose;
	}

	/**
	 * Compresses the file with GZIP
	 */
	public static void gzipFile(File input, File destination) throws IOException
	{
		byte[] buffer = new byte[1024];

		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(destination));
		FileInputStream in = new FileInputStream(input);

		int len;
		while ((len = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, len);
		}

		in.close();
		out.finish();
		out.close();
	}

	/**
	 * Uncompresses the GZipped file.
	 *
	 * @param input
	 *          path for input file.
	 * @param destination
	 *          path for the destination file.
	 * @throws IOException
	 */
	public static void gunzipFile(File input, File destination) throws IOException
	{
		gunzipStream(new FileInputStream(input), new FileOutputStream(destination));
	}

	/**
	 * Both streams are closed when the copy ends, including the caller's out.
	 */
	public static void gunzipStream(InputStream input, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		GZIPInputStream gzipInputStream = new GZIPInputStream(input);

		int len;
		while ((len = gzipInputStream.read(buffer)) > 0)
		{
			out.write(buffer, 0, len);
		}

		gzipInputStream.close();
		out.close();
	}

	/**
	 * Lists the contents of a compressed stream
	 *
	 * @param in
	 * @throws CodedException
	 */
	public static List<FileEntry> listCompressedEntries(InputStream in) throws CodedException
	{
		try
		{
			CompressorInputStream compressedIn;
			// The compression format is detected from the first bytes, so in must support mark and
			// reset.
			compressedIn = new CompressorStreamFactory().createCompressorInputStream(in);
			// ArchiveStreamFactory also detects the format with mark and reset, so a stream
			// without them is buffered.
			if (compressedIn.markSupported())
			{
				return listArchiveEntries(compressedIn);
			}
			return listArchiveEntries(new BufferedInputStream(compressedIn));
		}
		catch (Throwable t)
		{
			throw new CodedException(t.getClass().getName() + StringDecoder.decode("") + t.getMessage(), t);
		}
	}

	/**
	 * List the contents of an archive
	 *
	 * @param in
	 * @throws CodedException
	 */
	public static List<FileEntry> listArchiveEntries(InputStream in) throws CodedException
	{
		List<FileEntry> ze = new ArrayList<FileEntry>();
		try
		{
			// The archive format is detected from the first bytes, so in must support mark and
			// reset.
			ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(in);
			ArchiveEntry entry;

			while ((entry = ais.getNextEntry()) != null)
			{
				// Entries whose data this reader cannot read, e.g. encrypted ones, are left out of
				// the list.
				if (ais.canReadEntryData(entry))
				{
					ze.add(new FileEntry(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
				}
			}
			return ze;
		}
		catch (Throwable e1)
		{
			throw new CodedException(e1.getClass().getName() + StringDecoder.decode("") + e1.getMessage(), e1);
		}
	}

	/**
	 * Lists the contents of a 7z archive
	 *
	 * @param archive
	 * @throws CodedException
	 */
	public static List<FileEntry> listSevenZEntries(File archive) throws CodedException
	{
		try
		{
			List<FileEntry> ze = new ArrayList<FileEntry>();
			// A 7z archive is read from the file itself, not from a stream.
			SevenZFile sevenZFile = new SevenZFile(archive);

			for (SevenZArchiveEntry entry : sevenZFile.getEntries())
			{
				ze.add(new FileEntry(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
			}
			sevenZFile.close();
			return ze;
		}
		catch (Throwable e1)
		{
			throw new CodedException(e1.getClass().getName() + StringDecoder.decode("") + e1.getMessage(), e1);
		}
	}

	/**
	 * Lists entries of an Archive.
	 *
	 * @param b
	 *          The complete archive that will be analyzed.
	 * @return
	 */
	public static List<String> listZipArchiveEntries(byte b[]) throws CodedException
	{
		List<String> ze = new ArrayList<String>();

		ZipArchiveInputStream zin = new ZipArchiveInputStream(new ByteArrayInputStream(b));

		ZipArchiveEntry entry;
		try
		{
			// Errors end the listing without an exception; the names read so far are returned.
			while ((entry = zin.getNextZipEntry()) != null)
			{
				ze.add(entry.getName());
			}
		}
		catch (IOException e1)
		{
			PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode("") + e1.getMessage());
		}
		catch (Throwable t)
		{
			PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
		finally
		{
			try
			{
				zin.close();
			}
			catch (IOException e)
			{
				PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode("") + e.getMessage());
			}
		}

		return ze;
	}

	/**
	 * Returns the names of the entries in a ZIP archive
	 *
	 * @param zipData
	 *          The complete archive that will be analyzed.
	 * @return
	 */
	public static List<String> listEntries(byte zipData[]) throws CodedException
	{
		ZipInputStream input = PlatformUtils.createFactory().create(zipData);

		List<String> ze = new ArrayList<String>(10);
		ZipEntry entry;
		String name;

		try
		{
			while ((entry = input.getNextEntry()) != null)
			{
				name = entry.getName();
				// A null name ends the list early with the names found so far.
				if (name == null) return ze;

				ze.add(name);
			}
		}
		catch (ZipException e1)
		{
			throw new CodedException(StringDecoder.decode("") + e1.getMessage(), e1);
		}
		catch (IOException e)
		{
			throw new CodedException(e.getMessage(), e);
		}
		catch (Throwable e)
		{
			// Errors other than I/O get the number 200 and lose their cause.
			throw new CodedException(StringDecoder.decode("") + e.getMessage(), 200);
		}

		return ze;
	}

	/**
	 * Returns the entries of the archive file, whatever archive format it has.
	 */
	public static List<FileEntry> listEntries(File archive) throws CodedException, IOException
	{
		// Buffered so the format detection can mark and reset.
		try (InputStream in = new BufferedInputStream(new FileInputStream(archive)))
		{
			return listArchiveEntries(in);
		}
	}

	public static List<String> listZipEntries(String zipFile) throws CodedException
	{
		try
		{
			return ZipUtil.listZipArchiveEntries(FileUtils2.readAllBytes(zipFile));
		}
		catch (IOException e)
		{
			throw new CodedException(e.getMessage(), e);
		}
	}

	/**
	 * Deflates data.
	 *
	 * @throws IOException
	 */
	public static byte[] deflate(byte input[]) throws IOException
	{
		java.util.zip.Deflater compressor = new java.util.zip.Deflater();

		compressor.setInput(input);
		// The buffer starts at input.length bytes and grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		// finish marks the input as complete, so deflate keeps producing output until finished()
		// is true.
		compressor.finish();
		byte[] buf = new byte[1024];
		while (!compressor.finished())
		{
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		bos.close();

		// Get the compressed data
		byte[] compressedData = bos.toByteArray();
		// end frees the native memory the Deflater holds.
		compressor.end();

		// Sizes are logged in whole KB: 1500 bytes logs as 1.
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + (input.length / 1024) + StringDecoder.decode(""));
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + (compressedData.length / 1024) + StringDecoder.decode(""));
		return compressedData;
	}

	/**
	 * Inflates data.
	 *
	 * @throws IOException
	 */
	public static byte[] inflate(byte input[]) throws IOException, DataFormatException
	{
		Inflater decompressor = new Inflater();
		decompressor.setInput(input);

		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		byte[] buf = new byte[1024];

		while (!decompressor.finished())
		{
			int count = decompressor.inflate(buf);
			// No output while more input or a dictionary is needed means the data is cut short or
			// needs a preset dictionary. It is rejected here rather than looping forever.
			if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
			{
				decompressor.end();
				throw new DataFormatException();
			}
			bos.write(buf, 0, count);
		}
		bos.close();

		// Get the decompressed data
		byte[] decompressedData = bos.toByteArray();
		decompressor.end();

		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + input.length);
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + decompressedData.length);

		return decompressedData;
	}

	public static void main(String[] args)
	{
		try
		{
			String path = null;
			String destination = null;

			int i = 0;
			while (i < args.length)
			{
				if (args[i].equals(StringDecoder.decode("")))
				{
					// A flag with no value after it throws ArrayIndexOutOfBoundsException, which
					// the catch below prints.
					path = args[++i];
				}
				else if (args[i].equals(StringDecoder.decode("")))
				{
					destination = args[++i];
				}
				i++;
			}

			if (path == null || destination == null)
			{
				System.out.println(StringDecoder.decode(""));
				return;
			}

			// Entries are relative to path; see compressDirectory.
			ZipUtil.zipDirectory(path, destination);

			if ((new File(destination)).exists())
			{
				System.out.println(destination + StringDecoder.decode(""));
			}
			else
				System.out.println(StringDecoder.decode(""));

		}
		catch (Exception e)
		{
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}
}
