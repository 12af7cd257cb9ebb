/*
 * Does IPv4 address arithmetic and host-pattern matching. parseAddress turns four-octet text into
 * a long holding the 32-bit value, and formatAddress turns it back. The instance methods build
 * masks with prefixMask, combine them with the address by AND, OR and a 32-bit NOT, then format
 * the result. Most of them return a decoded error text instead of throwing when parsing fails. The
 * static matchesHost and expandPattern handle trailing-wildcard, CIDR and wildcard patterns.
 */
package com.velronia.cache2;

import com.velronia.codec.CidrRange;
import com.velronia.codec.SubnetMask;
import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

public class PatternMatcher {
	/**
	 * Passed to StringDecoder.decode for the separators, markers and error texts used here.
	 */
	private static final String EMPTY = "";

	/**
	 * Masks ip to its network address. Octets 192,168,5,77 with bits 24 use the mask 0xFFFFFF00
	 * and give 192,168,5,0.
	 */
	public String networkAddress(String ip, int bits) {
		return applyMask(ip, prefixToMask(bits));
	}
	
	/**
	 * Values outside 1..32 return the number followed by a decoded suffix. Otherwise the mask is
	 * inverted: 24 gives 0,0,0,255, and 32 inverts to 0, which comes back as formatAddress's
	 * zero-case text.
	 */
	public String prefixToWildcard (int bits) {
		if (bits > 32 || bits <= 0 ) {
			return bits + StringDecoder.decode(EMPTY);
		}
		return wildcardMask(prefixToMask(bits));	
	}

	/**
	 * Returns (ip AND mask) + 1, the first host, so 192,168,5,77 with bits 24 gives 192,168,5,1. A
	 * /32 returns ip unchanged.
	 */
	public String nextNetwork(String ip, int bits) {
		if (bits == 32) {
			return ip;
		}
		try {
			long addr = parseAddress(ip);
			long mask = prefixMask(bits);
			long net = bitwiseAnd(addr, mask);
			return formatAddress(net + 1);
		} catch (ServiceException e) {
			return StringDecoder.decode(EMPTY);
		}
	}
	/**
	 * Parses the results of nextNetwork and lastAddress and counts the addresses between them
	 * inclusive. A /24 gives 254 - 1 + 1 = 254, a /32 gives 1, and a /31 gives 0 because the last
	 * address is one below the first. A parse failure gives 0.
	 */
	public long rangeSize(String bgpNet, int mbits) {
		String s = nextNetwork(bgpNet, mbits);
		String e = lastAddress(bgpNet, mbits);
		try {
			return parseAddress(e) - parseAddress(s) + 1;
		} catch (ServiceException e1) {
			return 0L;
		}
	}
	/**
	 * Shifts 32 one-bits left by 32 - bits and keeps the low 32. Bits 24 shifts by 8 and gives
	 * 0xFFFFFF00 = 4294967040. Bits outside 1..32 give an all-zero mask.
	 */
	public long prefixMask(int bits) {
		if (bits > 32 || bits <= 0 ) {
			return 0L;
		}
		long m = 0xffffffffL; //  4,294,967,295L
		long q  = 32 - bits;
		m = m << q;
		return (m & 0XFFFFFFFFL);
	}
	private String applyMask(String ipAddress, String mask) {
		try {
			long addr = parseAddress(ipAddress);
			long netMask = parseAddress(mask);
			long netAddress = bitwiseAnd(addr, netMask);
			return formatAddress(netAddress);
		} catch (ServiceException e) {
			return StringDecoder.decode(EMPTY);
		}
	}
	
