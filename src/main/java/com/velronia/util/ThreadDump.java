/*
 * Builds a text dump of every thread known to the platform ThreadMXBean. Each thread gets a quoted
 * name line, then its state, then one line per stack frame, with a blank line after each thread.
 */
package com.velronia.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import unnamed.StringDecoder;

public class ThreadDump {

	/**
	 * CRLF is fixed here, so line endings do not depend on the platform.
	 */
	private static final String LINE_SEPARATOR = "\r\n";

	public static String dumpThreads()
	{
		StringBuffer message = new StringBuffer();
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

		// 10000 caps the stack depth fetched for each thread.
		for (ThreadInfo tinfo : mxBean.getThreadInfo(mxBean.getAllThreadIds(), 10000))
		{
			message.append('\"').append(tinfo.getThreadName()).append(StringDecoder.decode(""));

			Thread.State tstate = tinfo.getThreadState();
			message.append(LINE_SEPARATOR).append(StringDecoder.decode("")).append(tstate);
			for (StackTraceElement frame : tinfo.getStackTrace())
			{
				message.append(LINE_SEPARATOR).append(StringDecoder.decode("")).append(frame);
			}
			message.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		}

		return message.toString();

	}

}
