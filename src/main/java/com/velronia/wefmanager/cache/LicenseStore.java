/*
 * Keeps one process-wide record of an encryption key, creation time and host name, held in an
 * encrypted XML properties file under the application root. getInstance creates the instance on
 * first use, and its constructor calls load, which reads the file through loadStoredData. If the
 * file is missing, writeStore first creates it with a fresh random key, the current time and the
 * local host name. loaded becomes true only when all three values were read and the creation date
 * parsed, and the setters change only the values held in memory.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

public class LicenseStore {

	private String key;
	private long creationDate;
	private boolean loaded; // true if the file was read successfully	
	private String hostName;
	private static LicenseStore instance = null;
	
	private static final String HOST_NAME_PROPERTY = "hostName"; //$NON-NLS-1$
	private static final String CREATION_DATE_PROPERTY = "creationDate"; //$NON-NLS-1$
	private static final String ENCRYPTION_KEY_PROPERTY = "encryptionKey"; //$NON-NLS-1$
	
	/**
	 * writeStore encrypts and loadStoredData decrypts with this same key.
	 */
	private static final String CIPHER_KEY = FileUtils2.keyOf(StringDecoder.decode(""));
	
	public long getCreationDate() {
		return creationDate;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Produces 16 random characters with every '1' replaced by '2', so the key contains no '1'.
	 */
	private String generateKey() {
		String key = FileUtils2.randomString(16);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < key.length(); i++) {
			if (key.charAt(i) == '1') {
				sb.append('2');					
			} else {
				sb.append(key.charAt(i));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Falls back to a decoded default when the host name is null or empty.
	 */
	private String getLocalHost()  {
		String host = NetworkUtils.getHostName2();
		if (host != null && !host.isEmpty()) {
			return host;
		}
		return StringDecoder.decode(""); //$NON-NLS-1$
	}
	
	
	private LicenseStore() {
		load();		
	}
	
	public String getKey() {
		// An empty or missing key is only logged; the value is still returned, possibly null.
		if (key == null || key.isEmpty()) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")); //$NON-NLS-1$
		}
		return key;
	}
	
	public String loadStoredData(){
		
		File storeFile = getStoreFile();		
		// A missing store file is created first; the second existence check catches a failed write
		// and gives an empty result.
		if (!storeFile.exists()) {
			writeStore(storeFile);
		}
		
		if (!storeFile.exists()) {
			PerfLog.log3(PerfLog.FATAL, this, StringDecoder.decode("")); //$NON-NLS-1$
			return "";
		}
		
		try {
			String data = FileUtils2.readFile(storeFile, "UTF-8"); //$NON-NLS-1$
			
			// Read and decryption failures are logged and give an empty string.
			return FileCipher.decryptString(data, CIPHER_KEY);
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
		
		return "";
	}
	
	private void writeStore(File f) {		
		Properties ps = new Properties();
		ps.put(ENCRYPTION_KEY_PROPERTY, generateKey());
		ps.put(CREATION_DATE_PROPERTY, "" + System.currentTimeMillis());
		ps.put(HOST_NAME_PROPERTY, getLocalHost() + "");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ps.storeToXML(baos, StringDecoder.decode(""), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			String text = baos.toString("UTF-8"); //$NON-NLS-1$

			FileUtils2.writeFile(f, FileCipher.encryptText(text, CIPHER_KEY));
			
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + f); //$NON-NLS-1$
			
			// Reached only after the file was written without an exception.
			ReportMailer.getInstance().sendProductInfo();
			
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
	}

	public static LicenseStore getInstance() {
		if (instance == null) {
			instance = new LicenseStore();		
		}
		return instance;
	}
	
	public void setKey(String key) {
		this.key = key;
	
	}
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	private void load() {
		
		try {
			
			String xml = loadStoredData(); 
			// An empty read triggers a status report and leaves loaded false and the fields at
			// their defaults.
			if (xml == null || xml.isEmpty()) {
				// nothing could be read from the store file
				ReportMailer.getInstance().sendStatusReport();
				return;
			}
			
			Properties ps = new Properties();
			ps.loadFromXML(FileUtils2.toStream(xml));
			
			key = ps.getProperty(ENCRYPTION_KEY_PROPERTY);
			// A missing or non-numeric creation date throws, is logged, and leaves loaded false
			// even though key is already set.
			creationDate = Long.parseLong(ps.getProperty(CREATION_DATE_PROPERTY));
			hostName = ps.getProperty(HOST_NAME_PROPERTY);
			this.loaded = true;
		} catch (Exception e) {
			PerfLog.log3(PerfLog.FATAL, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}		
	}
	
	public File getStoreFile() {
		return new File(AppConfig.getPaths().getRootDirectory(), StringDecoder.decode("")); //$NON-NLS-1$
	}

}
