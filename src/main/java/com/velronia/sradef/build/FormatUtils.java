package com.velronia.sradef.build;

import com.velronia.util.FileUtils2;

import java.text.DateFormat;
import java.util.Date;

public class FormatUtils {
	public static String[] split(String expr) {
		return FileUtils2.split(expr);
	}

	public static String formatDate(long timestamp) {
		try {
			return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(timestamp));
		} catch (Exception iae) {
			iae.printStackTrace();
			return "";
		}
	}

	public static String formatSize(long sizeInByte) {
		return FileUtils2.formatSize(sizeInByte);
	}

	public static String replaceText(String source, String oldText, String newText) {
		return FileUtils2.replaceText(source, oldText, newText);
	}

	public static String toDisplay(long size) {
		return FileUtils2.toDisplay(size);
	}
}
