package com.velronia.ldap;

/**
 * A directory connector that uses the <CODE>uid</CODE>
 * attribute as the user ID.
 */
public class UidConnector extends LdapDirectory {

  public UidConnector() {
    this.userIdAttribute = "uid";
  }

}
