/*
 * Reads the single matching file found in the unpacked directory into the buffer.
 */
package com.velronia.document;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class SingleFileConverter extends DocumentConverter {

	@Override
	protected boolean extractText(File dir, StringBuffer buff, ConvertResult result) {
		
		// The dir parameter is reused to hold the file that was found, so the IO_ERROR message
		// below names that file, not the directory.
		if ((dir = FileUtils2.findFile(dir, StringDecoder.decode(""), false)) == null) {
			result.setErrorMessage(StringDecoder.decode(""));
			result.setStatus(Status.FAILED);
			return false;
		}
		try {
			buff.append(FileUtils2.readFile(dir));
		}
		catch (IOException ex) {
			result.setErrorMessage(StringDecoder.decode("") + dir);
			result.setStatus(Status.IO_ERROR);
			return false;
		}
		
		return true;
	}
}
