package com.velronia.cache2;

import java.util.StringTokenizer;

/**
 * One mail exchanger of a domain: its priority, host name and address.
 * A line of the local MX file reads "domain priority host [address]".
 */
public class DnsRecord implements Comparable<DnsRecord> {

	/**
	 * Priority stays 10 until a line with a valid number is parsed or it is set.
	 */
	private int priority = 10;

	private String domain = "";

	private String host = "";

	private String address = "";

	private boolean local;

	public DnsRecord() {
	}

	public DnsRecord(int priority, String domain, String host, String address) {
		this.priority = priority;
		this.domain = domain;
		this.host = host;
		this.address = address;
	}

	/**
	 * Reads a line of the local MX file; blank lines and lines starting with # are skipped.
	 */
	public boolean parse(String line) {
		// Null, blank and # comment lines are not records and leave the fields as they were.
		if (line == null || line.trim().length() == 0 || line.trim().startsWith("#")) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(line);
		// Domain, priority and host are required, so "d 10 h" is accepted with an empty address.
		if (st.countTokens() < 3) {
			return false;
		}
		domain = st.nextToken();
		try {
			priority = Integer.parseInt(st.nextToken());
		} catch (NumberFormatException e) {
			return false;
		}
		host = st.nextToken();
		// Tokens after the address are ignored.
		address = st.hasMoreTokens() ? st.nextToken() : "";
		return true;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * The address to connect to: the resolved address, else the host name.
	 */
	public String getIpAddress() {
		// An empty or null address falls back to the host name.
		return address != null && address.length() > 0 ? address : host;
	}

	public int compareTo(DnsRecord o) {
		// Compares by priority alone, lower first; records of equal priority compare equal
		// whatever their hosts.
		return priority < o.priority ? -1 : (priority == o.priority ? 0 : 1);
	}

	/**
	 * The mail host.
	 */
	public String toString() {
		return host;
	}
}
