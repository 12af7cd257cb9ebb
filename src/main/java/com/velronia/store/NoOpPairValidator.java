/*
 * Accepts every key/value pair by always returning null, which means no problem was found.
 */
package com.velronia.store;

public class NoOpPairValidator implements PairValidator{

	@Override
	public String validate(String key, String value) {
		return null;
	}
}
