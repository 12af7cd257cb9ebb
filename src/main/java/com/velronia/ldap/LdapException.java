/*
 * Checked exception for directory operations, with or without a message.
 */
package com.velronia.ldap;

public class LdapException extends Exception {
  public LdapException() {
    super();
  }

  public LdapException(String msg) {
    super(msg);
  }
}
