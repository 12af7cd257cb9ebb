/*
 * JUnit 3 tests for the parser. Each block parses one fixed line and compares server, user and
 * password with a ParseResult built through the four-argument constructor, and the input field is
 * never compared. Blocks sit in their own braces so res and expected can be declared again.
 */
package com.velronia.k.e.parser;

import junit.framework.TestCase;

public class ParserTest extends TestCase {
	
	/**
	 * Only delegates to TestCase, as there is no shared fixture.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Asserts that an empty string counts as valid, so isValid must find one of its two markers in
	 * whatever server parse yields for "".
	 */
	public void testEmptyInput() {

		{
			ConnectionStringParser p = new ConnectionStringParser("");
			assertEquals(true, p.isValid());
		}
	}
	
	/**
	 * assertEquals on strings uses equals, so an expected "" fails against a null field. parse
	 * must therefore leave such fields as empty strings rather than null.
	 */
	public void testParse() {

		{
			// Expects all three fields to be empty.
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, "", "", "");
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// Expects a server and a password but an empty user, which is the shape produced by
			// the branches that assign res.user = "".
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), "", unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// Expects a user and a password with an empty server.
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, "", unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// Only null input returns early from parse, so an empty line goes through the regex
			// and branch logic, yet all three fields are still expected to be empty.
			String line = "";
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, "", "", "");
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// Expects only a user, with server and password empty, as the fallback branch gives
			// when the credential piece has no second part.
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, "", unnamed.A.F(""), "");
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, "", unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// This block and the ones after it expect all three fields filled, so the server regex
			// must match and a credential branch must supply both parts.
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			// Expects an empty user with server and password set.
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), "", unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), "", unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = "";
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), "");
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		{
			String line = unnamed.A.F("");
			ParseResult res = new ConnectionStringParser(line).parse();
			ParseResult expected = new ParseResult(line, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""));
			assertEquals(expected.server, res.server);
			assertEquals(expected.user, res.user);
			assertEquals(expected.password, res.password);
		}
		
		
	}


}
