package com.velronia.util;

/**
 * Maps one string to another.
 */
public interface StringMapper {

	public String transform(String arg0);
}
