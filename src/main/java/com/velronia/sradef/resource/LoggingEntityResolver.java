/*
 * SAX entity resolver that writes each public and system id to the servlet context log, using a
 * message from QueryParser's string manager. It answers every request with the same fixed
 * in-memory content, so no external entity is fetched.
 */
package com.velronia.sradef.resource;

import java.io.StringReader;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.StringDecoder;

/**
 * Logs each requested entity and resolves it to fixed content.
 */

class LoggingEntityResolver implements EntityResolver {

	private ServletContext servletContext;
	
	@Override
	public InputSource resolveEntity (String publicId, String systemId) {
		servletContext.log(QueryParser.sm.getString(StringDecoder.decode(""), publicId, systemId)); 
		return new InputSource(new StringReader(StringDecoder.decode("")));
	}
	
	public LoggingEntityResolver(ServletContext sc) {
		servletContext = sc;
	}
}
