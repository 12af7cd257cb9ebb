package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

public class SslProtocols {
	
	/**
	 * Returns list of supported protocols
	 * @return A string array containing SSL protocols
	 */
	public String[] getSupportedProtocols() {
		String[] protocols = null;
		try {
			protocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			protocols = new String[] {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") }; 
		}
		return protocols;
	}

	/**
	 * Returns the supported protocols that match one of the accepted names
	 * @return A string of separated protocol names
	 */
	public String getFilteredProtocols() {
		StringBuffer buff = new StringBuffer();
		String[] protocols = getSupportedProtocols();
		for (String protocol : protocols) {
			if (protocol.equalsIgnoreCase(StringDecoder.decode("")) || protocol.equalsIgnoreCase(StringDecoder.decode("")) || protocol.equalsIgnoreCase(StringDecoder.decode(""))) {
				if (buff.length() > 0) {
					buff.append(StringDecoder.decode(""));						
				}
				buff.append(protocol);
			}
		}
		return buff.toString(); 
	}
}
