/*
 * Three int mode codes, 0 to 2, shared by implementing classes.
 */
package com.velronia.wefmanager.config;

public interface ModeConstants {
	
	int MODE_DEFAULT = 0 ;
	int MODE_PLAIN = 1 ;
	int MODE_TITLED = 2 ;

}
