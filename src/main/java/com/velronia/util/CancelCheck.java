package com.velronia.util;

/**
 * Checked between the iterations of long loops so that they can
 * stop cleanly.
 */
public interface CancelCheck {
	/**
	 * Long loops can call this and stop when false is returned. 
	 * 
	 * @return true if the operation should proceed, false otherwise. 
	 */
	boolean isValid();
}
