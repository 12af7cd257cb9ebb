package com.velronia.ldap;

/**
 * The kinds of directory connector that {@link ConnectorFactory} creates.
 * Callers name some kinds by a second name; those stand below as aliases.
 */
public enum ConnectorType {
	NONE, DIRECTORY_SERVICE, DEFAULT_DIRECTORY, UID, LDAP_DIRECTORY;

	/** Active Directory: the directory service connector. */
	public static final ConnectorType ACTIVE_DIRECTORY = DIRECTORY_SERVICE;
	public static final ConnectorType DEFAULT = DEFAULT_DIRECTORY;
	public static final ConnectorType ALTERNATE = UID;
	public static final ConnectorType DIRECTORY = LDAP_DIRECTORY;
	public static final ConnectorType LDAP = LDAP_DIRECTORY;
}
