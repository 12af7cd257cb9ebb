/*
 * Adds reading of strings sent as a four-byte length followed by that many UTF-8 bytes.
 */
package com.velronia.filecache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.StringDecoder;

public class LengthPrefixedInputStream extends DataInputStream {

	public String readSizedString() throws IOException {
		int n = readInt();
		// A length above 5,242,880 bytes is refused before any buffer is allocated.
		if( n > 1024 * 1024 * 5 ) throw new IOException(StringDecoder.decode("") + n);
		byte[] b = new byte[n];
		readFully(b,0,n);
		return new String(b,"UTF-8");
	}

	public LengthPrefixedInputStream(InputStream in) {
		super(in);
	}

}
