/*
 * Exercises HandlerRegistry persistence end to end. After setting a decoded system property, it
 * adds two VerificationEntry objects with different handler types and saves them, then checks that
 * the storage file exists. It then reloads, expects load to report 2, and looks one entry up by a
 * decoded key to compare its target.
 */
package com.velronia.sradef.config;

import com.velronia.auth.twofactor.HandlerRegistry;
import com.velronia.auth.twofactor.HandlerType;
import com.velronia.auth.twofactor.VerificationEntry;
import unnamed.StringDecoder;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigStoreTest {
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testSettingsPersist() {
		System.setProperty(StringDecoder.decode(""), "");

		VerificationEntry entry = new VerificationEntry();
		entry.setTarget("");
		entry.setHandlerType(HandlerType.j);
		entry.setKey(StringDecoder.decode(""));
		
		HandlerRegistry.getInstance().addEntry(entry);

		entry = new VerificationEntry();
		entry.setTarget(StringDecoder.decode(""));
		entry.setHandlerType(HandlerType.d);
		entry.setKey(StringDecoder.decode(""));
		HandlerRegistry.getInstance().addEntry(entry);

		HandlerRegistry.getInstance().saveEntries();
		boolean flag = HandlerRegistry.getInstance().getStorageFile().exists();
		Assert.assertTrue(flag);
		long val = HandlerRegistry.getInstance().load();
		
		Assert.assertEquals(2L,  val);
		Assert.assertEquals("", HandlerRegistry.getInstance().findEntry(StringDecoder.decode("")).getTarget());
	}

	@After
	public void tearDown() throws Exception {
	}
}
