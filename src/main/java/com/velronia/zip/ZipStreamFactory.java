package com.velronia.zip;

import java.util.zip.ZipInputStream;

/**
 * Stream factory for reading zipped data
 */

public interface ZipStreamFactory {

	/*
	 * @param data -  Zipped data as bytes
	 * @return - Created ZipInputStream
	 */
	public ZipInputStream create(byte[] data);
}
