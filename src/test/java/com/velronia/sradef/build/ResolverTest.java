package com.velronia.sradef.build;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The password policy's rules (Resolver.check with the rule flags): each rule refuses a password that breaks it */
public class ResolverTest {

	@Test
	public void rulesRejectWeakAndAcceptStrongPasswords() {
		Resolver r = new Resolver();
		// Flags combine with |: at least 8 characters, an upper-case letter, a lower-case letter
		// and a digit.
		int rules = Resolver.FLAG_LENGTH_8 | Resolver.FLAG_UPPER | Resolver.FLAG_LOWER | Resolver.FLAG_DIGIT;
		// check returns null when every rule passes.
		assertNull(r.check("Abcdefg1", rules));
		// Each rejected password breaks exactly one rule: too short, no upper case, no lower case,
		// no digit, and then 10 characters under the 12-character rule.
		assertNotNull(r.check("Abc1", rules));
		assertNotNull(r.check("abcdefg1", rules));
		assertNotNull(r.check("ABCDEFG1", rules));
		assertNotNull(r.check("Abcdefgh", rules));
		assertNotNull(r.check("Abcdefg1xy", rules | Resolver.FLAG_LENGTH_12));
	}
}
