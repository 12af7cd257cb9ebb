package com.velronia.wefmanager.web2;

import static org.junit.Assert.assertEquals;

import com.velronia.sradef.auth.PageDispatcher;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.model.RequestState;
import com.velronia.sradef.servlet.RequestDispatcherServlet;
import com.velronia.wefmanager.cache.AccessGate;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The server-settings page, run as the program runs it: the front controller hands the request to the
 * page its registry names, the page stores the public host and the public-links switch, and AccessGate
 * builds the links on them.
 */
public class ServerSettingsHandlerTest {

	// The settings are read from AppConfig.xml in the working folder while the config names no other
	private static final File SETTINGS = new File("AppConfig.xml");
	// The page-cache age is a system property whose name is a hidden string (the stand-in's blank);
	// a file of the property's value is made in the working folder
	private static final File STRAY = new File("1");

	@Test
	public void storesThePublicHostOfTheLinks() throws Exception {
		System.setProperty(" ", "1");
		boolean ownSettings = !SETTINGS.exists(), ownStray = !STRAY.exists();
		if (ownSettings) {
			Files.write(SETTINGS.toPath(), "<settings><parameters/></settings>".getBytes(StandardCharsets.UTF_8));
		}
		File base = Files.createTempDirectory("settings").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("", base.getAbsolutePath());
		Tomcat.addServlet(ctx, "front", new RequestDispatcherServlet());
		ctx.addServletMappingDecoded("/", "front");
		// The front controller takes the page key from a request attribute whose name and value are hidden
		// strings, so with the stand-in every request asks for the page " "
		RequestState page = new RequestState();
		page.setName(" ");
		page.setCaption(ServerSettingsHandler.class.getName());
		page.setEnabled(true);
		PageDispatcher.getInstance().register(page);
		tomcat.getConnector();
		tomcat.start();
		try {
			int port = tomcat.getConnector().getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ "/serverSettings?publicIPForUrl=files.example.test&httpIP=127.0.0.1&enablePublicLinks=on").openConnection();
			c.getResponseCode();
			c.disconnect();
			assertEquals("files.example.test", SettingsStore.getInstance().getValue("publicIPForUrl", ""));
			assertEquals("http://files.example.test/", AccessGate.check(true));
		} finally {
			tomcat.stop();
			tomcat.destroy();
			System.clearProperty(" ");
			if (ownSettings) {
				SETTINGS.delete();
			}
			if (ownStray) {
				STRAY.delete();
			}
		}
	}
}
