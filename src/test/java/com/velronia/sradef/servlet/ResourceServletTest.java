/*
 * Builds a throwaway web application in a temporary folder that holds only a copy of the shipped
 * web.xml and one stylesheet under resources. It serves that folder from an embedded Tomcat on
 * loopback. An existing file must come back with status 200 and its exact bytes, and a missing one
 * with 404. Tomcat's own base directory is under target, apart from the ones the other servlet
 * tests use.
 */
package com.velronia.sradef.servlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Static files under /resources/ go through ResourceServlet of the shipped web.xml: present ones are sent, missing ones are 404 */
public class ResourceServletTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test(timeout = 120000)
	public void servesSiteResources() throws Exception {
		File webInf = root.newFolder("WEB-INF");
		Files.copy(new File("src/main/resources/htdocs/webapps/ROOT/WEB-INF/web.xml").toPath(), new File(webInf, "web.xml").toPath());
		// Written as UTF-8 and compared byte for byte with the response body below, read back as
		// UTF-8.
		Files.write(new File(root.newFolder("resources"), "site.css").toPath(), "h1{color:red}".getBytes(StandardCharsets.UTF_8));
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat.resource").getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Mounts the temporary folder as the root application, so the copied web.xml decides how
		// /resources/ requests are handled.
		Context ctx = tomcat.addWebapp("", root.getRoot().getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/resources/site.css").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("h1{color:red}", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// getResponseCode returns 404 without throwing; only reading the body stream of an
			// error response would throw.
			c = (HttpURLConnection) new URL(base + "/resources/gone.css").openConnection();
			assertEquals(404, c.getResponseCode());
		} finally {
			// Stopped and destroyed in finally, so a failed assertion does not leave the port in
			// use.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
