package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

/**
 * Loads all entries of a zip archive into memory. The contents of the <code>.zip</code> file is read twice.
 * The first time the ZipFile class is used to get the names of the zip entries and their uncompressed sizes.
 * The second time it is read as a stream and the entries are decompressed and then inserted into a Hashtable.
 */
public final class ZipArchiveLoader {
	// Name of the Zip file
	private String zipPath;
	// Will hold the entries of the Zip file 
	private Hashtable<String, byte[]> entries;
	// Will hold a list of Zip Entry, it's paired with the Uncompressed size
	private Hashtable<String, Integer> entrySizes = new Hashtable<String, Integer>();
	
	private void loadEntries() {
		try {
			// Use ZipFile to fetch the Zip file's entries and their uncompressed sizes
			java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipPath);
			Enumeration en = zipFile.entries();
			while (en.hasMoreElements()) {
				java.util.zip.ZipEntry zipEnt = (java.util.zip.ZipEntry) en.nextElement();
				PerfLog.log(PerfLog.DEBUG, this, describeEntry(zipEnt));
				entrySizes.put(zipEnt.getName(), new Integer((int) zipEnt.getSize()));
			}
			zipFile.close();

			FileInputStream fis = new FileInputStream(zipPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ZipInputStream zis = new ZipInputStream(bis);
			java.util.zip.ZipEntry ent = null;

			// For each file entry, read its data using the ZipInputStream and store it in the 'entries' Hashtable.
			while ((ent = zis.getNextEntry()) != null) {
				if (ent.isDirectory()) {
					continue;
				}
				PerfLog.log(PerfLog.DEBUG, this, unnamed.A.F("")
						+ ent.getName()
						+ unnamed.A.F("")
						+ unnamed.A.F("")
						+ ent.getSize());

				// Fall back to the entry size from the first pass when the stream does not know it.
				int size = (int) ent.getSize();
				if (size == -1) {
					size = entrySizes.get(ent.getName());
				}
				byte[] data = new byte[size];
				int total = 0;
				for (int read = 0; (size - total) > 0; total += read) {
					read = zis.read(data, total, size - total);
					if (read == -1) {
						break;
					}
				}
				entries.put(ent.getName(), data);
				PerfLog.log(PerfLog.DEBUG, this, ent.getName() + unnamed.A.F("") + total + unnamed.A.F("") + size
						+ unnamed.A.F("") + ent.getCompressedSize());
			}
			zis.close();
		}
		catch (NullPointerException e) {
			System.out.println(unnamed.A.F(""));
		}
		catch (FileNotFoundException eR) {
			eR.printStackTrace();
		}
		catch (IOException eR) {
			eR.printStackTrace();
		}
	}

	/**
	 * Creates the loader and reads all entries of the archive.
	 * @param zipPath Path of the zip file
	 */
	public ZipArchiveLoader(String zipPath) {
		this.entries = new Hashtable<String, byte[]>();
		this.zipPath = zipPath;
		loadEntries();
	}

	/**
	 * Returns the byte array for a particular entry.
	 * @param name The name of the entry (assumed to be relative to the zip file).
	 * @return The bytes as an array, or null if the entry doesn't exist.
	 */
	public byte[] getEntry(String name) {
		return entries.get(name);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println(unnamed.A.F(""));
			System.exit(1);
		}

		// Instantiate a ZipArchiveLoader using the given archive.
		ZipArchiveLoader zacl = new ZipArchiveLoader(args[0]);
		byte[] data = zacl.getEntry(args[1]);
		if (data == null) {
			System.out.println(unnamed.A.F("") + args[1] + unnamed.A.F(""));
		}
		else {
			System.out.println(unnamed.A.F("") + args[1] + unnamed.A.F("") + data.length
					+ unnamed.A.F(""));
		}
	}
	
	/**
	 * Get a text description of the data in the Entry.
	 */
	private String describeEntry(java.util.zip.ZipEntry entry) {
		StringBuffer buff = new StringBuffer();
		
		if (entry.isDirectory()) {
			buff.append(unnamed.A.F(""));
		}
		else {
			buff.append(unnamed.A.F(""));
		}
		
		if (entry.getMethod() == java.util.zip.ZipEntry.STORED) {
			buff.append(unnamed.A.F(""));
		}
		else {
			buff.append(unnamed.A.F(""));
		}
		buff.append(entry.getName());
		buff.append(unnamed.A.F(""));
		buff.append(entry.getSize() + "");
		if (entry.getMethod() == java.util.zip.ZipEntry.DEFLATED) {
			buff.append("" + entry.getCompressedSize());
		}
		return buff.toString();
	}
}
