/*
 * Checks that OAuthConfig resolves a configuration file that exists and that its client secret
 * equals a decoded expected string. setUp and tearDown do nothing.
 */
package com.velronia.sradef.config;

import unnamed.StringDecoder;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigFileTest {
	
	@Test
	public void testConfigFilePath() {
		Assert.assertTrue(OAuthConfig.getInstance().getConfigFile().exists());
		Assert.assertEquals(StringDecoder.decode(""), OAuthConfig.getInstance().getClientSecret());
	}

	@After
	public void tearDown() throws Exception {
		
	}

	@Before
	public void setUp() throws Exception {
		
	}

	
}
