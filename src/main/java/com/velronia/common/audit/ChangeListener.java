package com.velronia.common.audit;

/**
 * Told about each ChangeEvent.
 */
public interface ChangeListener {

	String getName();

	/**
	 * Receives each ChangeEvent the resources report.
	 */
	void onChange(ChangeEvent event);
}
