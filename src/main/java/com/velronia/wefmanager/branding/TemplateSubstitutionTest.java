/*
 * Checks UrlBuilder.buildUrl by filling a template from a parameter map of string arrays, with a
 * prefix and a suffix, and comparing the result to a fixed expected string.
 */
package com.velronia.wefmanager.branding;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TemplateSubstitutionTest
{
	@Test
	public void testSubstitution()
	{
		UrlBuilder builder = new UrlBuilder();
		String[] values = new String[1];
		Map<String, String[]> parameters;

		parameters = new HashMap<String,String[]>();
		String template = StringDecoder.decode("");
		values[0] = StringDecoder.decode("");
		parameters.put( StringDecoder.decode(""), values);
		String prefix = StringDecoder.decode("");
		String suffix = StringDecoder.decode("");
		
		// The prefix and suffix are passed apart from the template, and this first result must
		// match exactly for the test to pass.
		String result = builder.buildUrl( template, parameters, prefix, suffix);
		
		Assert.assertEquals( StringDecoder.decode(""), result);
		
		// The same array is reused, so the earlier entry sees the new value too
		values[0] = StringDecoder.decode("");
		parameters.put( StringDecoder.decode(""), values);
		builder.buildUrl( template, parameters, prefix, suffix);
		String expected = StringDecoder.decode("");
		System.out.println( expected);

	}

	@After
	public void tearDown() throws Exception
	{
	}

	@Before
	public void setUp() throws Exception
	{
	}
}
