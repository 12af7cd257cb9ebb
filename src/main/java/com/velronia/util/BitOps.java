package com.velronia.util;

/**
 * Bit level operations on int and long values.
 */

public class BitOps {

	/**
	 * Clear out the supplied bit fields
	 * 
	 * @param orig
	 * @param clear
	 * @return
	 */
	public static long clearLongBits(long orig, long clear) {
		return orig & ~clear;
	}

	/**
	 * Does the int contain the supplied bit set?
	 * 
	 * @param options
	 * @param marker
	 * @return
	 */
	public static boolean hasIntBits(int options, int marker) {
		if ((options & marker) != marker) {
			return false;
		}
		return true;
	}

	/**
	 * Clear the supplied bits of this field
	 * 
	 * @param options
	 * @param marker
	 * @return
	 */
	public static int clearIntBits (int options, int marker) {
		return options & (~marker);
	}
	
	/**
	 * Flip all bits
	 * 
	 * @param o
	 * @return
	 */
	public static int invertInt(int o) {
		return ~o;
	}
	/**
	 * For example if you call hasBits(0x01 | 0x02 | 0x04 | 0x08, 0x1000) this method will return false
	 * @param options The bits to check in
	 * @param marker A bit (or bits) to check for
	 * @return
	 */
	public static boolean hasLongBits(long options, long marker) {
		if ((options & marker) != marker) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the bit(s)
	 * 
	 * @param todo
	 * @param bits
	 * @return
	 */
	public static int setIntBits(int todo, int bits) {
		return todo |= bits;
	}

	/**
	 * Clears the bits if all of them are set, else sets them
	 * 
	 * @param options
	 * @param marker
	 * @return
	 */
	public static int toggleIntBits(int options, int marker) {
		if (hasIntBits(options, marker)) {
			return clearIntBits(options, marker);
		}
		return setIntBits(options, marker);
	}

	/**
	 * Clears the bits if all of them are set, else sets them
	 * 
	 * @param options
	 * @param marker
	 * @return
	 */
	public static long toggleLongBits(long options, long marker) {
		if (hasLongBits(options, marker)) {
			return clearLongBits(options, marker);
		}
		return setLongBits(options, marker);
	}

	/**
	 * Sets the bit(s)
	 * 
	 * @param todo
	 * @param bits
	 * @return
	 */
	public static long setLongBits(long todo, long bits) {
		return todo |= bits;
	}

	/**
	 * Flip all bits
	 * 
	 * @param o
	 * @return
	 */
	public static long invertLong(long o) {
		return ~o;
	}


	public static long turnOn(long options, long bits) {
		return setLongBits(options, bits);
	}

	public static long turnOff(long options, long bits) {
		return clearLongBits(options, bits);
	}

	public static boolean isLongBitSet(long options, long marker) {
		return hasLongBits(options, marker);
	}
}
