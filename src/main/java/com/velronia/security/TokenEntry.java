/*
 * Named entry holding priority, timestamp, version, key and a packed value string; equality,
 * hashing and printing use only the name.
 */
package com.velronia.security;

import com.velronia.util.FileUtils2;

import java.util.List;

import unnamed.StringDecoder;

public class TokenEntry {
	int priority;
	long timestamp;
	String name;
	int version;
	String encodedValues;	
	String key;
	
	public String toString(){
		return name.toString();
	}
	
	TokenEntry(){
	}

	List<String> splitValues(){
		return FileUtils2.split(encodedValues, StringDecoder.decode(""));
	}

	public int hashCode(){
		return name.hashCode();
	}
	
	/**
	 * Entries with the same name are equal even when their other fields differ, which keeps equals
	 * consistent with hashCode.
	 */
	public boolean equals( Object o ){
		if(o instanceof TokenEntry){
			return ((TokenEntry)o).name.equals(name);
		}
		else 
			return false;
	}
	
}
