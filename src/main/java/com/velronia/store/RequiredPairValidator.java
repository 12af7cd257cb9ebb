/*
 * Rejects a pair whose key or value fails AddressUtils.isNotEmpty, checking the key first, and
 * returns a message built around the offending text; a pair that passes both checks gets null.
 */
package com.velronia.store;

import com.velronia.mail.attach.AddressUtils;

import unnamed.StringDecoder;

public class RequiredPairValidator implements PairValidator{

	@Override
	public String validate(String key, String value) {
		if(!AddressUtils.isNotEmpty(key)){
			StringBuilder sb = new StringBuilder (StringDecoder.decode(""));
			sb.append (key);
			sb.append (StringDecoder.decode(""));
			return sb.toString();
		}
		
		if (!AddressUtils.isNotEmpty (value)){
			StringBuilder sb = new StringBuilder (StringDecoder.decode(""));
			sb.append (value);
			sb.append (StringDecoder.decode(""));
			return sb.toString();
		}
		
		return null;
	}
}
