/*
 * Logs an info message when constructed; configure accepts Properties and does nothing with them.
 */
package com.velronia.mail.attach;

import com.velronia.license.log.PerfLog;

import java.util.Properties;

import unnamed.StringDecoder;

public class MailConfig {

	public MailConfig() {
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
	}

	public void configure(Properties props) {
	}

}
