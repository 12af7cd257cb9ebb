package com.velronia.wefmanager.branding;

/**
 * How a FileItem keeps its name: as it is, or encoded.
 */
public enum ItemKind {
	PLAIN, ENCODED
}
