package com.velronia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitOpsTest {

	/** The option flags of the settings and user stores: set, test, clear and toggle (sets unless all are set) leave the other bits alone. */
	@Test
	public void flagsChangeOnlyTheirOwnBits() {
		int o = BitOps.setIntBits(0x10, 0x03);
		// 0x10 | 0x03 = 0x13.
		assertEquals(0x13, o);
		assertTrue(BitOps.hasIntBits(o, 0x03));
		// hasIntBits needs every bit of the mask, and 0x04 is not set in 0x13.
		assertFalse(BitOps.hasIntBits(o, 0x04));
		assertEquals(0x11, BitOps.clearIntBits(o, 0x02));
		// Only part of 0x06 is set in 0x13 (0x02 but not 0x04), so toggle sets both bits: 0x17.
		assertEquals(0x17, BitOps.toggleIntBits(o, 0x06));
		// All of 0x06 is set in 0x17, so toggle clears it: 0x11.
		assertEquals(0x11, BitOps.toggleIntBits(0x17, 0x06));
		// Bit 40 checks the long versions beyond the width of an int.
		assertTrue(BitOps.hasLongBits(1L << 40 | 1L, 1L << 40));
		assertEquals(1L, BitOps.clearLongBits(1L << 40 | 1L, 1L << 40));
	}
}
