/*
 * Parses an IPv4 address with a prefix length, or an address with a dotted mask, into 32-bit ints,
 * and derives the mask, network and broadcast values once in parseCidr. createInfo returns an
 * object that reads those fields live to report host ranges, counts and membership. Because of
 * this, calling setInclusive after createInfo also changes the results of existing Info objects.
 * With inclusive false, the network and broadcast addresses are left out of the host range.
 */
package com.velronia.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class SubnetMask {

	private int address = 0;
	private int hostMask = 0;
	private static final int bitWidth = 32;
	private int networkAddress = 0;
	private int broadcastAddress = 0;
	private boolean inclusive = false;

	private final static String blankLabel = "";
	private final static Pattern addressPattern = Pattern.compile(blankLabel);
	private final static String blankText = "";
	private final static Pattern cidrPattern = Pattern.compile(blankText);

	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public SubnetMask(String label) {
		parseCidr(label);
	}

	public SubnetMask(String address, String maskText) {
		parseCidr(joinAddressAndMask(address, maskText));
	}

	/**
	 * The range a mask stands for, as createInfo hands it out.
	 */
	public abstract static class Info {
		public abstract String firstHostText();

		public abstract String lastHostText();

		public abstract boolean contains(String addressText);
	}

	public final Info createInfo() {
		// Info declares only firstHostText, lastHostText and contains, so the other public methods
		// here cannot be reached through an Info reference.
		return new Info() {
			public String addressText() {
				return joinOctets(toOctets(addressValue()));
			}

			public String addressWithMaskText() {
				return joinAddressAndMask(addressText(), joinOctets(toOctets(hostMaskValue())));
			}

			public String hostMaskText() {
				return joinOctets(toOctets(hostMaskValue()));
			}

			public String networkAddressText() {
				return joinOctets(toOctets(networkAddressValue()));
			}

			public String broadcastAddressText() {
				return joinOctets(toOctets(broadcastAddressValue()));
			}

			public int parseAddressValue(String addressText) {
				return parseAddress(addressText);
			}

			public String firstHostText() {
				return joinOctets(toOctets(firstHostValue()));
			}

			public String lastHostText() {
				return joinOctets(toOctets(lastHostValue()));
			}

			public int hostCount() {
				// Example: a /24 gives 255 - 0 - 1 = 254 hosts, or 256 when inclusive. A /32 gives
				// -1, which is clamped to 0.
				int count = broadcastAddressValue() - networkAddressValue() + (inclusive ? 1 : -1);

				if (count < 0)
					count = 0;

				return count;
			}

			public String[] hosts() {
				String[] hosts = new String[hostCount()];

				if (hosts.length == 0) {
					return hosts;
				}

				int i = 0;

				for (int j = firstHostValue(); j <= lastHostValue(); j++) {
					hosts[i++] = joinOctets(toOctets(j));
				}

				return hosts;
			}

			public boolean contains(String addressText) {
				return inRange(parseAddress(addressText));
			}

			@Override
			public String toString() {

				StringBuilder buffer = new StringBuilder();

				buffer.append(StringDecoder.decode("")).append(addressWithMaskText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(hostMaskText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(networkAddressText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(broadcastAddressText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(firstHostText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(lastHostText()).append(StringDecoder.decode(""));
				buffer.append(StringDecoder.decode("")).append(hostCount()).append(StringDecoder.decode(""));

				return buffer.toString();

			}

			private boolean inRange(int address) {
				int offset = address - firstHostValue();
				return offset >= 0 && offset <= lastHostValue() - firstHostValue();
			}

			private int hostMaskValue() {
				return hostMask;
			}

			// Non-inclusive ranges drop both ends. For /31 and /32 the span is 1 or 0, so the
			// first and last host both come back as 0.
			private int lastHostValue() {
				if (inclusive)
					return broadcastAddressValue();

				if (broadcastAddressValue() - networkAddressValue() > 1)
					return broadcastAddressValue() - 1;

				return 0;
			}

			private int firstHostValue() {
				if (inclusive)
					return networkAddressValue();
				if (broadcastAddressValue() - networkAddressValue() > 1)
					return networkAddressValue() + 1;

				return 0;
			}

			private int networkAddressValue() {
				return networkAddress;
			}

			private int broadcastAddressValue() {
				return broadcastAddress;
			}

			private int addressValue() {
				return address;
			}

		};
	}

	public boolean isInclusive() {
		return inclusive;
	}

	/**
	 * The lower bound is exclusive and the upper inclusive. So (-1, 255) admits octets 0 to 255,
	 * and (0, 32) admits prefix lengths 1 to 32.
	 */
	private int checkRange(int value, int min, int max) {
		if (value > min && value <= max) {
			return value;
		}

		throw new IllegalArgumentException(StringDecoder.decode("") + value + StringDecoder.decode("") + min
				+ StringDecoder.decode("") + max + StringDecoder.decode(""));
	}

	private String joinOctets(int[] octets) {
		StringBuilder buffer = new StringBuilder();

		int i = 0;
		for (i = 0; i < octets.length; i++) {
			buffer.append(octets[i]);
			if (i != octets.length - 1) {
				buffer.append(StringDecoder.decode(""));
			}
		}

		return buffer.toString();
	}

	private String joinAddressAndMask(String addressText, String maskText) {
		return addressText + blankLabel + bitCount(parseAddress(maskText));
	}

	private void parseCidr(String label) {
		Matcher matcher = cidrPattern.matcher(label);
		if (matcher.matches()) {

			address = parseOctets(matcher);

			int bitCount = checkRange(Integer.parseInt(matcher.group(5)), 0, bitWidth);

			for (int i = 0; i < bitCount; i++) {
				hostMask |= 1 << bitWidth - 1 - i;
			}

			networkAddress = address & hostMask;
			broadcastAddress = networkAddress | ~hostMask;
		} else {
			throw new IllegalArgumentException(StringDecoder.decode("") + label + StringDecoder.decode(""));
		}
	}

	private int parseAddress(String address) {
		Matcher matcher = addressPattern.matcher(address);
		if (matcher.matches()) {
			return parseOctets(matcher);
		}
		throw new IllegalArgumentException(StringDecoder.decode("") + address + StringDecoder.decode(""));
	}

	private int parseOctets(Matcher matcher) {
		int address = 0;

		for (int i = 1; i <= 4; i++) {
			int thisOctet = (checkRange(Integer.parseInt(matcher.group(i)), -1, 255) & 0xff) << 8 * (4 - i);

			address = address | thisOctet;
		}

		return address;
	}

	private int[] toOctets(int value) {
		int[] octets = new int[4];

		for (int i = 3; i >= 0; i--) {
			// The unsigned shift keeps the sign bit from spreading, so 0xC0A80101 splits into 192,
			// 168, 1, 1, with octets[0] as the top byte.
			octets[i] |= value >>> 8 * (3 - i) & 0xff;
		}

		return octets;
	}

	// Counts the set bits of the value
	int bitCount(int u) {
		// Masking while widening keeps a negative int from sign-extending into the upper bits.
		long uLong = u & 0xffffffffL;
		final long c1 = 0x55555555; // 01010101
		final long c2 = 0x33333333; // 00110011
		final long c3 = 0x0f0f0f0f; // 00001111
		// Each step adds neighbouring counts: first in 2-bit pairs, then in 4-bit nibbles, then in
		// bytes. The last two shifts add the bytes together.
		uLong = uLong - ((uLong >>> 1) & c1);
		uLong = (uLong & c2) + ((uLong >>> 2) & c2);
		uLong = (uLong + (uLong >>> 4)) & c3;
		uLong = uLong + (uLong >>> 8);
		uLong = uLong + (uLong >>> 16);
		// The total is at most 32, so six bits hold it, and the partial sums left in the higher
		// bits are dropped. For example, 0xFFFFFF00 gives 24.
		return (int) uLong & 0x3f;
	}

}
