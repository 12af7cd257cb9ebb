/*
 * Maps a ConnectorType to a new LdapService implementation on every call, through one lazily
 * created shared factory instance. A null type, NONE, or any type not tested below yields a
 * FallbackLdapService.
 */
package com.velronia.ldap;

public class ConnectorFactory {

  private static ConnectorFactory instance = null;

  private ConnectorFactory() {
  }

  public LdapService createConnector(ConnectorType type) {

    if(type == null || type == ConnectorType.NONE) {
      return new FallbackLdapService();
    }

    if(type == ConnectorType.DIRECTORY_SERVICE) {
      return new LdapDirectoryService();
    }

    if(type == ConnectorType.DEFAULT_DIRECTORY) {
      return new DefaultLdapDirectory();
    }

    if(type == ConnectorType.UID) {
      return new UidConnector();
    }

    if(type == ConnectorType.LDAP_DIRECTORY) {
      return new LdapDirectory();
    }

    return new FallbackLdapService();
  }

  /**
   * getInstance
   *
   * @return ConnectorFactory
   */
  public static ConnectorFactory getInstance() {
    // The instance is created on the first call and reused afterwards.
    if(instance == null) {
      instance = new ConnectorFactory();
    }
    return instance;
  }

}
