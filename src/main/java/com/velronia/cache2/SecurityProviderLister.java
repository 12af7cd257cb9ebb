/*
 * Command-line listing of the installed java.security providers. It prints each provider's name
 * with its class name, then a closing line and the count. When there are none it prints a single
 * message instead.
 */
package com.velronia.cache2;

import java.security.Provider;
import java.security.Security;

import unnamed.StringDecoder;

public class SecurityProviderLister {
	public static void main(String[] args) {
		Provider[] providers = Security.getProviders();
		if (providers == null || providers.length == 0) {
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
		for (int i = 0; i < providers.length; i++) {
			System.out.println(providers[i].getName() + StringDecoder.decode("") + providers[i].getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
		System.out.println(StringDecoder.decode("") + providers.length);
	}
}
