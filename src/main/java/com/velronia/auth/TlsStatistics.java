/*
 * Writes TLS outcomes of deliveries to PerfLog through one shared instance: failures at WARN,
 * results at DEBUG.
 */
package com.velronia.auth;

import com.velronia.license.log.PerfLog;

/** Logs the TLS outcome of outgoing deliveries. */
public class TlsStatistics {
	private static final TlsStatistics instance = new TlsStatistics();

	public static TlsStatistics getInstance() {
		return instance;
	}

	/**
	 * With a null info the line ends after ": ", with no status or message.
	 */
	public void recordTlsFailure(String from, String recipient, String host, TlsLogInfo info) {
		PerfLog.log3(PerfLog.WARN, this, "TLS failed to " + host + " from " + from + " to " + recipient + ": "
				+ (info == null ? "" : info.status + " " + info.message));
	}

	public void recordTlsResult(String from, String recipient, String host, boolean tlsUsed, TlsLogInfo info) {
		PerfLog.log3(PerfLog.DEBUG, this, (tlsUsed ? "TLS" : "plain") + " delivery to " + host + " from " + from + " to " + recipient);
	}
}
