package com.velronia.sradef.build;

/** Wraps text at word boundaries into lines of at most the given width (ContentIncluder's format tag) */
public class TextFormatter {

	private static TextFormatter instance = null;

	public static synchronized TextFormatter getInstance() {
		if (instance == null) {
			instance = new TextFormatter();
		}
		return instance;
	}

	/**
	 * A word longer than width stays whole on its own line. Example: "aa bb cc" at width 5 gives
	 * "aa bb\ncc". Empty text gives "", and null throws.
	 */
	public String format(String text, int width) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		int lineLength = 0;
		for (String word : text.trim().split("\\s+")) {
			if (lineLength > 0 && lineLength + 1 + word.length() > width) {
				out.append('\n');
				lineLength = 0;
			} else if (lineLength > 0) {
				out.append(' ');
				lineLength++;
			}
			out.append(word);
			lineLength += word.length();
		}
		return out.toString();
	}
}
