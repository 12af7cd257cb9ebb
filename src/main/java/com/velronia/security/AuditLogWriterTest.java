/*
 * A JUnit 3 test that writes two ADD records through a TimestampedFile with the same session and
 * credential. It has no assertions, so it fails only if writeRecord throws.
 */
package com.velronia.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AuditLogWriterTest extends TestCase
{
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testWriteRecord() {
		TimestampedFile writer = new TimestampedFile();
		// Role and level 1 give the credential id that writeRecord puts in the third field.
		Credential auth = new Credential("", 1, 1);
		long sessionId = System.currentTimeMillis();
		writer.writeRecord(sessionId, auth, LogEventType.ADD, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		writer.writeRecord(sessionId, auth, LogEventType.ADD, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
	}

}
