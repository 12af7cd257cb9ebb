package com.velronia.wefmanager.branding;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.Test;

/**
 * The filter in front of the web application: a servlet path with the filtered suffix (a hidden
 * string, so the stand-in's blank) is answered 404, any other path reaches the servlet.
 */
public class ServletPathFilterTest {

	@Test
	public void refusesPathsWithTheSuffix() throws Exception {
		File base = Files.createTempDirectory("spf").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("", base.getAbsolutePath());
		Tomcat.addServlet(ctx, "page", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.getWriter().write("page");
			}
		});
		ctx.addServletMappingDecoded("/", "page");
		FilterDef def = new FilterDef();
		def.setFilterName("servletPath");
		def.setFilterClass(ServletPathFilter.class.getName());
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("servletPath");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		tomcat.getConnector();
		tomcat.start();
		try {
			int port = tomcat.getConnector().getLocalPort();
			assertEquals(200, status(port, "/files"));
			assertEquals(404, status(port, "/files%20"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static int status(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
