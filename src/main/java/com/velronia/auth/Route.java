package com.velronia.auth;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Route to a destination over an optional list of hops.
 */

public final class Route {
	String destination;		// Destination	
	Vector<String> hops;	// Hops before the destination
	
	/**
	 * Constructor.
	 * @param destination
	 */
	
	public Route(String destination) {
		this.destination = destination;
		hops = new Vector<String>();
	}
	
	/**
	 * Add a hop to the routing path.
	 */
	public void addHop(String hop) {
		hops.addElement(hop);	
	}
	
	
    /**
     * Obtains the representation of the route. 
     * 
     * @return  string representation of the path, including the destination.
     */
	@Override
	public String toString() {
		StringBuffer sb;
    	
		sb = new StringBuffer();

		sb.append('<');
		
		// Append hops
		Enumeration<String> e = hops.elements();
		if (e.hasMoreElements()) {
			sb.append('@');
			sb.append(e.nextElement());
			while (e.hasMoreElements()) {
				sb.append(StringDecoder.decode(""));
				sb.append(e.nextElement());
			}		
			sb.append(':');	
		}
		
		// Append destination
		sb.append(destination);
		sb.append('>');

		return sb.toString();
	}
}
