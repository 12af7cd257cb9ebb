package com.velronia.util;

/**
 * Checked between the iterations of long loops so that they can
 * stop cleanly.
 */
public interface CancelCheck {
	/**
	 * Long loops can call this and stop when true is returned. 
	 * 
	 * @return true if the operation should stop, false otherwise. 
	 */
	boolean isCancelled();
}
