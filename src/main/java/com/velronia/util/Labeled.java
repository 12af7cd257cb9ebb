package com.velronia.util;

/**
 * An entry of an EventLog, found by its title.
 */
public interface Labeled {

	String getTitle();
}
