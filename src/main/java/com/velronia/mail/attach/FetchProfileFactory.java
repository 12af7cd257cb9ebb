/*
 * Builds a JavaMail FetchProfile that asks IMAP to prefetch whole messages. On any Throwable it
 * logs the message as an error and returns null.
 */
package com.velronia.mail.attach;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.license.log.PerfLog;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

public class FetchProfileFactory {
	FetchProfile createFetchProfile() {
		try {
			FetchProfile profile = new FetchProfile();
			profile.add(IMAPFolder.FetchProfileItem.MESSAGE);

			return profile;
		} catch (Throwable e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;

	}
}
