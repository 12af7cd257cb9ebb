package com.velronia.ldap;

/**
 * The connector that {@link ConnectorFactory} hands out when no kind or an unknown kind is asked for:
 * the directory service connector.
 */
public class FallbackLdapService extends LdapDirectoryService {

}
