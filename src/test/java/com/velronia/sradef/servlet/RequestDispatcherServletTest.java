/*
 * Starts an embedded Tomcat on a free loopback port with the shipped ROOT web application. It
 * requests GenericError.jsp over HTTP and checks both the page body and SessionCounter's count of
 * active sessions. read drains and closes a response stream as UTF-8 text.
 */
package com.velronia.sradef.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;

import com.velronia.sradef.build.SessionCounter;

/**
 * The shipped ROOT web application in an embedded Tomcat: its JSP view answers, and its session is
 * counted by the application's session listener.
 */
public class RequestDispatcherServletTest {

	/**
	 * The two-minute limit bounds Tomcat startup, JSP compilation and the request together.
	 */
	@Test(timeout = 120000)
	public void rootApplicationAnswersItsJspView() throws Exception {
		File base = new File("target/tomcat.test");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		// Port 0 asks for any free port, and getLocalPort gives the real one once Tomcat has
		// started.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Context path '' mounts the application at the root. Class-path jar scanning is turned
		// off next, so startup skips the test class path jars.
		Context ctx = tomcat.addWebapp("", new File("src/main/resources/htdocs/webapps/ROOT").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		try {
			int port = tomcat.getConnector().getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/GenericError.jsp").openConnection();
			assertEquals(200, c.getResponseCode());
			String page = read(c.getInputStream());
			assertTrue(page, page.contains("<h1>Error</h1>"));
			// the JSP opened a session, which the application's listener counted
			assertEquals(1, SessionCounter.getActiveSessions());
		} finally {
			// Stop and destroy run in finally, so a failed assertion does not leave the connector
			// bound.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static String read(InputStream in) throws Exception {
		// try-with-resources closes the stream once all its bytes are read.
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
