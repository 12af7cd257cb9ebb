/*
 * Turns each rendered log message back into a PerfEvent for an EventHandler. No layout is needed
 * because the message text itself is parsed, and PerfLog.addAsyncHandler runs it behind an
 * AsyncAppender.
 */
package com.velronia.license.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class ParsingAppender extends AppenderSkeleton {

	EventHandler handler;

	public ParsingAppender(EventHandler handler) {
		this.handler = handler;
	}

	public void close() {}
	
	public boolean requiresLayout() {
		return false;
	}

	protected void append(LoggingEvent event) {
		handler.handle(parseEvent(event.getRenderedMessage()));
	}

	/**
	 * Splits on commas into at most NUM_EVENT_FIELDS fields; after ten, further commas stay in the
	 * buffer, so all text after the tenth comma is the message. Example: A,1,2,x,T,3,4,y,C,z,m
	 * gives type A, start 1, end 2, thread T, depth 3, thread start 4, class and label C, message
	 * m; fields 3, 7 and 9 are not read. With fewer than seven commas a numeric field is null and
	 * parseInt or parseLong throws NumberFormatException.
	 */
	private PerfEvent parseEvent(String lineData) {
		String[] data = new String[NUM_EVENT_FIELDS];
		StringBuffer buffer = new StringBuffer(512);
		int field = 0;
		for (int i = 0; i < lineData.length(); i++) {
			if (lineData.charAt(i) == ',' && field < NUM_EVENT_FIELDS) {
				data[field++] = buffer.toString().trim();
				buffer.setLength(0);
			} else
				buffer.append(lineData.charAt(i));
		}

		PerfEvent event = new PerfEvent(Integer.parseInt(data[DEPTH_FIELD]), Long.parseLong(data[THREAD_START]));
		event.setLabel(data[CLASS_FIELD]);
		event.setMessage(buffer.toString().trim());
		event.setClassName(data[CLASS_FIELD]);
		event.appendMessage(buffer.toString().trim());
		event.setType(data[TYPE_FIELD]);
		event.setThread(data[THREAD_FIELD]);
		event.setStartTime(Long.parseLong(data[START_FIELD]));
		event.setEndTime(Long.parseLong(data[END_FIELD]));

		return event;
	}

	private static final int TYPE_FIELD = 0;
	private static final int START_FIELD = 1;
	private static final int END_FIELD = 2;
	private static final int DEPTH_FIELD = 5;
	private static final int THREAD_START = 6;
	private static final int THREAD_FIELD = 4;
	private static final int CLASS_FIELD = 8;
	private static final int NUM_EVENT_FIELDS = 10;
	
}
