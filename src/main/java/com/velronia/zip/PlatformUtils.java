package com.velronia.zip;

import com.velronia.util.FileUtils2;

public class PlatformUtils {

	/*
	 * Returns -1 if isSupportedPlatform is false, the number following the prefix
	 * if the system property starts with it, else 1000000
	 */
	public static int getConfiguredTimeout () {
		if (!isSupportedPlatform()) {
			return -1;
		}
		String property = System.getProperty(unnamed.A.F(""));
		if (property.startsWith(unnamed.A.F(""))) {
			return FileUtils2.toInt(property.substring(unnamed.A.F("").length()), -2);
		}
		return 1000000;
	}
	
	/*
	 * @return - False if the system property matches one of five values, else True
	 */
	public static boolean isSupportedPlatform() {
		String property = System.getProperty(unnamed.A.F(""));
		if (property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F(""))) {
			return false;
		}
		return true;
	}
	
	/*
	 * Returns true if we have a platform that supports UTF-8 encoding in zip files
	 * @return - False if the system property matches one of four values, else True
	 */
	public static boolean isKnownPlatform() {
		String property = System.getProperty(unnamed.A.F(""));
		if (property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F("")) || property.equals(unnamed.A.F(""))) {
			return false;
		}
		return true;
	}
	
	/*
	 * Creates a factory based on the platform
	 * @return - Utf8 based factory if isKnownPlatform, else default
	 */
	public static ZipStreamFactory createFactory() {
		if (PlatformUtils.isKnownPlatform()) {
			return new Utf8ZipStreamFactory();
		}
		return new DefaultZipStreamFactory();
	}
	
}
