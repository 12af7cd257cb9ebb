package com.velronia.util;

import com.velronia.regex.RegexUtil;
import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

/**
 * 
 * Reads the tail end of a text file.
 *
 */
public class TailReader {

	private File file;
	
	public static void main(String[] args) {
		TailReader tr = new TailReader(StringDecoder.decode(""));
		long begin = System.currentTimeMillis();
		String result = tr.readTail(20, null, false);
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - begin) + StringDecoder.decode(""));
		System.out.println(result);
	}
	
	public String readTail(int count, String pattern, boolean trim) {
		return readLastLines(count, pattern, trim, null);
	}
	/**
	 * @param count the number of lines to read from the most recent (bottom of the file) to earlier (upward in the file)
	 * @param pattern if provided, then only the lines matching it will be selected
	 * @param trim if set, then each kept line is passed through FileUtils2.trimLine
	 * @param result if not null, receives the selected lines in file order
	 */
	public String readLastLines(int count, String pattern, boolean trim, List<String> result) {
		boolean trimLines = trim;
		final int nLines = count;
		String[] lines = new String[nLines];
		int idx = 0;

		LineNumberReader reader;
		try {
			reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
			String line;
			while ((line = reader.readLine()) != null) {
				if (pattern == null || pattern.length() == 0 || RegexUtil.find2(line, pattern)) {
					if (idx >= nLines) 
						idx = 0;
					lines[idx++] = line;
				}
			}
			reader.close();
			
			if (trimLines) {
				for (int i = 0; i < lines.length; i++) {
					lines[i] = FileUtils2.trimLine(lines[i]);
				}
			}
			
			StringBuffer sb = new StringBuffer(32000);
			for (int i = idx; i < lines.length; i++) {
				if (lines[i] != null) { 
					sb.append(lines[i]).append(FileUtils2.LINE_SEPARATOR);
					if (result != null)
						result.add(lines[i]);
				}
			}
			for (int i = 0; i < idx; i++) {
				if (lines[i] != null) {
					sb.append(lines[i]).append(FileUtils2.LINE_SEPARATOR);
					if (result != null)
						result.add(lines[i]);
				}
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			return "" + file.getAbsolutePath() + StringDecoder.decode("");
		} catch (IOException e) {
			return "" + e.getMessage();
		}
	}
	
	public TailReader(File file) {
		this.file = file;
	}
	
	public TailReader(String name) {
		this.file = new File(name);
	}
}
