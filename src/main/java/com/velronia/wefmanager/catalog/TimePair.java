/*
 * Parses an entry into a last time and optional flags, both longs. A null or blank entry leaves
 * both at zero; otherwise the time falls back to the default 1 and the flags to 0.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class TimePair
{
	long lastTime = 0;
	long flags;
	TimePair(String entry)
	{
		if (entry == null) { 
			return;
		}
		
		if (entry.trim().length() == 0)
		{
			return;
		}

		String [] tokens = entry.split(StringDecoder.decode(""));

		if (tokens == null) { return; }

		lastTime = FileUtils2.parseLongOrDefault(tokens[0], 1);

		if (tokens.length >= 2)
		{
			flags = FileUtils2.parseLongOrDefault(tokens[1], 0);
		}
	}
	
	@Override
	public String toString() {
		return lastTime + StringDecoder.decode("") + flags;
	}
	
	
}
