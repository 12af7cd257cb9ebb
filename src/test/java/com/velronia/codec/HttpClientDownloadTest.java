/*
 * Serves a 10000-byte body from a local HTTP server and downloads it three times into temporary
 * files. The first download uses a progress listener, the second appends onto the same file, and
 * the third uses a listener that refuses to go on. The first listener keeps the last total and
 * running count it was given.
 */
package com.velronia.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class HttpClientDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsWithProgressAppendsAndStopsWhenTheListenerSaysSo() throws Exception {
		final byte[] body = new byte[10000];
		Arrays.fill(body, (byte) 'x');
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
			File file = tmp.newFile("f.dat");
			// Holds the total and the bytes so far from the last callback, because a lambda cannot
			// assign local variables.
			final long[] seen = new long[2];
			ProgressListener tally = (total, soFar, chunk) -> {
				seen[0] = total;
				seen[1] = soFar;
				return true;
			};
			assertTrue(new HttpClient().downloadWithListener(file, url, tally));
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			assertEquals(10000, seen[0]);
			assertEquals(10000, seen[1]);

			// The last argument appends, so the file grows from 10000 to 20000 bytes.
			new HttpClient().downloadFollowingRedirects(file, url, null, true);
			assertEquals(20000, file.length());

			File cut = tmp.newFile("cut.dat");
			// A listener that returns false stops the download, so the method returns false and
			// the file ends up shorter than the 10000-byte body.
			assertFalse(new HttpClient().downloadWithListener(cut, url, (total, soFar, chunk) -> false));
			assertTrue(cut.length() < body.length);
		} finally {
			server.stop(0);
		}
	}
}
