package com.velronia.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces text in strings and files: plain tokens, or the values of named HTML attributes */
public class FileReplacer {

	public String replaceTokens(String text, String token, String replacement) {
		// Literal replacement of every occurrence; no regular expression.
		return text.replace(token, replacement);
	}

	public void replaceInFile(File file, String token, String replacement) throws IOException {
		write(file, replaceTokens(FileUtils2.readFile(file), token, replacement));
	}

	/** Sets every attribute whose name is a key of the properties to that key's value */
	public void replaceInHtmlAttributes(File file, Properties values) throws IOException {
		String html = FileUtils2.readFile(file);
		for (String name : values.stringPropertyNames()) {
			// Matches only quoted values after whitespace, the name ignoring case: name='a'
			// becomes name="new"; unquoted values are left alone.
			Pattern p = Pattern.compile("(\\s" + Pattern.quote(name) + "\\s*=\\s*)(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE);
			// quoteReplacement keeps $ and \ in the value literal.
			html = p.matcher(html).replaceAll("$1\"" + Matcher.quoteReplacement(values.getProperty(name)) + "\"");
		}
		write(file, html);
	}

	private void write(File file, String text) throws IOException {
		if (!FileUtils2.writeFile(file, text)) {
			throw new IOException("cannot write " + file);
		}
	}
}
