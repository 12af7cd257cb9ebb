/*
 * Tests two helpers. testDigest reads a text file and checks that DigestUtil.hashString with
 * ISO-8859-1 gives the same encoded MD5 as Tomcat's ConcurrentMessageDigest and MD5Encoder over
 * the same bytes. testParsing passes two query strings to QueryParser and compares chosen entries
 * of the resulting table with expected values. setUp and tearDown are empty, so each test builds
 * everything it needs itself.
 */
package com.velronia.sradef.resource;

import com.velronia.util.DigestUtil;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.tomcat.util.security.ConcurrentMessageDigest;
import org.apache.tomcat.util.security.MD5Encoder;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * This test is to find out how the query parsing, charsets etc
 * are handled.
 */
public class TemplateResourceTest {

	/**
	 * Checks that the digest helper matches Tomcat's MD5 digest
	 * of the ISO-8859-1 bytes.
	 */
	@Test
	public void testDigest() {

		// This starting value is replaced by the file contents. A read error fails the test
		// instead of letting it hash the fallback.
		String input = unnamed.A.F("");
		try {
			input = FileUtils2.readFileText(new File(unnamed.A.F(""), unnamed.A.F("")));
		} catch (FileNotFoundException e) {
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}

		// Reference value: Tomcat's MD5 over the same ISO-8859-1 bytes, encoded by MD5Encoder.
		String digest1 = MD5Encoder.encode(ConcurrentMessageDigest.digestMD5(
				new byte[][] {input.getBytes(StandardCharsets.ISO_8859_1)}));
		Assert.assertEquals(DigestUtil.hashString(input, StandardCharsets.ISO_8859_1), digest1);
	}


	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParsing() {

		String queryString = unnamed.A.F("");
		// Each parse uses a new QueryParser, so nothing carries over between the two query
		// strings.
		Hashtable<String, String> param = new QueryParser().parse(queryString);
		Assert.assertEquals(param.get(unnamed.A.F("")), unnamed.A.F(""));
		Assert.assertEquals(param.get(unnamed.A.F("")), unnamed.A.F(""));

		queryString = unnamed.A.F("");

		// do the parsing
		param = new QueryParser().parse(queryString);
		Assert.assertEquals(param.get(unnamed.A.F("")), unnamed.A.F(""));
		Assert.assertEquals(param.get(unnamed.A.F("")), unnamed.A.F(""));
		Assert.assertEquals(param.get(unnamed.A.F("")), unnamed.A.F(""));
	}
}
