/*
 * Abstract base for pipe-separated audit logs, where a subclass chooses the target file through
 * getLogFile. writeRecord validates its arguments, mirrors some add and remove details to PerfLog,
 * and builds one line of nine fields: time, session, credential id, event code, resource id, user,
 * action, data and extra info. openWriter reopens an appending writer whenever the log file name
 * changes, so a subclass can move to a new file between records. Writes are serialised on a static
 * lock shared by all instances.
 */
package com.velronia.security;

import com.velronia.errors.ConfigurationException;
import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import unnamed.StringDecoder;

public abstract class AuditLogWriter
{
		
	protected static final String EMPTY_TEXT = "";

	protected static final char SEPARATOR = '|';	
	

	
	/**
	 * Kept open across records and replaced only by openWriter.
	 */
	protected Writer writer;
	
	/**
	 * Static, so writes from every instance and subclass are serialised on one monitor.
	 */
	protected static String LOCK = "";

	/**
	 * Compared with the next log file by name only, not by directory.
	 */
	protected File currentFile;
	
    protected static final int LEVEL_NONE = 0;
    protected static final int LEVEL_INFO = 1;
    protected static final int LEVEL_WARN = 2;
    protected static final int LEVEL_ERROR = 3;
    protected static final int LEVEL_DEBUG = 4;
    protected static final int LEVEL_TRACE = 5;
    protected static final int LEVEL_FATAL = 6;
    protected static final int LEVEL_CUSTOM = 7;
    protected static final int LEVEL_ALL = 8;

    public  abstract File getLogFile();
    
	/**
	 * Trims the text first, so " abc " and "abc" both give "96354"; null gives empty text.
	 */
	public String hashOf(String text) {
		return (text == null ? EMPTY_TEXT : "" + text.trim().hashCode());
	}

    /**
     * Returns null as empty text, and runs FileUtils2.replace only when the separator occurs, so a
     * free-text field cannot split a record.
     */
    protected String encodeField(String fieldText)
    {
        if (fieldText == null) return EMPTY_TEXT;
        
        if (fieldText.indexOf(SEPARATOR) >= 0) {
            return FileUtils2.replace(fieldText, StringDecoder.decode(""), "");
        }
        return fieldText;
    }

    public String decodeField(String fieldText)
    {
        if (fieldText == null) return EMPTY_TEXT;

        if (fieldText.indexOf("") >= 0) {
            return FileUtils2.replace(fieldText, "", StringDecoder.decode(""));
        }
        return fieldText;
    }

    public void writeRecord(long sessionId, Credential auth, LogEventType eventType, String resourceId, String user, String resourceAction, String resourceData, String additionalInfo)
    {
    	// This check runs before anything is logged or written, so a rejected record leaves no
    	// trace.
    	if (resourceId == null || user == null || resourceAction == null) {
    		throw new ConfigurationException(StringDecoder.decode(""));
    	}
        // These two fields are written unencoded, so they must not contain the separator; the
        // user, data and info fields are encoded instead.
        if (resourceId.indexOf(SEPARATOR) >= 0 || resourceAction.indexOf(SEPARATOR) >= 0) {
    		throw new ConfigurationException(StringDecoder.decode(""));
        } 
        // Additions and removals with details also go to the application log
        if (eventType == LogEventType.ADD) {
            if (resourceData != null && resourceData.length() > 0) {
                PerfLog.log3(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(resourceId).append(StringDecoder.decode("")).append(resourceAction).append(StringDecoder.decode("")).append(resourceData).append(StringDecoder.decode("")).append(additionalInfo).toString());
            }
        }
        else if (eventType == LogEventType.REMOVE) {
            if (additionalInfo != null && additionalInfo.length() > 0) {
                PerfLog.log3(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(resourceId).append(StringDecoder.decode("")).append(resourceAction).append(StringDecoder.decode("")).append(resourceData).append(StringDecoder.decode("")).append(additionalInfo).toString());
            }
        }

        Writer writer = openWriter();
        // A null writer means the file could not be opened, and the record is dropped without an
        // exception.
        if (writer == null) {
        	return;
        }
        StringBuffer sb = new StringBuffer();
        
        try
		{
			sb.append(System.currentTimeMillis()).append(SEPARATOR);
	        sb.append(sessionId).append(SEPARATOR);
	        // auth is dereferenced outside any null check, and only IOException is caught, so a
	        // null credential propagates a NullPointerException.
	        sb.append(auth.getId()).append(SEPARATOR);
	        
	        // The event is written as a fixed code; READ and any unlisted type take their own
	        // branches.
	        if (eventType == LogEventType.ADD) {
	            sb.append(StringDecoder.decode("")).append(SEPARATOR);
	        } else if (eventType == LogEventType.UPDATE) {
	            sb.append(StringDecoder.decode("")).append(SEPARATOR);
	        } else if (eventType == LogEventType.REMOVE) {
	            sb.append("").append(SEPARATOR);
	        } else if (eventType == LogEventType.READ) {
	            sb.append("").append(SEPARATOR);
	        } else {
	            sb.append("").append(SEPARATOR);
	        }
	        
	        sb.append(resourceId).append(SEPARATOR);
	        sb.append(encodeField(user)).append(SEPARATOR);
	        sb.append(resourceAction).append(SEPARATOR);
	        sb.append(encodeField(resourceData)).append(SEPARATOR);
	        sb.append(encodeField(additionalInfo)).append(SEPARATOR);
	        // Every field, including the last, is followed by the separator, so a complete line
	        // holds nine separators before the line break.
	        sb.append(FileUtils2.LINE_SEPARATOR);
	        // The lock keeps concurrent records from interleaving, and the flush after it pushes
	        // each record to disk.
	        synchronized (LOCK)
	        {
	        	writer.write(sb.toString());
	        }
	        writer.flush();
		} catch (IOException e) {
			// A failed write is logged and the record is lost, with no retry.
			PerfLog.log3(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
    }
    
	protected synchronized Writer openWriter() {
		File logFile = getLogFile();
		// The writer is reopened when there is none yet, no current file, or a different file
		// name, which is how a subclass's change of file takes effect.
		if (writer == null || currentFile == null || ((currentFile.getName().equals(logFile.getName())) == false)) {
			try {
				if (writer != null) {
					writer.close();
				}
				currentFile = logFile;
				// Append mode keeps earlier records when the same file is opened again.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true), EMPTY_TEXT));
				
			} catch (UnsupportedEncodingException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			} catch (FileNotFoundException e) {
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(currentFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(currentFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return writer;
	}

	public static String normalizeType(String type) {
		// Compares case-insensitively; null or empty input takes the first branch and anything
		// unmatched takes the final default.
		if (type == null || type.isEmpty() || type.equalsIgnoreCase(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		} else if (type.equalsIgnoreCase(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		} else if (type.equalsIgnoreCase("")) {
			return StringDecoder.decode("");
		} else if (type.equalsIgnoreCase(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		} else if (type.equalsIgnoreCase("")) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}
}
