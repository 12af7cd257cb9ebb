/*
 * Wraps an address that passed InternetAddress parsing and splits into exactly two tokens, and
 * derives its local part and a domain whose tokens each carry a prefix. The constructor validates
 * the address and sets both fields, so every getter relies on it having succeeded.
 */
package com.velronia.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class EmailAddress {
	private String address;
	private String tokenPrefix;
	
	public String getLocalPart() {
		// Takes the text before the first split point.
		return address.split(StringDecoder.decode(""))[0];
	}
	
	public String getAddress() {
		return address;
	}

	public String getDomain() {
		return formatDomain(address.split(StringDecoder.decode(""))[1]);
	}
	
	/**
	 * Prefixes every token of the given text with the token prefix and joins them again.
	 * @return
	 */
	public String formatDomain(String loadedAddress) {
		// Each token gets tokenPrefix in front, with a decoded separator between tokens: for
		// tokens a and b the result is prefix+a, separator, prefix+b, and input with no tokens
		// gives an empty string.
		String s = new String();
		StringTokenizer st = new StringTokenizer(loadedAddress, StringDecoder.decode(""));
		while (st.hasMoreTokens()) {
			if (s.length() > 0)
				s += StringDecoder.decode("");
			s += tokenPrefix + st.nextToken();
		}
		return s;
	}

	public EmailAddress(String candidateAddress) throws AddressException {
		// Built only to validate: a malformed address throws AddressException before the token
		// count is checked.
		new InternetAddress(candidateAddress);
		StringTokenizer st = new StringTokenizer(candidateAddress, StringDecoder.decode(""));
		if (st.countTokens() != 2)
			throw new AddressException();
		this.address = candidateAddress;
		tokenPrefix = new String(StringDecoder.decode(""));
	}

	public static void main(String[] args) {
		try {
			EmailAddress ea = new EmailAddress(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + ea.getAddress() + StringDecoder.decode("") + ea.getDomain());
		} catch (AddressException e) {
			System.out.println(e.getMessage());
		}
	}
}
