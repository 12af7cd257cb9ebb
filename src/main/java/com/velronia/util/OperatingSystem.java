package com.velronia.util;

import org.apache.commons.lang.SystemUtils;

/**
 * Which operating system the program runs on.
 */
public class OperatingSystem {

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}

	public static boolean isMacOs() {
		return isMac();
	}

	public static boolean isLinux() {
		return SystemUtils.IS_OS_LINUX;
	}

	public static boolean isUnix() {
		return SystemUtils.IS_OS_UNIX;
	}

	/** @return the major and minor version of the system, as 6.1; 0 when unknown */
	public static double getVersion() {
		// Takes the leading digits and at most one dot group: "10.15.7" gives 10.15, "6.1 build"
		// gives 6.1, and no leading digit gives 0. As a double, "10.10" and "10.1" are the same
		// value.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+(\\.\\d+)?").matcher(SystemUtils.OS_VERSION == null ? "" : SystemUtils.OS_VERSION);
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}
}
