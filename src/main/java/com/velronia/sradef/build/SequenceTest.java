/*
 * Tests Resolver.resolve with its second argument fixed at 31: four decoded inputs must yield a
 * value and five must yield null.
 */
package com.velronia.sradef.build;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class SequenceTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testSequenceAssertions() {

		int tab = 31;
		Resolver r = new Resolver();
		// Each assertion calls resolve twice with the same arguments; the first result is the
		// failure message and the second is the value checked.
		Assert.assertNotNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNotNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNotNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNotNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));

		// When one of these fails, the message is the unexpected non-null result itself, which
		// shows what resolve returned.
		Assert.assertNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));
		Assert.assertNull(r.resolve(StringDecoder.decode(""), tab), r.resolve(StringDecoder.decode(""), tab));

	}

}
