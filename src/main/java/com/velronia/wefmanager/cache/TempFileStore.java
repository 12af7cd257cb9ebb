/*
 * A process-wide registry mapping a caller's id to one temporary file and a label. writeFile
 * creates the entry on its first call for an id and appends on every call. getFile and getLabel
 * return null and log a warning for unknown ids, and deleteFile removes both the file and the
 * entry.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.AppContext;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class TempFileStore {
	
	private static class Entry {
		File file;
		
		String label;
		
		Entry(String label) {
			// The temp file is created as soon as the entry is.
			this.file = AppContext.getInstance().createTempFile(StringDecoder.decode(""));
			this.label = label;
		}
	}
	
	private static TempFileStore instance = null;
	
	
	private Hashtable<String, Entry> entries;
	
	private TempFileStore() {
		super();
		this.entries = new Hashtable<String, Entry>();
	}
	
	
	public File writeFile(String uid, int offset, int length, byte[] bytes, String label) {
		Entry entry = entries.get(uid);
		if (entry == null) {
			// The label is fixed when the entry is created, and labels passed on later calls for
			// the same id are ignored.
			entry = new Entry(label);
			entries.put(uid, entry);
		}
		
		try {
			// The file is opened in append mode, so each call adds the whole bytes array after
			// earlier chunks.
			FileOutputStream fos = new FileOutputStream(entry.file, true);
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// An IOException is only logged, and the file is still returned, possibly incomplete.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +entry.file+ StringDecoder.decode("") +e.getMessage());
			
		}
		return entry.file;
	}
	
	
	public File getFile(String uid) {
		Entry entry = entries.get(uid);
		if (entry == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") +uid);
			return null;
		} else {
			return entry.file;
		}
	}
	
	
	public void deleteFile(String uid) {
		Entry entry = entries.get(uid);
		if (entry == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
		} else {
			entry.file.delete();
			entries.remove(uid);
		}
	}
	
	public String getLabel(String uid) {
		Entry entry = entries.get(uid);
		if (entry == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") +uid);
			return null;
		} else {
			return entry.label;
		}
	}

	public static TempFileStore getInstance() {
		if (instance == null) {
			instance = new TempFileStore();
		}
		return instance;
	}
	
	

}
