package com.velronia.util;

import static unnamed.Literals.decode;

import junit.framework.TestCase;

/**
 *  The unit test for string functions from this project
 */
public class TokenizerTest extends TestCase {

	public void testBasicTokens() {
		{
			Tokenizer t = new Tokenizer(decode(""), decode(""));
			assertEquals(3, t.countTokens());
		}

		// Test basic functionality
		{
			Tokenizer tokenizer = new Tokenizer(decode(""), decode(""));
			assertEquals(6, tokenizer.countTokens());
			assertEquals(decode(""), tokenizer.getToken(0));
			assertEquals(decode(""), tokenizer.getToken(5));
		}

		// Test basic part retrieval
		{
			assertEquals(decode(""), new Tokenizer(decode(""), decode("")).getPart(2));
		}

		// Test basic part retrieval
		{
			assertEquals(decode(""), new Tokenizer(decode(""), decode("")).getPart(6));
		}

		// Test obvious function failures
		{
			Tokenizer tokenizer = new Tokenizer(null, decode(""));
			assertEquals(null, tokenizer.getPart(2));
		}
		{
			Tokenizer tokenizer = new Tokenizer("", decode(""));
			assertEquals("", tokenizer.getPart(2));
		}

		{
			Tokenizer tokenizer = new Tokenizer(decode(""), '.', true);
			assertEquals(decode(""), tokenizer.getPart(2));
		}
		{
			Tokenizer tokenizer = new Tokenizer(decode(""), decode(""));
			assertEquals(decode(""), tokenizer.getPart(2));
		}
	}

	public void testQuotedTokens() {
		{
			Tokenizer tokenizer = new Tokenizer(decode(""), decode(""), '\"', false);
			assertEquals(3, tokenizer.getTokens().length);
		}
		
		
		// Quoted String 
		{
			String text = decode("");
			Tokenizer tokenizer = new Tokenizer(text, decode(""), '\"', false);
			assertEquals(3, tokenizer.countTokens());
			assertEquals(decode(""), tokenizer.getToken(0));
			assertEquals(decode(""), tokenizer.getToken(1));
			assertEquals(decode(""), tokenizer.getToken(2));

			tokenizer = new Tokenizer(text, decode(""), '\"', true);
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
