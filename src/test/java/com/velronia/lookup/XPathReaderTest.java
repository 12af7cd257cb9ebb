/*
 * Serves a small XML list over local HTTP and checks that an XPath selection returns the text of
 * each matching element in document order. An element with a different name is left out.
 */
package com.velronia.lookup;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class XPathReaderTest {

	@Test
	public void readsTextsOverHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] xml = "<list><item>alpha</item><item>beta</item><other>x</other></list>".getBytes(StandardCharsets.UTF_8);
		server.createContext("/list.xml", ex -> {
			// The content type is declared as text/xml, and the fixed length is sent before the
			// body is written.
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, xml.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(xml);
			}
		});
		server.start();
		try {
			XPathReader reader = new XPathReader("http://127.0.0.1:" + server.getAddress().getPort() + "/list.xml");
			assertEquals(Arrays.asList("alpha", "beta"), reader.selectTextsFromDocument("/list/item"));
		} finally {
			server.stop(0);
		}
	}
}
