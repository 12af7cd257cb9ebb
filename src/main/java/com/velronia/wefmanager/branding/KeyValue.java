/*
 * A mutable key and value pair that renders itself as one text line and sorts by key in natural
 * String order; compareTo throws if this key is null.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class KeyValue implements Comparable<KeyValue> {

	public String key;
	public String value;

	public String toLine() {
		return key + StringDecoder.decode("") + value + StringDecoder.decode("");
	}

	@Override
	public int compareTo(KeyValue o) {
		return this.key.compareTo(o.key);
	}

}
