package com.velronia.wefmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.sradef.config.SettingsStore;

/**
 * The daily renewal as AutoRenewTrigger starts it: a purchased, installed server edition that is expiring is offered
 * no price by the payment gateway, so the renewal fails and the licensed seats stay as they were.
 */
public class LicenseRenewalTest {

	// The settings store reads AppConfig.xml in the working folder
	private static final File SETTINGS = new File("AppConfig.xml");

	@Test
	public void unpaidRenewalGrantsNothing() throws Exception {
		LicenseManager manager = new LicenseManager();
		assumeTrue(manager.isPastDailyCutoff());
		boolean own = !SETTINGS.exists();
		if (own) {
			Files.write(SETTINGS.toPath(), "<settings><parameters/></settings>".getBytes(StandardCharsets.UTF_8));
		}
		try {
			// installed (4), purchased (2), server edition (8)
			SettingsStore.getInstance().set("flags", "14", (short) SettingsStore.TYPE_STRING);
			SettingsStore.getInstance().set("userCount", "10", (short) SettingsStore.TYPE_STRING);
			assertEquals(2, manager.refreshLicense());
			assertEquals(10, manager.getUserCount());
			assertEquals(14L, SettingsStore.getInstance().getLong("flags", 0L));
		} finally {
			if (own) {
				SETTINGS.delete();
			}
		}
	}
}
