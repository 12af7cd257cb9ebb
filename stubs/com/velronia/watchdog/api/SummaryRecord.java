/*
 * Stand-in for a summary row of the remote server-monitoring service (see KennelKeeper):
 * the service is not part of this source, so no summary is ever received.
 */
package com.velronia.watchdog.api;

public class SummaryRecord {

	public Object[] toArray() {
		return new Object[0];
	}
}
