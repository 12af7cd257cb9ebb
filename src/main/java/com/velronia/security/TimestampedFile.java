package com.velronia.security;

import com.velronia.util.FileUtils2;

import java.io.File;

/**
 * This is a timestamped file audit log.
 * 
 *
 */

public class TimestampedFile extends AuditLogWriter {

	@Override
	public File getLogFile() {
		return new File(unnamed.A.F(""), FileUtils2.formatTimestamp(System.currentTimeMillis()) + unnamed.A.F(""));
	}

}
