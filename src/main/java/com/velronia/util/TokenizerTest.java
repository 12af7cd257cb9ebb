/*
 * Unit tests for ArgumentTokenizer. They check token counts and indexed getToken and getPart
 * results for string separators. They also cover a char separator with a boolean flag, and
 * quote-aware splitting with the flag set both ways.
 */
package com.velronia.util;

import static unnamed.Literals.decode;

import junit.framework.TestCase;

/**
 *  The unit test for string functions from this project
 */
public class TokenizerTest extends TestCase {

	public void testBasicTokens() {
		{
			ArgumentTokenizer t = new ArgumentTokenizer(decode(""), decode(""));
			assertEquals(3, t.countTokens());
		}

		// Test basic functionality
		{
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(decode(""), decode(""));
			assertEquals(6, tokenizer.countTokens());
			// Indices 0 and 5 are the first and last of the six tokens counted above.
			assertEquals(decode(""), tokenizer.getToken(0));
			assertEquals(decode(""), tokenizer.getToken(5));
		}

		// Test basic part retrieval
		{
			assertEquals(decode(""), new ArgumentTokenizer(decode(""), decode("")).getPart(2));
		}

		// Test basic part retrieval
		{
			assertEquals(decode(""), new ArgumentTokenizer(decode(""), decode("")).getPart(6));
		}

		// Test obvious function failures
		{
			// A null text must give null from getPart, not throw.
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(null, decode(""));
			assertEquals(null, tokenizer.getPart(2));
		}
		{
			// Empty text gives an empty part rather than null, unlike the null case above.
			ArgumentTokenizer tokenizer = new ArgumentTokenizer("", decode(""));
			assertEquals("", tokenizer.getPart(2));
		}

		{
			// This uses the constructor taking a char separator and a boolean flag.
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(decode(""), '.', true);
			assertEquals(decode(""), tokenizer.getPart(2));
		}
		{
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(decode(""), decode(""));
			assertEquals(decode(""), tokenizer.getPart(2));
		}
	}

	public void testQuotedTokens() {
		{
			// getTokens must return an array whose length matches the token count.
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(decode(""), decode(""), '\"', false);
			assertEquals(3, tokenizer.getTokens().length);
		}
		
		
		// Quoted String 
		{
			String text = decode("");
			ArgumentTokenizer tokenizer = new ArgumentTokenizer(text, decode(""), '\"', false);
			assertEquals(3, tokenizer.countTokens());
			assertEquals(decode(""), tokenizer.getToken(0));
			assertEquals(decode(""), tokenizer.getToken(1));
			assertEquals(decode(""), tokenizer.getToken(2));

			// The same text with the flag true must still give three tokens. The expected tokens
			// for each flag value are checked separately.
			tokenizer = new ArgumentTokenizer(text, decode(""), '\"', true);
			assertEquals(3, tokenizer.countTokens());
			assertEquals(decode(""), tokenizer.getToken(0));
			assertEquals(decode(""), tokenizer.getToken(1));
			assertEquals(decode(""), tokenizer.getToken(2));
		}
	}
	
    protected void setUp() throws Exception {
    	super.setUp();
    }

    protected void tearDown() throws Exception {
    	super.tearDown();
    }

}
