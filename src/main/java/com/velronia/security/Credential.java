/*
 * The parsing constructor decodes and unwraps the text, splits it on '|', reads the id, count,
 * limit and an expiry time, and turns any parse failure into a ServiceException. sign joins the
 * fields with a generation timestamp and returns the hex digest of the result, or null if hashing
 * fails.
 */
package com.velronia.security;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

/**
 * Identifier with a call count and a limit, read from an encoded
 * '|'-separated string or built directly.
 */

public class Credential {

	private boolean enabled;
	private String id;
	private int limit;
	private int count;

	public Credential(String arg) throws ServiceException {
		
		if( arg == null || arg.isEmpty() )
			throw new ServiceException(StringDecoder.decode(""));
		
		try {
			arg = FileUtils2.decodeText(arg);
			arg = FileUtils2.unwrapText(arg);
			// Tokens are read by position: 0 is the id, 1 the count, 2 the limit and 3 the expiry
			// in milliseconds.
			ArgumentTokenizer tok = new ArgumentTokenizer(arg,'|',true);
			id = tok.getToken(0);
			count = tok.getInt(1,0);
			limit = tok.getInt(2,0);
			
			// A positive expiry time that has already passed rejects the credential
			long expires = tok.getLong(3, 10);
			
			// Only a positive expiry is checked, so zero or a negative value never expires; an
			// expiry of 1000 against the current millisecond clock is rejected.
			if( expires > 0 ){
				if(expires < System.currentTimeMillis() ){
					throw new ServiceException(StringDecoder.decode(""));
				}
			}
		} catch (CodedException e) {
			// The cause is logged but not passed on, so callers see only the generic
			// ServiceException.
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			throw new ServiceException(StringDecoder.decode(""));
		}
		
	}
		
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLimit() {
		return limit;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public Credential(String id, int limit, int count) {
		this.limit = limit;
		this.count = count;
		this.id = id;
		// enabled is derived from limit here: a positive limit gives true, and zero or negative
		// gives false. The parsing constructor leaves enabled at false.
		setEnabled(limit > 0 ? true : false);
	}

	/**
	 * The digest input joins id, count, limit and genTimestamp with separators, so the same fields
	 * and timestamp always give the same signature.
	 */
	public String sign(long genTimestamp) {
		String value = id + StringDecoder.decode("") 
				+ count + StringDecoder.decode("") 
				+ limit + StringDecoder.decode("") 
				+ genTimestamp;
		
		String sig="";
		try {
			sig = FileUtils2.toHex(FileUtils2.digest(value));
			return sig;

		} catch (CodedException e) {
			PerfLog.logWithCause(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		// Reached only when hashing throws, so callers must handle a null signature.
		return null;
	}
	
	
}
