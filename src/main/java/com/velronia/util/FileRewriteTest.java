/*
 * Reads a file into a string and passes it through HtmlRewriter.rewriteAttributes with an
 * anonymous StringMapper. It asserts that the result differs from the input by more than letter
 * case, and only then writes the result to a second file. I/O exceptions are printed rather than
 * rethrown, so an unreadable input file does not fail the test.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileRewriteTest extends TestCase
{

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	public void testRewriteFile()
	{
		try
		{

			String string = FileUtils2.readFile(StringDecoder.decode(""));

			HtmlRewriter processor = new HtmlRewriter();

			String replaced = processor.rewriteAttributes(string, new StringMapper()
			{
				@Override
				public String transform(String token)
				{
					// A null token maps to the empty string instead of null.
					if (token == null)
					{
						return "";
					}
					// A token is returned as-is unless, case-insensitively, it starts with one of
					// the two decoded prefixes; only a matching token gets a decoded prefix plus
					// FileUtils2.quote.
					if (!token.toLowerCase().startsWith(StringDecoder.decode("")) && !token.toLowerCase().startsWith(StringDecoder.decode("")))
					{
						return token;
					}

					return new String(StringDecoder.decode("")
							+ FileUtils2.quote(token));
				}
			});

			assertTrue(string.equalsIgnoreCase(replaced) == false);
			FileUtils2.writeText(new File(StringDecoder.decode(""), StringDecoder.decode("")), replaced);

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}
}
