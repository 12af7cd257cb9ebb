package com.velronia.auth;

/** A host specification "host[:port]" split into host and port; the port defaults to the given one. */
public class Addr {
	public String host;
	public int port;

	public Addr(String hostSpec, int defPort) {
		host = hostSpec == null ? "" : hostSpec.trim();
		port = defPort;
		// A single colon after at least one character splits the spec: "mail:587" gives host
		// "mail" and port 587. A spec with more than one colon, such as "::1", stays whole with
		// the default port.
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			try {
				port = Integer.parseInt(host.substring(colon + 1).trim());
				// The host is cut only once the port has parsed, so "mail:x" keeps the whole
				// string as host and the default port.
				host = host.substring(0, colon).trim();
			} catch (NumberFormatException e) {
				// no port given
			}
		}
	}
}