	/**
	 * The checks run in order and the first one that applies decides. A trailing-wildcard pattern
	 * is compared as a prefix. When the property holds the chosen value, CidrRange handles every
	 * other pattern. Otherwise a pattern with '/' goes to SubnetMask, then FileUtils2 wildcards
	 * are tried, then a case-insensitive exact match. Null input, or an IllegalArgumentException,
	 * gives false.
	 */
	public static boolean matchesHost(String ip, final String patternStr) {
		if (patternStr == null || ip == null) {
			return false;
		}
		try {
			String pattern = patternStr;
			// d.d.d.* case
			if (pattern.endsWith(StringDecoder.decode(EMPTY))) {
				pattern = pattern.substring(0, pattern.indexOf('*'));
				return ip.startsWith(pattern);
			}
			// The property is read on each call, so a change at runtime takes effect on the next
			// match.
			String IPV6 = System.getProperty(StringDecoder.decode(EMPTY), StringDecoder.decode(EMPTY));
			if (IPV6.equals(StringDecoder.decode(EMPTY))) {
				CidrRange cr = new CidrRange(pattern);
				return cr.matches(ip);
			}
			if (pattern.indexOf('/') > 0) {
				try {
					SubnetMask mask = new SubnetMask(pattern);
					mask.setInclusive(true);
					SubnetMask.Info cr = mask.createInfo();
					return cr.contains(ip);
				} catch (Exception e) {
					PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode(EMPTY) + pattern + StringDecoder.decode(EMPTY) + e.getMessage());
					return false;
				}
			}

			if (FileUtils2.hasWildcard(pattern)) {
				return FileUtils2.wildcardMatches(ip, pattern);
			}
			return ip.equalsIgnoreCase(pattern);
		} catch (java.lang.IllegalArgumentException e) {
			return false;
		}
	}
	/**
	 * A trailing-wildcard pattern becomes exactly four parts joined by a decoded separator. Any
	 * part that comes back empty gets nothing when lower is true and a decoded fill text
	 * otherwise. A '/' pattern gives its first host when lower is true and its last host
	 * otherwise. Any other pattern is returned as is.
	 */
	public static String expandPattern(String pattern, boolean lower) {
		if (pattern == null) return null;
		if (pattern.endsWith(StringDecoder.decode(EMPTY))) {   // a.b.c.*
			ArgumentTokenizer at = new ArgumentTokenizer(pattern.substring(0, pattern.length() - 1), '.', true);
			StringBuffer sb = new StringBuffer();
			int count = 4;
			String s;
			for (int i = 0; i < count; i++) {
				if (i > 0) sb.append(StringDecoder.decode(EMPTY));
				s = at.getToken(i);
				if (s.isEmpty()) {
					sb.append(lower ? "" : StringDecoder.decode(EMPTY));
				} else {
					sb.append(s);
				}
			}
			return sb.toString();
		} else if (pattern.indexOf('/') > 0) {
			try {
				SubnetMask mask = new SubnetMask(pattern);
				mask.setInclusive(true);
				SubnetMask.Info cr = mask.createInfo();
				return lower ? cr.firstHostText() : cr.lastHostText();
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode(EMPTY) + pattern + StringDecoder.decode(EMPTY) + e.getMessage());
				return StringDecoder.decode(EMPTY);
			}
		}
		return pattern;
	}
	/**
	 * Pads the hex form to 8 digits and reads it two digits at a time, so 0xC0A80500 becomes
	 * c0a80500 and then 192,168,5,0. Zero, and any value whose padded form is not 8 characters,
	 * return decoded texts instead of octets.
	 */
	public static String formatAddress(long n) {
		if (n == 0L) return StringDecoder.decode(EMPTY);
		String s = Long.toHexString(n);
		s = FileUtils2.padLeft(s, 8, '0');
		if (s.length() != 8) return StringDecoder.decode(EMPTY);
		StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(s.substring(0, 2), 16));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(s.substring(2, 4), 16));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(s.substring(4, 6), 16));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(s.substring(6, 8), 16));
		return sb.toString();
	}
	/**
	 * Sums the tokens as a*256^3 + b*256^2 + c*256 + d, so 192,168,5,77 gives 3221225472 +
	 * 11010048 + 1280 + 77 = 3232236877. Null, empty input or a count other than four tokens
	 * throws ServiceException. A non-numeric token raises NumberFormatException.
	 */
	public static long parseAddress(String ip) throws ServiceException {
		if (ip == null || ip.length() == 0) { 
			throw new ServiceException(StringDecoder.decode(EMPTY));
		}
		if (ip.contains(StringDecoder.decode(EMPTY))) {  // 1.1.* 1.2.a
			// Wildcards count as zero. Up to three decoded suffixes are then appended, one at a
			// time, until FileUtils2 accepts the text as IPv4.
			ip = ip.replace('*', '0');
			if (!FileUtils2.isIpv4Address(ip)) {
				ip = ip + StringDecoder.decode(EMPTY);
			}
			if (!FileUtils2.isIpv4Address(ip)) {
				ip = ip + StringDecoder.decode(EMPTY);
			}
			if (!FileUtils2.isIpv4Address(ip)) {
				ip = ip + StringDecoder.decode(EMPTY);
			}
			if (!FileUtils2.isIpv4Address(ip)) {
				throw new ServiceException(StringDecoder.decode(EMPTY));
			}
		}
		// Cuts off a prefix-length suffix so that only the address is tokenized.
		if (ip.indexOf('/') > 0) {
			ip = ip.substring(0, ip.indexOf('/'));
		}
		ip = ip.trim();
		StringTokenizer st = new StringTokenizer(ip, StringDecoder.decode(EMPTY));
		if (st.countTokens() != 4) { throw new ServiceException(StringDecoder.decode(EMPTY)); }
		long count = 0;
		for (int i = 3; i >= 0; i--) {
			double m = (Long.parseLong(st.nextToken()) * Math.pow((double) 256, (double) i));
			count += m;	
		}
		return count;
	}

	public String prefixToMask(int bits) {
		return formatAddress(prefixMask(bits));
	}

	/**
	 * Requires exactly 32 characters, read as four base-2 groups of 8, so 11000000 gives 192. Any
	 * other length returns the error text.
	 */
	public String binaryToDotted(String ip32) {
		if (ip32 == null || ip32.length() != 32) return StringDecoder.decode(EMPTY);
		StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(ip32.substring(0, 8), 2));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(ip32.substring(8, 16), 2));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(ip32.substring(16, 24), 2));
		sb.append(StringDecoder.decode(EMPTY));
		sb.append(Integer.parseInt(ip32.substring(24, 32), 2));
		return sb.toString();
	}
	private long bitwiseAnd(long ip, long mask) {
		return ip & mask;
	}
	/**
	 * XORs with 64 one-bits and keeps the low 32, so 0xFFFFFF00 becomes 0xFF.
	 */
	private long bitwiseNot32(long i) {
		long m = 0xffffffffffffffffL;
		long n = i ^ m;
		return n & 0XFFFFFFFFL;
	}
	/**
	 * Sets every host bit, so 192,168,5,77 with bits 24 gives 192,168,5,255. It catches any
	 * Exception, so non-numeric tokens also end in the error text.
	 */
	public String broadcastAddress(String ip, int bits) {
		try {
			long addr = parseAddress(ip);
			long mask = prefixMask(bits);
			long broadCast = addr | bitwiseNot32(mask);
			return formatAddress(broadCast);
		} catch (Exception e) {
			return StringDecoder.decode(EMPTY);
		}
	}
	/**
	 * On a parse failure it returns EMPTY itself, not its decoded form.
	 */
	private String wildcardMask(String dotted) {
		try {
			long n = parseAddress(dotted);
			long w = bitwiseNot32(n);
			return formatAddress(w);
		} catch (ServiceException e) {
			return EMPTY;
		}
	}

	public static long parseAddressLoose(String ip) throws ServiceException {
		if (ip == null || ip.length() == 0) {
			throw new ServiceException(StringDecoder.decode(EMPTY));
		}
		// only the first three octets contribute to the result
		ip = ip.trim();
		StringTokenizer st = new StringTokenizer(ip, StringDecoder.decode(EMPTY));
		if (st.countTokens() != 4) { throw new ServiceException(StringDecoder.decode(EMPTY)); }
		long count = 0;
		// The fourth token is counted but never parsed, so 192,168,5,77 gives 3232236800.
		for (int i = 3; i >= 1; i--) {
			double m = (Long.parseLong(st.nextToken()) * Math.pow((double) 256, (double) i));
			count += m;	
		}
		return count;

	}

	/**
	 * Returns the text form of the address found for name, or null when that address is IPv6 or
	 * the name cannot be resolved.
	 */
	public static String resolveIpv4(String name) {
		String ip = null;
		try {
			InetAddress i = InetAddress.getByName(name);
			if (i instanceof Inet6Address) {
				return null;
			}
			if (i instanceof Inet4Address) {
				ip = i.getHostAddress();
				return ip;
			}
		} catch (UnknownHostException e) {
		}
		return null;
	}
	/**
	 * Writes each token as 8 binary digits, with the delimiter between tokens but not after the
	 * last: 10,0,0,1 with "-" gives 00001010-00000000-00000000-00000001. Conversion failures are
	 * rethrown as ServiceException.
	 */
	public String dottedToBinary(String ipAddress, String delimiter) throws ServiceException {
		if (ipAddress == null || ipAddress.length() == 0) {
			throw new ServiceException(StringDecoder.decode(EMPTY));
		}
		StringTokenizer st = new StringTokenizer(ipAddress, StringDecoder.decode(EMPTY));
		if (st.countTokens() != 4) { throw new ServiceException(StringDecoder.decode(EMPTY)); }

		String s = EMPTY;
		int n = 0;
		try {
			for (int i = 0; i < 4; i++) {
				n = Integer.parseInt(st.nextToken());
				if (i == 3) {
					s += FileUtils2.padLeft(Integer.toBinaryString(n), 8, '0');
				} else {
					s += FileUtils2.padLeft(Integer.toBinaryString(n), 8, '0') + delimiter;
				}
			}
			return s;
		} catch (Exception e) {
			throw new ServiceException(StringDecoder.decode(EMPTY));
		}
	}
	/**
	 * A single ':' splits off a port that keeps its colon. The checks then run in order: an IP
	 * address comes back with its port, a comma list gives a random entry with the port, and
	 * multi-colon text comes back unchanged. Otherwise, if the DnsLookup result is IPv4 it comes
	 * back with the port, for example with :25 appended, and if not the host does.
	 */
	public String normalizeHostSpec(String host) {
		if (host == null) return null;
		String port = EMPTY;
		if (FileUtils2.countChar(host, ':') == 1) {  // port
			int k = host.indexOf(':');
			port = host.substring(k);
			host = host.substring(0, k);
		}
		if (FileUtils2.isIpAddress(host, true)) {   // ip addr
			return host + port;
		}
		if (host.indexOf(',') > 0) { 
			List<String> x = FileUtils2.splitList(host);
			// The chosen entry is returned without a DNS lookup.
			String chosen = x.get(FileUtils2.randomInt(0, x.size()-1));
			return chosen + port;
		}
		if (FileUtils2.countChar(host, ':') > 1) {        // IPv6
			return host;
		}
		// host
		String ip = DnsLookup.getInstance().lookupValue(null, host);
		if (FileUtils2.isIpv4Address(ip)) {
			return ip + port;
		}
		return host + port;		
	}
	/**
	 * Returns the broadcast address minus one, so 192,168,5,77 with bits 24 gives 192,168,5,254. A
	 * /32 returns ip unchanged.
	 */
	public String lastAddress(String ip, int bits) {
		if (bits == 32) {
			return ip;
		}
		try {
			long addr = parseAddress(ip);
			long mask = prefixMask(bits);
			long net = ( addr | bitwiseNot32(mask)) - 1L;
			return formatAddress(net);
		} catch (ServiceException e) {
			return StringDecoder.decode(EMPTY);
		}
	}
	
}
