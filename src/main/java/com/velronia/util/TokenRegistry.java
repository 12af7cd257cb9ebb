package com.velronia.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of issued tokens so that each one can be consumed only once.
 * Tokens older than ten minutes are discarded.
 */
public class TokenRegistry {

	static class Token {
		long created = System.currentTimeMillis();
		boolean consumed = false;	
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	Hashtable<String, Token> tokens = new Hashtable<String, Token>();
	private static TokenRegistry tokenRegistry = null;
	
	public static TokenRegistry getInstance() {
		if (tokenRegistry == null)
			tokenRegistry = new TokenRegistry();
		return tokenRegistry;
	}
	
	/**
	 * If the token is not present or has already been consumed, the method returns false. 
	 * Otherwise, the token is consumed and the method returns true.
	 */
	public boolean consume(String token) {
		Token t = tokens.get(token);
		if (t == null) return false;
		if (!t.consumed) {
			t.consumed = true;
			return true;
		}
		return false;
	}
	
	public String createToken() {
		String token = DigestUtil.hashUtf8(new BigInteger(128, RANDOM).toString(16));
		Token t = new Token();
		tokens.put(token, t);
		removeExpired();
		return token;
	}
	
	public void removeExpired() {
		int WINDOW = 10 * 60 * 1000;
		for (Enumeration<String> e = tokens.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			Token t = tokens.get(key);
			if (t == null) continue;
			if (t.created < System.currentTimeMillis() - WINDOW) 
				tokens.remove(key);
		}
	}
	
	private TokenRegistry() {}
}
