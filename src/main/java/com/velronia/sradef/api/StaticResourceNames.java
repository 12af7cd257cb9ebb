/*
 * Two constant path segment names, for downloads and images.
 */
package com.velronia.sradef.api;

public interface StaticResourceNames {
	public static final String downloadPath 	= 	"dnload";
	public static final String imagePath 		= 	"image";
}
