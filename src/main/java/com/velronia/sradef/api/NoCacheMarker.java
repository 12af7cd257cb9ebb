/*
 * Holds one shared parameter name constant, NoCachePlease.
 */
package com.velronia.sradef.api;

public interface NoCacheMarker {
	public static final String noCacheParam 	= 	"NoCachePlease";
}
