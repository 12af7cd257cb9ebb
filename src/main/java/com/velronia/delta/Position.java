/*
 * Pairs a long offset with an int index in package-private fields.
 */
package com.velronia.delta;

public class Position {

	long offset;
	
	int index;  
}
