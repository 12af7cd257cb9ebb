/*
 * Holds one directory server's host, domain, search base, required groups, connector type and
 * attribute names as package-private fields; toString joins five of them for debug logging.
 */
package com.velronia.wefmanager.cache;

import unnamed.StringDecoder;

public class AdSettings
{
    String adHost;
    String adDomain;
    String memberOf;
    String ldapType;
    String userRdnAttr;
    String searchBase;
    String ouFilter;
    String userNameAttr;

    @Override
    public String toString()
    {
        return StringDecoder.decode("")+adHost+StringDecoder.decode("")+adDomain+StringDecoder.decode("")+searchBase+StringDecoder.decode("")+memberOf+StringDecoder.decode("")+ldapType;
    }
}
