/*
 * Contract for objects that report whether an action is permitted.
 */
package com.velronia.sradef.build;

public interface Validatable {
	
	public boolean isAllowed();
	
}
