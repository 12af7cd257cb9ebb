package com.velronia.auth;

import com.velronia.license.log.PerfLog;

/** Counts and logs the TLS outcome of outgoing deliveries. */
public class TlsStatistics {
	private static final TlsStatistics instance = new TlsStatistics();
	private int failures;
	private int secured;
	private int plain;

	public static TlsStatistics getInstance() {
		return instance;
	}

	public synchronized void recordTlsFailure(String from, String recipient, String host, TlsLogInfo info) {
		failures++;
		PerfLog.log3(30000, this, "TLS failed to " + host + " from " + from + " to " + recipient + ": "
				+ (info == null ? "" : info.status + " " + info.message));
	}

	public synchronized void recordTlsResult(String from, String recipient, String host, boolean tlsUsed, TlsLogInfo info) {
		if (tlsUsed)
			secured++;
		else
			plain++;
		PerfLog.log3(10000, this, (tlsUsed ? "TLS" : "plain") + " delivery to " + host + " from " + from + " to " + recipient);
	}

	public synchronized int getFailures() {
		return failures;
	}

	public synchronized String toString() {
		return "tls=" + secured + " plain=" + plain + " failed=" + failures;
	}
}
