/*
 * Runs the shipped ROOT application in an embedded Tomcat with an added filter that logs every
 * request in as ann, then talks WebDAV and plain HTTP to /webdav/Home/ with the JDK HttpClient.
 * The resolver and ann's ItemRegistry entry, which points at a temporary home folder, are set up
 * on the shared singletons before Tomcat starts. The requests then check, in order, a PROPFIND
 * listing, an HTML folder listing, a file download, a PUT into the home folder and a refused PUT
 * at the top level. A config folder that the run creates in the working directory is deleted
 * afterwards.
 */
package com.velronia.sradef.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.sradef.resource.ResourceRouter;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.webdav.WebResourceCreator;

/**
 * WebDAV under /webdav/ of the shipped ROOT application, with the resolver the start installs: a user's
 * home folder is listed by PROPFIND and by GET, a file in it is sent, a PUT writes into it, and a PUT at
 * the top level is refused by ResourceRouter.authorize. The user is put in the session
 * under the attribute name that the file manager's login writes and SessionWebResource reads.
 */
public class WebdavResourceServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void servesTheHomeFolderOfTheSessionUser() throws Exception {
		// Set before any request, since every /webdav/ request below goes through ResourceRouter.
		ResourceRouter.getInstance().setResolver(new WebResourceCreator());
		File home = tmp.newFolder("ann");
		Files.write(new File(home, "a.txt").toPath(), "hello".getBytes("UTF-8"));
		// Registers an entry for ann whose path is the temporary folder holding a.txt; every
		// /webdav/Home/ request below is answered from that folder.
		ItemRegistry.getInstance().addEntry("ann", "ann", null, "", null, null, CacheFolder.KIND_DEFAULT, home.getPath(), null, false, false, 1);
		// Records beforehand whether a config folder exists, so finally deletes it only when this
		// run created it and leaves an existing one alone.
		boolean configMade = !new File("config").exists();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat.webdav").getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addWebapp("", new File("src/main/resources/htdocs/webapps/ROOT").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		// Filter defined in code, so each request reaches the application with the user already in
		// its session.
		FilterDef login = new FilterDef();
		login.setFilterName("login");
		login.setFilter((req, resp, chain) -> {
			((HttpServletRequest) req).getSession().setAttribute("", "ann");
			chain.doFilter(req, resp);
		});
		ctx.addFilterDef(login);
		FilterMap all = new FilterMap();
		all.setFilterName("login");
		all.addURLPattern("/*");
		// addFilterMapBefore puts this mapping ahead of the application's own filter mappings, so
		// the session user is set before they run.
		ctx.addFilterMapBefore(all);
		tomcat.start();
		try {
			// The trailing slash matters: appending a file name stays inside Home, and resolve
			// with an absolute path below leaves it.
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/webdav/Home/";
			HttpClient client = HttpClient.newHttpClient();
			// Depth 1 asks for the folder and its direct children. The 207 multistatus body must
			// name a.txt with length 5, the byte count of 'hello'.
			HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base)).header("Depth", "1")
					.method("PROPFIND", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(207, r.statusCode());
			assertTrue(r.body(), r.body().contains("<D:href>/webdav/Home/a.txt</D:href>"));
			assertTrue(r.body(), r.body().contains("<D:getcontentlength>5</D:getcontentlength>"));

			// A GET on the folder gives an HTML page linking each file by its full /webdav/Home/
			// path.
			r = client.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());
			assertTrue(r.body(), r.body().contains("<a href=\"/webdav/Home/a.txt\">"));

			r = client.send(HttpRequest.newBuilder(URI.create(base + "a.txt")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());
			assertEquals("hello", r.body());

			// The PUT response is not checked; the file's content on disk shows the write landed
			// in ann's home folder.
			client.send(HttpRequest.newBuilder(URI.create(base + "new.txt")).PUT(HttpRequest.BodyPublishers.ofString("written")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("written", new String(Files.readAllBytes(new File(home, "new.txt").toPath()), "UTF-8"));

			// Resolving an absolute path drops /webdav/Home/, so this PUT targets the top level of
			// /webdav/ and must get 403.
			r = client.send(HttpRequest.newBuilder(URI.create(base).resolve("/webdav/top.txt")).PUT(HttpRequest.BodyPublishers.ofString("top")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(403, r.statusCode());
		} finally {
			// Tomcat is stopped and destroyed before the config folder is removed.
			tomcat.stop();
			tomcat.destroy();
			if (configMade) {
				FileUtils2.deleteDirectory(new File("config"));
			}
		}
	}
}
