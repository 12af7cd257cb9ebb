/*
 * Wraps the given zipped bytes in a ZipInputStream without naming a charset, unlike the UTF-8
 * factory.
 */
package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/*
 * Default stream factory 
 */

public class DefaultZipStreamFactory implements ZipStreamFactory {

	@Override
	public ZipInputStream create(byte[] data) {
		return new ZipInputStream(new ByteArrayInputStream(data));
	}

}
