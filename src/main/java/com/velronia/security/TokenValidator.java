/*
 * Issues and checks time-limited tokens. generateToken encrypts the current time followed by fixed
 * text. isValidToken decrypts a token, requires exactly two parts, matches the second part against
 * an expected constant, and accepts the token only if the embedded time is within the timeout of
 * now.
 */
package com.velronia.security;

import com.velronia.errors.CodedException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

public class TokenValidator {

	private int timeoutSeconds = 300;
	
	public void setTimeout(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	public int getTimeout() {
		return timeoutSeconds;
	}
	
	public String generateToken(){
		String s = System.currentTimeMillis() + StringDecoder.decode("") + StringDecoder.decode("");
		try {
			return FileCipher.encryptWithSuffix(s);
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}
	
	public boolean isValidToken(String token){
		String s = null;
		try {
			s = FileCipher.decryptWithSuffix(token);
		} catch (CodedException e) {
			return false;
		}
		ArgumentTokenizer strtok = new ArgumentTokenizer(s, StringDecoder.decode(""));
		if( strtok.countTokens() != 2 )return false;
		// A time that cannot be parsed becomes 0, which then fails the age check against the
		// current clock.
		long v = FileUtils2.parseLongOr(strtok.getToken(0), 0);
		String sig = strtok.getToken(1);
		String expected = StringDecoder.decode("");
		if(!sig.equals( expected )){
			return false;
		}
		long d = System.currentTimeMillis() - v;
		// Math.abs also rejects timestamps too far in the future; with the default 300 seconds,
		// 299999 ms passes and 300000 ms fails.
		if(Math.abs(d) >= timeoutSeconds * 1000) return false;		// Time out
		return true;
		
	}
}
