package com.velronia.sradef.resource;

/** The kind of access a resource request asks for; ResourceResolver.authorize decides on it */
public enum AccessType {
	/**
	 * Order fixes ordinal(); valueOf needs the exact constant name.
	 */
	ACCESS_B, ACCESS_C, ACCESS_F, ACCESS_I
}
