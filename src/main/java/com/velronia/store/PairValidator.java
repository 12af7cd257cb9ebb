package com.velronia.store;

public interface PairValidator {
	
	/*
	 * Returns null if the pair is valid. If not valid, returns a string
	 * describing why it is not valid.
	 */
	String validate (String key, String value);
}
