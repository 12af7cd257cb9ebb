package com.velronia.sradef.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.errors.ServiceException;

public class SettingsStoreTest {

	// The store reads AppConfig.xml in AppConfig's config folder: the working folder while the config names none
	private static final File FILE = new File("AppConfig.xml");

	@BeforeClass
	public static void writeSettingsFile() throws Exception {
		Files.write(FILE.toPath(), "<settings><parameters/></settings>".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void removeSettingsFile() {
		FILE.delete();
	}

	@Test
	public void keepsAPutValueInTheCallersForms() throws Exception {
		SettingsStore store = SettingsStore.getInstance();
		store.set("company", "Acme", (short) SettingsStore.TYPE_STRING);
		assertEquals("Acme", store.getString("company", "none"));
		assertEquals("Acme", store.getValue("Company"));
		assertEquals("none", store.getSetting("unknown", "none"));

		store.setValue("company", "Other");
		assertTrue(store.isSame("company", "Other"));
		assertTrue(store.hasKey("COMPANY"));

		store.update("count", "12", (short) SettingsStore.TYPE_LONG);
		assertEquals(12, store.getInt("count", 0));
		try {
			store.setValue("count", "twelve");
			fail("a number setting took a word");
		} catch (ServiceException e) {
			assertEquals(12L, store.getLong("count", 0));
		}
		assertTrue(store.remove("company"));
		assertFalse(store.hasKey("company"));
	}
}
