package com.velronia.util;

import com.velronia.cache2.PatternMatcher;
import com.velronia.license.log.PerfLog;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Helpers for the local network interfaces, their addresses and MAC addresses.
 */
public class NetworkUtils {

	private static final String emptyText = "";
	private static final String emptyValue = "";

	private final static boolean cachingEnabled = System.getProperty(StringDecoder.decode(""),
			StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

	private static String[] cachedAddresses = null;
	private static long cacheTime = 0L;

	/**
	 * Gets the name of the local host.
	 * 
	 * @param logErrors - whether a failure to resolve the local host is logged.
	 * @return - host name. If it cannot be resolved, returns <i><tt>Empty String</tt></i>
	 */
	public static String getLocalHostName(final boolean logErrors) {
		String value = emptyText;
		try {
			value = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			if (logErrors) {
				PerfLog.log3(PerfLog.ERROR, emptyValue, StringDecoder.decode("") + e.getMessage());
			}
		}
		return value;
	}

	/**
	 * Returns the addresses of all network interfaces.
	 * 
	 * @return String array containing all addresses, or null if the interfaces cannot be listed. When caching is enabled, a result
	 *         collected less than an hour ago is returned again.
	 */
	public static String[] getLocalAddresses() {
		// Reuse the cached result when caching is enabled
		String[] cachedValue = cachedAddresses;
		if (cachedValue != null) {
			if (cachingEnabled) {
				if (cacheTime > System.currentTimeMillis() - 1 * 60 * 60 * 1000) {
					return cachedValue; // the max is 1 hour
				}
			}
		}

		cachedValue = collectAddresses(false, false, false, 0);
		cachedAddresses = cachedValue;
		cacheTime = System.currentTimeMillis();
		return cachedValue;
	}

	/**
	 * @param ip - ip address - to convert to an integer. Basically it is 32 bit unsigned integer.
	 * @return - converted value. Malformed input throws.
	 */
	public static long ipToLong(final String ip) {
		final ArgumentTokenizer tk = new ArgumentTokenizer(ip, StringDecoder.decode(""));
		return 0x1000000L * Long.parseLong(tk.token(0)) + 0x10000L * Long.parseLong(tk.token(1)) + 0x100L * Long.parseLong(tk.token(2)) + Long.parseLong(tk.token(3));
	}

	/**
	 * Runs an interface listing command and collects the second token of every matching line.
	 * 
	 * @return the collected values; an empty list if the command fails or prints nothing.
	 */
	private static List<String> listCommandAddresses() {
		final ProcessRunner runner = new ProcessRunner();
		final StringBuffer stdout = new StringBuffer();
		final int retVal = runner.execute(new String[] { StringDecoder.decode(""), StringDecoder.decode("") }, stdout, null);
		if (retVal < 0 || stdout.length() == 0) {
			return new ArrayList<String>(1);
		}
		final List<String> retList = new ArrayList<String>();
		final LineNumberReader lnr = new LineNumberReader(new StringReader(stdout.toString()));
		String s;
		ArgumentTokenizer tk;
		while (true) {
			try {
				if ((s = lnr.readLine()) == null) {
					break;
				}
				if (s.toLowerCase().indexOf(StringDecoder.decode("")) >= 0 || s.indexOf(StringDecoder.decode("")) >= 0) {
					tk = new ArgumentTokenizer(s, StringDecoder.decode(""));
					if (!FileUtils2.hasText(tk.token(1)) || tk.token(1).equals(StringDecoder.decode(""))) {
						continue;
					}
					retList.add(tk.token(1));
				}
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, emptyValue, StringDecoder.decode("") + e.getMessage());
			}
		}

		return retList;
	}

	/**
	 * @param ignoreLoopback - skip loopback interfaces.
	 * @param ignoreDown - skip interfaces that are currently down.
	 * @param ignorePTP - skip point-to-point interfaces.
	 * @param requestedVersion - 1 for IPv4 addresses only, 2 for IPv6 addresses only, any other value for addresses of any version.
	 * @return String array containing the collected addresses, or null if the interfaces cannot be listed.
	 */

