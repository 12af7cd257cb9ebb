/*
 * Passes each log4j event's logger name, rendered message and numeric level on to its Notifier; it
 * needs no layout and holds nothing to close.
 */
package com.velronia.license.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class NotifyAppender extends AppenderSkeleton {

	Notifier notifier;

	public NotifyAppender(Notifier notifier) {
		this.notifier = notifier;
	}

	public void close() {}

	public boolean requiresLayout() {
		return false;
	}

	protected void append(LoggingEvent event) {
		notifier.onEvent(event.getLoggerName(), event.getRenderedMessage(), event.getLevel().toInt());
	}

}
