/*
 * Runs forever on its own thread: each pass reloads the spool's retry interval, attempt limit and
 * failure reporting from SettingsStore (both numbers default to 30), calls scanSpool, then sleeps
 * one minute.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;

import unnamed.StringDecoder;

/**
 * Dedicated thread that periodically reloads the spool settings and resends spooled messages
 */
class Poller implements Runnable {
	final MailSpool spool;

	Poller(final MailSpool mailSpool) {
		this.spool = mailSpool;
	}

	@Override
	public void run() {
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));


		while(true) {
			this.spool.retentionMinutes = SettingsStore.getInstance().getInt(StringDecoder.decode(""), 30);
			this.spool.maxAttempts      = SettingsStore.getInstance().getInt(StringDecoder.decode(""), 30);
			// reportFailures is set to the negation of this setting.
			this.spool.reportFailures   = ! SettingsStore.getInstance().isEnabled(StringDecoder.decode(""));
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));

			//Scan the spool on a periodic basis
			this.spool.scanSpool();

			// An interrupt is ignored and the loop goes on; the minute is counted from the end of
			// each scan.
			try { Thread.sleep(60 *  1000); } catch (InterruptedException ie) {}
		}

	}
}
