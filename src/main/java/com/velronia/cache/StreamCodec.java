/*
 * Encodes and decodes byte arrays and streams with FileCipher, always using the same class key,
 * and hashes data through DigestUtil. The byte-array methods log a CodedException and return null,
 * so callers must check for null. Each stream method wraps the given stream in a new
 * FileCipher(true).
 */
package com.velronia.cache;

import com.velronia.errors.CodedException;
import com.velronia.util.DigestUtil;
import com.velronia.util.FileCipher;
import com.velronia.license.log.PerfLog;

import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * This class provides encoding and decoding services for byte arrays and streams.
 * It also supports a one-way digest transformation (transform).
 */
public class StreamCodec {
	/**
	 * All six cipher calls share this one key, so data encoded here decodes only through this
	 * class or something using the same key.
	 */
	private static final String EMPTY_KEY = "";

	
	byte[] decode(byte[] content) {
		try {
			return FileCipher.decryptBytes(content, EMPTY_KEY);
		} catch (CodedException e) {
			PerfLog.log3( PerfLog.ERROR, this, 
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return null;
	}


	OutputStream decodeStream(OutputStream sink) {
		return new FileCipher(true).wrapOutputStream(sink, EMPTY_KEY);
	}

	
	InputStream decodeStream(InputStream source) {
		return new FileCipher(true).decryptInputStream(source, EMPTY_KEY);
	}


	byte[] encode(byte[] content) {
		try {
			return FileCipher.encryptBytes(content, EMPTY_KEY);
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, 
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return null;
	}


	InputStream encodeStream(InputStream source) {
		return new FileCipher(true).encryptInputStream(source, EMPTY_KEY);
	}


	OutputStream encodeStream(OutputStream sink) {
		return new FileCipher(true).encryptOutputStream(sink, EMPTY_KEY);
	}


	byte[] transform(byte[] data) {
		return DigestUtil.hash(data);
	}
}
