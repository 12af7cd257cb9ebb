/*
 * Checks that pickRotating splits the list at the separator and returns its items in turn, with a
 * separate position for each key on the shared instance.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoundRobinPickerTest {

	@Test
	public void eachKeyCyclesThroughItsListOnItsOwn() {
		RoundRobinPicker p = RoundRobinPicker.getInstance();
		String[] seen = new String[4];
		for (int i = 0; i < 4; i++)
			seen[i] = p.pickRotating("feeds", "a;b;c", ";");
		assertEquals("a b c a", String.join(" ", seen));
		assertEquals("x", p.pickRotating("other", "x;y", ";"));
		assertEquals("only", p.pickRotating("feeds", "only", ";"));
	}
}
