package com.velronia.wefmanager.branding;

/** The kind of a grouped recycle-bin entry: a user's home (plain name) or a shared folder (encoded path). */
public enum ItemKind
{
	/**
	 * Declaration order fixes ordinal() and the order that values() returns.
	 */
	PLAIN, ENCODED
}
