package com.velronia.diskcache;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class loads and saves a hashtable to a file.
 * It does this by handling the saving process in the following format.
 * 
 * <len of key><key><value>
 * 
 * where len is zero padded to 3 chars and can handle keys upto 999 chars.
 * <key> is used to compute len. <value> is used to populate the hashtable
 *  
 * Limitations:
 * * Values are written as strings and read back as String, Integer or Long,
 * depending on the value type.
 * * When writing the file, the key is not encoded, so don't put any
 * funny characters in it. Also, try not to insert a CRLF char...
 *
 */
public class PersistentHashtable<K,V> extends Hashtable<K, V>
{
	public static final byte TYPE_STRING = 0;
	public static final byte TYPE_INT = 1;
	public static final byte TYPE_LONG = 2;
	
	protected File file;
	protected int valueType;

	public PersistentHashtable(File file, int valueType) throws ServiceException
	{
		super();
		if (file == null) return;
		
		this.file = file;
		this.valueType = valueType;
		
		ensureParentDir();
		
		if (!file.exists()) return;
		try
		{
			load();
		}
		catch (IOException ex)
		{
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + file + unnamed.A.F("") + ex.getMessage());
		}
	}
	
	private void ensureParentDir() throws ServiceException
	{
		File dir = file.getParentFile();
		// A file without a parent directory needs nothing created
		if (dir == null || dir.exists()) return;
		
		if (!dir.mkdirs())
			throw new ServiceException(unnamed.A.F("") + dir.getAbsolutePath());
		
	}

	public void save() throws IOException 
	{
		BufferedWriter os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8));
		
		Object key, value;
		String strKey, strValue;
		Iterator it = keySet().iterator();
		while (it.hasNext())
		{
			key = it.next();
			strKey = key.toString();
			value = get(key);
			strValue = value.toString();
			
			// Keys longer than 999 chars cannot be written
			if (strKey.length() > 999) continue; 
			
			StringBuffer buf = new StringBuffer();
			buf.append(FileUtils2.padLeft(""+strKey.length(), 3, '0')).append(strKey);
			buf.append(strValue).append("\r\n");
			os.write(buf.toString());
		}
		os.flush();
		os.close();
	}

	private void load() throws IOException 
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8));
		BufferedReader inBackup = in;
		
		String s = null;
		while ((s = in.readLine()) != null) 
		{
			if (s.trim().isEmpty()) continue;
			
			int keyLength = FileUtils2.parseInt(s.substring(0, 3), -1);
			if (keyLength == -1) continue;
			
			if (s.length() < keyLength) continue;
			
			try
			{
				String strKey = s.substring(3, 3 + keyLength); // Extract key
				String strValue = s.substring(3 + keyLength);  // Extract value
				if (valueType==TYPE_INT)
				{
					put((K)strKey,(V)new java.lang.Integer(strValue));
				}
				else if (valueType==TYPE_LONG)
				{
					put((K)strKey,(V)new java.lang.Long(strValue));
				}
				else
				{
					put((K)strKey,(V)strValue);
				}
			}
			catch (Throwable thr) {
				// Skip lines that cannot be parsed
			}
		}
		
		inBackup.close();
	}
	
	public File getFile()
	{
		return file;
	}
	
}
