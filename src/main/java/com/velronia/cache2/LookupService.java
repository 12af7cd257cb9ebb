package com.velronia.cache2;

import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import com.velronia.license.log.PerfLog;

/**
 * Answers DNS queries through dnsjava: the records of one type (the attribute, e.g. "MX")
 * of a domain, asked of the given server ("host" or "host:port") or of the system's servers.
 * DnsLookup consults it first when it is enabled.
 */
public class LookupService {

	private static LookupService instance;

	private boolean enabled;

	/**
	 * Created on the first call; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized LookupService getInstance() {
		if (instance == null) {
			instance = new LookupService();
		}
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isReady() {
		return true;
	}

	public List<String> lookup(String dns, String domain, String attr) {
		List<String> values = new ArrayList<String>();
		// An unknown or missing type name gives a negative value and an empty list.
		int type = Type.value(attr == null ? "" : attr.trim());
		if (type < 0 || domain == null) {
			return values;
		}
		try {
			Lookup l = new Lookup(domain, type);
			if (dns != null && dns.trim().length() > 0) {
				String host = dns.trim();
				int port = 53;
				int i = host.lastIndexOf(':');
				// A port is split off only when there is a single colon after the first character,
				// so an IPv6 address with several colons is used whole, on port 53.
				if (i > 0 && host.indexOf(':') == i) {
					port = Integer.parseInt(host.substring(i + 1));
					host = host.substring(0, i);
				}
				SimpleResolver r = new SimpleResolver(host);
				r.setPort(port);
				l.setResolver(r);
				// With an explicit server the cache is turned off, so answers come from that
				// server.
				l.setCache(null);
			}
			Record[] answers = l.run();
			if (answers != null) {
				for (Record a : answers) {
					values.add(a.rdataToString());
				}
			} else {
				// A query that ran but got no answers gives the NOT_FOUND marker, never an empty
				// list.
				values.add(DnsLookup.NOT_FOUND);
			}
		} catch (TextParseException e) {
			values.add(DnsLookup.NOT_FOUND);
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, domain + ": " + e.getMessage());
			values.add(DnsLookup.ERROR);
		}
		return values;
	}
}
