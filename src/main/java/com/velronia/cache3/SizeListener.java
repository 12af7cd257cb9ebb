/*
 * Receives a single long size value through onSize.
 */
package com.velronia.cache3;

public interface SizeListener {

	public void onSize (long size);
}
