/*
 * Concrete LdapDirectory that adds nothing and inherits all its behaviour.
 */
package com.velronia.ldap;

public class DefaultLdapDirectory extends LdapDirectory {

}