	public static String[] collectAddresses(final boolean ignoreLoopback, final boolean ignoreDown, final boolean ignorePTP, final int requestedVersion) {
		final List<String> retList = new ArrayList<String>(10);
		try {
			final Enumeration<?> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				final NetworkInterface ni = (NetworkInterface) e.nextElement();
				final Enumeration<InetAddress> networkAddresses = ni.getInetAddresses();
				if (ni.isLoopback() && ignoreLoopback) {
					continue;
				}
				if (!ni.isUp() && ignoreDown) {
					continue;
				}
				if (ni.isPointToPoint() && ignorePTP) {
					continue;
				}
				while (networkAddresses.hasMoreElements()) {
					InetAddress ia = networkAddresses.nextElement();
					if (requestedVersion == 1) {
						if (ia instanceof Inet4Address) {
							retList.add(ia.getHostAddress());
						}
					} else if (requestedVersion == 2) {
						if (ia instanceof Inet6Address) {
							retList.add(ia.getHostAddress());
						}
					} else {
						retList.add(ia.getHostAddress());
					}
				}
			}
		} catch (SocketException se1) {
			return null;
		}
		return retList.toArray(new String[1]);
	}

	/**
	 * Gets the MAC address of the interface whose hardware address matches the given one.
	 * 
	 * @param macAddressToMatch - MAC address of interface to use. If empty, the first usable MAC address is returned.
	 * @return - the matching MAC address in upper case. If none matches, the result of {@link #getFirstMacAddress()}.
	 */
	public static String getMacAddress(final String macAddressToMatch) {
		if (macAddressToMatch == null || macAddressToMatch.trim().length() == 0) {
			return getFirstMacAddress();
		}

		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface current = interfaces.nextElement();
				byte[] addr = current.getHardwareAddress();
				if (addr != null) {
					final String macFromHex = DigestUtil.toHex(addr);
					if (macFromHex.equalsIgnoreCase(macAddressToMatch)) {
						return macFromHex.toUpperCase();
					}
				}
			}

		} catch (SocketException e) {
			PerfLog.log3(PerfLog.ERROR, emptyValue, e.getMessage());
		}

		// No interface matched; fall back to the first usable one
		return getFirstMacAddress();
	}

	/**
	 * Gets the host name of this machine without logging errors.
	 * 
	 * @return Host name, or an empty string if it cannot be resolved.
	 */
	public static String getHostName2() {
		return getLocalHostName(false);
	}

	/**
	 * @return - The first non-empty IPv4 address of an interface that is up and neither loopback nor point-to-point. Empty if there
	 *         is none.
	 */
	public static String getPrimaryAddress() {
		final String[] addresses = collectAddresses(true, true, true, 1);
		if (addresses == null) {
			return emptyValue;
		}

		for (int i = 0; i < addresses.length; i++) {
			if (FileUtils2.hasText(addresses[i])) {
				return addresses[i];
			}
		}

		return emptyValue;
	}

	/**
	 * @param find - the address to check; a zone identifier is ignored.
	 * @return true if the address is a wildcard or loopback address or one of the addresses of this machine.
	 */
	public static boolean isLocalAddress(String find) {
		if (find == null || find.trim().length() < 1) {
			return false;
		}

		// Strip the zone identifier
		final int index = find.indexOf('%');
		if (index > 0) {
			find = find.substring(0, index);
		}

		InetAddress ia = null;
		try {
			ia = InetAddress.getByName(find);
			if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}

		// Empty or prefixed addresses count as local
		if (find.equals(emptyValue) || find.startsWith(StringDecoder.decode(""))) {
			return true;
		}

		final String[] addresses = getLocalAddresses();
		if (addresses == null) {
			return false;
		}

		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].equals(find)) {
				return true;
			}

			// Compare the strings without the zone identifier which represents a network interface index
			// for ex:
			// 0:0:0:0:0:0:0:1%lo0
			// fe80:0:0:0:0:0:c0a8:17%en0
			final int lindex = addresses[i].indexOf(':');
			final int rindex = addresses[i].indexOf('%');

			if (lindex >= 0 && rindex > 0) {
				final String sub = addresses[i].substring(0, rindex);
				if (sub.equalsIgnoreCase(find)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the subnet masks of all non-loopback interface addresses, computed from their network prefix lengths.
	 * 
	 * @return A list containing the subnet masks.
	 */
	public static List<String> getSubnetPrefixes() {
		final List<String> values = new ArrayList<String>();
		try {
			final Enumeration<?> enm = NetworkInterface.getNetworkInterfaces();
			while (enm.hasMoreElements()) {

				final NetworkInterface networkInterface = (NetworkInterface) enm.nextElement();
				for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
					// Ignore loop back address but collect the rest.
					if (address.getAddress().isLoopbackAddress()) {
						continue;
					}
					short prefix = address.getNetworkPrefixLength();
					PatternMatcher patternMatcher = new PatternMatcher();
					String subnet = patternMatcher.prefixToMask(prefix).trim();
					if (FileUtils2.hasText(subnet) && !subnet.equals(StringDecoder.decode(""))) {
						values.add(patternMatcher.prefixToMask(prefix));
					}
				}

			}
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, emptyValue, StringDecoder.decode("") + e.getMessage());
		}

		return values;
	}

	/**
	 * Runs an interface listing command and collects the text after the first colon of every matching line.
	 * 
	 * @return the collected values; an empty list if the command fails or prints nothing.
	 */
	private static List<String> listCommandValues() {
		final ProcessRunner runner = new ProcessRunner();
		final StringBuffer stdout = new StringBuffer();
		final int retVal = runner.execute(StringDecoder.decode(""), stdout, null);
		if (retVal < 0 || stdout.length() == 0) {
			return new ArrayList<String>(1);
		}
		final List<String> retList = new ArrayList<String>();
		final LineNumberReader lnr = new LineNumberReader(new StringReader(stdout.toString()));
		String s;
		while (true) {
			try {
				if ((s = lnr.readLine()) == null) {
					break;
				}

				if (s.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					final int index = s.indexOf(':');
					if (index > 0) {
						final String value = s.substring(index + 1).trim();
						retList.add(value);
					}
				}
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, emptyValue, StringDecoder.decode("") + e.getMessage());
			}
		}

		return retList;
	}

	/**
	 * Tells whether the address is local, a wildcard or loopback address, or inside one of the internal ranges.
	 */
	public static boolean isInternalAddress(String ip) {
		if (ip == null) {
			return false;
		}
		if (ip.trim().length() == 0) {
			return false;
		}
		if (ip.toLowerCase().startsWith(StringDecoder.decode(""))) {
			return true;
		}

		try {
			final InetAddress ia = InetAddress.getByName(ip);
			if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}

		if (ip.startsWith(StringDecoder.decode("")) || ip.startsWith(StringDecoder.decode(""))) {
			return true;
		}

		try {
			final long fromip = ipToLong(StringDecoder.decode(""));
			final long toip = ipToLong(StringDecoder.decode(""));
			final long theip = ipToLong(ip);
			return (fromip <= theip && toip >= theip);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Resolves the empty host name.
	 * 
	 * @return the resolved address, or null if it cannot be resolved.
	 */
	public static InetAddress getAnyLocalAddress() {
		try {
			return InetAddress.getByName(emptyText);
		} catch (UnknownHostException e) {
			PerfLog.log3(PerfLog.ERROR, emptyValue, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	/**
	 * @param selectedHost the address to mark in the report.
	 * @return A string to show to administrator
	 */
	public static String describeAddress(String selectedHost) {
		return buildAddressReport(selectedHost, true);
	}

	/**
	 * Returns addresses gathered from running an operating system specific command that lists interface information.
	 * 
	 * @return the collected addresses; an empty list on an unsupported operating system.
	 */
	public static List<String> listOsAddresses() {
		if (OperatingSystem.isWindows()) {
			return listCommandValues();
		}
		if (OperatingSystem.isLinux() || OperatingSystem.isMacOs()) {
			return listCommandAddresses();
		}
		if (OperatingSystem.isUnix()) {
			return listCommandAddresses();
		}
		return new ArrayList<String>(1);
	}

	/**
	 * Builds a report of the local addresses, marking the given one.
	 * 
	 * @param alternate the address to mark; it is appended when it is not one of the local addresses.
	 * @param showArchitecture whether the report starts with an extra leading section.
	 * @return whole report
	 */
	public static String buildAddressReport(String alternate, boolean showArchitecture) {

		boolean skipArchitecture = showArchitecture;
		boolean found = false;

		final String[] addresses = NetworkUtils.getLocalAddresses();
		final StringBuffer stringBuffer = new StringBuffer(512);

		if (skipArchitecture) {
			if (alternate == null || alternate.trim().length() == 0) {
				stringBuffer.append(StringDecoder.decode(""));
				found = true;
			} else {
				stringBuffer.append(StringDecoder.decode(""));
			}
		}

		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				// For Selected Host!
				if (alternate != null && addresses[i].equals(alternate)) {
					stringBuffer.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode(""));
					found = true;
				} else { // For the rest!
					stringBuffer.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode(""));
				}
			}
		}

		if (!found && alternate != null) {
			stringBuffer.append(StringDecoder.decode("")).append(alternate).append(StringDecoder.decode("")).append(alternate).append(StringDecoder.decode(""));
		}

		return stringBuffer.toString();
	}

	public static void main(String[] args) {
		getLocalAddresses();
	}

	/**
	 * Gets the MAC address of the first interface that is up and neither loopback, point-to-point nor virtual, and has a hardware
	 * address.
	 * 
	 * @return the MAC address in upper case, or an empty string if there is none.
	 */
	public static String getFirstMacAddress() {
		String retVal = emptyValue;
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface current = interfaces.nextElement();

				if (current.isLoopback()) {
					PerfLog.log3(PerfLog.DEBUG, emptyValue, StringDecoder.decode("") + current.getName() + StringDecoder.decode(""));
					continue;
				}

				if (current.isPointToPoint()) {
					PerfLog.log3(PerfLog.DEBUG, emptyValue, StringDecoder.decode("") + current.getName() + StringDecoder.decode(""));
					continue;
				}

				if (!current.isUp()) {
					PerfLog.log3(PerfLog.DEBUG, emptyValue, StringDecoder.decode("") + current.getName() + StringDecoder.decode(""));
					continue;
				}

				if (current.isVirtual()) {
					PerfLog.log3(PerfLog.DEBUG, emptyValue, StringDecoder.decode("") + current.getName() + StringDecoder.decode(""));
					continue;
				}

				byte[] addr = current.getHardwareAddress();
				if (addr != null) {
					return DigestUtil.toHex(addr).toUpperCase();
				}
			}

		} catch (SocketException e) {
			PerfLog.log3(PerfLog.ERROR, emptyValue, e.getMessage());
		}

		return retVal;
	}

	public static String getHostName() {
		return getHostName2();
	}

	/** Requests from this machine's own addresses are trusted. */
	public static boolean isTrustedAddress(String ip) {
		return isLocalAddress(ip);
	}

	public static String formatAddress(String selectedHost) {
		return describeAddress(selectedHost);
	}

	/** @return true when the text is a literal IPv4 or IPv6 address, not a host name */
	public static boolean isIpAddress(String text) {
		if (text == null || !text.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.%]*")) {
			return false;
		}
		try {
			InetAddress.getByName(text);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** @return true for an IPv6 link-local, site-local or unique local address */
	public static boolean isLocalIpv6Address(String ip) {
		if (ip == null || ip.indexOf(':') < 0 || !isIpAddress(ip)) {
			return false;
		}
		try {
			InetAddress ia = InetAddress.getByName(ip);
			return ia.isLinkLocalAddress() || ia.isSiteLocalAddress() || (ia.getAddress()[0] & 0xfe) == 0xfc;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
