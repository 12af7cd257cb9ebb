/*
 * Integration test that starts the server once through ServerLauncher, logs in over HTTP, then
 * posts forms and checks the responses for expected text or XML attributes. The cookie from each
 * response is replayed on the next request. The helpers therefore only work after a successful
 * login earlier in the same test.
 */
package com.velronia.wefmanager.auth;

import static unnamed.StringCodec.decode;

import com.velronia.codec.HttpClient;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.ServerLauncher;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AuthTest {

	/**
	 * Session cookie from the last response. Null means the next request is sent without one.
	 */
	String token;

	String baseUrl = "";

	String expectedText = "";

	/**
	 * Static so the server is launched only by the first test, even though JUnit creates a new
	 * instance for each test.
	 */
	static boolean initialized = false;

	@Before
	public void setUp() throws Exception {
		if (!initialized) {
			ServerLauncher.main(new String[0]);
			initialized = true;
		}
	}

	@After
	public void tearDown() throws Exception {
	}

	////////////////////////////////// TESTING

	@Test
	public void testLogin() {
		// Order matters: each later check reuses the cookie left by login and by the requests
		// before it.
		Assert.assertTrue(login("",""));

		verifyContainsValue(decode(""));
		verifyCookie();
		verifyContainsText("");
		verifyDefaultRequest();
		verifyParsing();
		verifyHidden();
	}


	///////////////////////////////////// HELPERS

	private void verifyParsing(){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));
		params.put(decode(""), decode(""));
		params.put(decode(""), decode(""));
		params.put(decode(""), "");
		String result = request(params);

		XmlDocument doc = new XmlDocument(result);
		Assert.assertEquals(decode(""), doc.queryAttribute(decode(""), decode("")));

		// Changes one parameter in the same map and resends it, expecting a different attribute
		// value.
		params.put(decode(""),decode(""));
		result = request(params);
		doc = new XmlDocument(result);
		Assert.assertEquals("", doc.queryAttribute(decode(""), decode("")));
	}

	private void verifyHidden(){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));
		params.put(decode(""), decode(""));
		String res = request(params);
		Assert.assertFalse(res.indexOf(expectedText) > 0);
	}

	private void verifyDefaultRequest(){
		Map<String, String> params = createParams();

		params.put(decode(""), decode(""));
		params.put(decode(""), decode(""));
		params.put(decode(""), expectedText);
		String result = request(params);
		// The check is indexOf > 0, so text found only at position 0 counts as absent.
		Assert.assertTrue(result.indexOf(expectedText) > 0);
	}

	private void verifyContainsText(String txt){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));
		String res = request(params);
		Assert.assertTrue(res.indexOf(txt) > 0);
	}

	private void verifyContainsValue(String val){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));
		String res = request(params);
		Assert.assertTrue(res.indexOf(val) > 0);
	}

	private void verifyCookie(){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));

		// This local expectedText shadows the field of the same name.
		final String expectedText = decode("");
		params.put(decode(""),expectedText);
		params.put(decode(""),decode(""));
		params.put(decode(""), decode(""));
		String res = request(params);
		Assert.assertTrue(res.indexOf(expectedText) > 0);

		// Resending the map with one parameter changed must make the text disappear from the
		// response.
		params.put(decode(""),decode(""));
		res = request(params);
		Assert.assertFalse(res.indexOf(expectedText) > 0);
	}

	/**
	 * Returns true only when the reply parses as XML and the queried attribute equals the expected
	 * value. Otherwise the cookie is dropped so later requests start without a session.
	 */
	private boolean login(String userName, String pwd){
		Map<String, String> params = createParams();
		params.put(decode(""), decode(""));
		params.put("uid", userName);
		params.put("", pwd);
		String result = request(params);

		XmlDocument doc = new XmlDocument(result);
		Assert.assertTrue(doc.isLoaded());
		String s = doc.queryAttribute(decode(""), decode(""));
		Assert.assertNotNull(s);
		if (s.equals(""))
			return true;

		token = null;
		return false;
	}

	private Map<String, String> createParams(){
		// Hashtable throws on null keys or values, so every parameter put here must be non-null.
		Map<String,String> m = new Hashtable<String,String>();
		m.put(decode(""), decode(""));
		return m;
	}

	/**
	 * Uses the stored cookie when there is one, then replaces it with the cookie from this
	 * response. An IOException fails the test rather than returning null.
	 */
	private String request(Map<String, String> params){
		String res = null;
		HttpClient c;
		if (token != null){
			c = new HttpClient(token);
		} else {
			c = new HttpClient();
		}

		try {
			res = c.postFormText(baseUrl, params);
			token = c.getCookie();
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		return res;
	}
}
