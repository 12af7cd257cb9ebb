package com.velronia.wefmanager.launcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.velronia.server.EmbeddedServer;
import com.velronia.util.FileUtils2;

/**
 * Starts the program as its start command does, in this JVM, from a working folder that holds the
 * build's settings file. With the hidden-string stand-ins it gets as far as the embedded Tomcat:
 * EmbeddedServer.start reads the 404 error page location from a system property with a hidden name,
 * and Tomcat refuses that value.
 */
public class AppLauncherTest {

	@Test(timeout = 120000)
	public void startGoesUpToTheEmbeddedServer() throws Exception {
		File settings = new File("AppConfig.xml");
		boolean made = !settings.exists();
		if (made) {
			Files.copy(new File("src/main/resources/AppConfig.xml").toPath(), settings.toPath());
		}
		Properties saved = (Properties) System.getProperties().clone();
		File[] before = new File(".").listFiles();
		try {
			AppLauncher.main(new String[0]);
			fail("the start passed the error page of a hidden property");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error page location"));
			boolean inServer = false;
			for (StackTraceElement s : e.getStackTrace()) {
				inServer |= s.getClassName().equals(EmbeddedServer.class.getName()) && s.getMethodName().equals("start");
			}
			assertTrue(inServer);
		} finally {
			System.setProperties(saved);
			if (made) {
				settings.delete();
			}
			for (File f : new File(".").listFiles()) {
				if (f.getName().startsWith("tomcat.") && !java.util.Arrays.asList(before).contains(f)) {
					FileUtils2.deleteDirectory(f);
				}
			}
		}
	}
}
