package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * Stream factory for reading zipped data with the UTF-8 charset
 */

public class Utf8ZipStreamFactory implements ZipStreamFactory {

	/*
	 * @param data -  Zipped data as bytes
	 * @return - Created ZipInputStream
	 */
	@Override
	public ZipInputStream create(byte[] data) {
		return new ZipInputStream(new ByteArrayInputStream(data), Charset.forName("UTF-8"));
	}
}
