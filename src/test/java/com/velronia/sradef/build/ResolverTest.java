package com.velronia.sradef.build;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Password-policy check, in the call forms the login handlers use */
public class ResolverTest {

	@Test
	public void rulesRejectWeakAndAcceptStrongPasswords() {
		Resolver r = new Resolver();
		int rules = Resolver.FLAG_LENGTH_8 | Resolver.FLAG_UPPER | Resolver.FLAG_LOWER | Resolver.FLAG_DIGIT;
		assertNull(r.resolve("Abcdefg1", rules));
		assertNotNull(r.resolve("Abc1", rules));
		assertNotNull(r.resolve("abcdefg1", rules));
		assertNotNull(r.resolve("ABCDEFG1", rules));
		assertNotNull(r.resolve("Abcdefgh", rules));
		assertNotNull(r.check("Abcdefg1xy", rules | Resolver.FLAG_LENGTH_12));
	}
}
