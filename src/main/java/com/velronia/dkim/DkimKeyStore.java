/*
 * Holds DKIM public key records in memory and serves them to jDKIM through its public-key
 * retriever interface. Each record list is keyed by selector + "._domainkey." + domain. Records go
 * in through addKey or the three-argument constructor before getRecords is asked for them.
 * hasSignature separately tests whether a message's headers carry a parseable DKIM-Signature.
 */
package com.velronia.dkim;

import com.velronia.license.log.PerfLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class DkimKeyStore implements org.apache.james.jdkim.api.PublicKeyRecordRetriever {
	private static final String domainKeyInfix = "._domainkey.";
	private Map<String, List<String>> keyRecords = new HashMap<String, List<String>>();

	public DkimKeyStore() {
	}

	public boolean hasSignature(InputStream in) {
		String s = null;
		org.apache.james.jdkim.api.SignatureRecord sig = null;
		try {
			InternetHeaders headers = new InternetHeaders(in);
			if (
					(s = headers.getHeader("DKIM-Signature", "")) == null ||
					s.isEmpty()
			) {
				return false;
			}
			// Only MessagingException is caught, so a parse or validation failure here leaves the
			// method as an unchecked exception rather than returning false.
			sig = new org.apache.james.jdkim.tagvalue.SignatureRecordImpl(s);
			sig.validate();
			sig.getSelector();
			return true;

		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			// error reading the headers
		}
		return false;
	}
	public void addKey(String selector, String domain, String rec) {
		// Builds the same key getRecords uses, e.g. "s1" and "example.com" give
		// "s1._domainkey.example.com".
		domain = selector + domainKeyInfix + domain;
		List<String> listRecords = keyRecords.get(domain);
		if (listRecords == null) {
			listRecords = new LinkedList<String>();
			keyRecords.put(domain, listRecords);
		}
		// A null record still registers the name with an empty list, which getRecords reports as
		// TempFailException. A name never added returns null.
		if (rec != null) {
			listRecords.add(rec);
		}
	}

	public DkimKeyStore(String rec, CharSequence selector, CharSequence domain) {
		addKey(selector.toString(), domain.toString(), rec);
	}

	@Override
	public List<String> getRecords(CharSequence namespace, CharSequence selector, CharSequence domain) throws org.apache.james.jdkim.exceptions.TempFailException, org.apache.james.jdkim.exceptions.PermFailException {
		if (StringDecoder.decode("").equals(namespace)) {
			String key = selector + domainKeyInfix + domain;
			List<String> listKeys = keyRecords.get(key);
			if (listKeys != null) {
				if (listKeys.size() <= 0) {
					throw new org.apache.james.jdkim.exceptions.TempFailException(StringDecoder.decode(""));
				}
			}
			return listKeys;
		} else {
			throw new org.apache.james.jdkim.exceptions.PermFailException(StringDecoder.decode(""));
		}
	}
}
