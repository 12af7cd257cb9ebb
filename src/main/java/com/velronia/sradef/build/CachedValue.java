/*
 * Holds one value that StringCache caches under its key, made of three parts that are each run
 * through FileUtils2.decodeValue when built; its text forms join the parts in reverse order,
 * suffix first, with decoded separators between them.
 */
package com.velronia.sradef.build;

import com.velronia.util.FileUtils2;
import com.velronia.util.Labeled;

import unnamed.StringDecoder;

class CachedValue implements Labeled {
	String key;
	String prefix;
	String middle;
	String suffix;
	final StringCache outer;

	CachedValue(StringCache cache, String key, String prefix, String middle, String suffix) {
		this.outer = cache;
		this.key = key;
		this.prefix = FileUtils2.decodeValue(prefix);
		this.middle = FileUtils2.decodeValue(middle);
		this.suffix = FileUtils2.decodeValue(suffix);
	}

	public String toPrefixedString() {
		return "" + this.suffix + StringDecoder.decode("") + this.middle + StringDecoder.decode("") + this.prefix;
	}

	@Override
	public String getTitle() {
		return this.key;
	}

	@Override
	public String getDescription() {
		// This is the same join as toPrefixedString, but it starts with the key, so the label
		// shows the lookup key.
		return this.key + StringDecoder.decode("") + this.suffix + StringDecoder.decode("") + this.middle + StringDecoder.decode("")
				+ this.prefix;
	}
}
