package com.velronia.sradef.resource;

/**
 * The kind of access to a path that ResourceResolver.authorize is asked about (also called
 * AccessType by the WebDAV resources).
 */
public enum AccessRule {
	ACCESS_B, ACCESS_C, ACCESS_F, ACCESS_I
}
