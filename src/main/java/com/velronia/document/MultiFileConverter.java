/*
 * Gathers text from every matching file found under the unpacked directory and appends each file's
 * content followed by CRLF.
 */
package com.velronia.document;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class MultiFileConverter extends DocumentConverter {

	@Override
	protected boolean extractText(File dir, StringBuffer buff, ConvertResult result) {
		
		List<File> fList = new ArrayList<File>();
		// If no file matches, the result is marked FAILED.
		if (FileUtils2.findFiles(dir, StringDecoder.decode(""), true, fList) == 0) {
			result.setErrorMessage(StringDecoder.decode(""));
			result.setStatus(Status.FAILED);
			return false;
		}
		try {
			for (File f : fList) {
				buff.append(FileUtils2.readFile(f)).append("\r\n");
			}
		}
		catch (IOException ex) {
			// A read error on any file marks IO_ERROR, and convert discards the text already
			// appended.
			result.setErrorMessage(StringDecoder.decode("") + dir);
			result.setStatus(Status.IO_ERROR);
			return false;
		}
		return true;
	}
}
