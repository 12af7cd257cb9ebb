/*
 * Turns delivery outcomes into PerfLog INFO lines; callers reach it through the single static
 * instance.
 */
package com.velronia.auth;

import com.velronia.license.log.PerfLog;
import com.velronia.mail.attach.EmailMessage;

/** Writes one log line per outgoing delivery attempt. */
public class DeliveryLogger {
	private static final DeliveryLogger instance = new DeliveryLogger();

	public static DeliveryLogger getInstance() {
		return instance;
	}

	public void logOutgoing(String host, EmailMessage message, String recipient, String from, String detail) {
		PerfLog.log3(PerfLog.INFO, this, "not delivered via " + host + " from " + from + " to " + recipient + ": " + detail);
	}

	/**
	 * The flags add " TLS" then " legacy", then the content's byte count, e.g. "... TLS legacy 512
	 * bytes"; the message must not be null.
	 */
	public void logDelivery(String host, EmailMessage message, String recipient, String from, boolean tls, boolean legacyTls) {
		PerfLog.log3(PerfLog.INFO, this, "delivered via " + host + " from " + from + " to " + recipient
				+ (tls ? " TLS" : "") + (legacyTls ? " legacy" : "") + " " + message.getContent().length + " bytes");
	}
}
