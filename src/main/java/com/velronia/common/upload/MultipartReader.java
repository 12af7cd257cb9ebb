package com.velronia.common.upload;

import java.io.InputStream;

import org.apache.tomcat.util.http.fileupload.MultipartStream;

/**
 * Reads the parts of a multipart body: Tomcat's bundled MultipartStream, without progress notification.
 */
public class MultipartReader extends MultipartStream {

	public MultipartReader(InputStream input, byte[] boundary) {
		// A null notifier means no progress callbacks.
		super(input, boundary, null);
	}
}
