/*
 * Keeps the license entries from one file in memory through a lazily created singleton whose
 * constructor loads the file. load refills the list from the file, add inserts or replaces an
 * entry by key, and save rewrites the whole file from the list. setFile only changes the path used
 * by later load and save calls, so it has to run before the first getInstance for that first load
 * to read it.
 */
package com.velronia.license.core;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class LicenseStore {
	private static File file = new File(unnamed.A.F(""));
	private List<LicenseEntry> entries = new ArrayList<LicenseEntry>();
	private static LicenseStore instance = null;

	public LicenseEntry first() { return entries.size() > 0 ? entries.get(0) : null; }
	
	public LicenseEntry findByKey(String productCode) {
		for (int i = 0; i<entries.size(); i++) {
			// Keys match case-insensitively here, unlike LicenseEntry.equals.
			if (entries.get(i).getKey().equalsIgnoreCase(productCode)) {
				return entries.get(i);
			}
		}
		
		return null;
	}

	public static File getFile() { return file; }
	
	public static void setFile(File file) { LicenseStore.file = file; }
	
	/**
	 * Loads the file 
	 */
	private LicenseStore() {
		load();
	}

	public void load() {
		File file = getFile();
		
		// A missing file leaves the current entries as they are.
		if (file.exists() == false) {
			return;
		}

		String data;

		try {
			FileReader reader = new FileReader(file);
			LineNumberReader lines = new LineNumberReader(reader);

			// The list is cleared only after the file has opened.
			entries.clear();
			while ((data = lines.readLine()) != null) {
				// Lines starting with this prefix after trimming are skipped; lines that fail to
				// parse are dropped without logging.
				if (data.trim().startsWith(unnamed.A.F(""))) { continue; }
				
				LicenseEntry licenseEntry = new LicenseEntry(data);
				if (licenseEntry.isValid()) {
					PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + licenseEntry.toString());
					entries.add(licenseEntry);
				}
			}

			lines.close();
			reader.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		}
	}

	public void add(LicenseEntry entry, boolean clearFirst) {
		if (clearFirst) {
			entries.clear();
		} else {
			// An entry with the same key is removed first, so the new one ends up last.
			LicenseEntry existing = findByKey(entry.getKey());
			if (existing != null) {
				entries.remove(existing);
			}
		}
		
		entries.add(entry);
	}

	public void save() {
		StringBuffer buff = new StringBuffer();

		buff.append(unnamed.A.F("")).append("\r\n");
		
		for (int i = 0; i<entries.size(); i++) {
			buff.append(entries.get(i).toString()).append("\r\n");
		}
		
		FileUtils2.writeFile(getFile(), buff.toString());
	}

	public static LicenseStore getInstance() {
		if (instance == null) {
			instance = new LicenseStore();
		}
		
		return instance;
	}
	
	/** Clears all entries in this collection */
	public void clear() {
		entries.clear();
	}
}
