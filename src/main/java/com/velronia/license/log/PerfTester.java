/*
 * Drives PerfLog by hand. It sends PERFORMANCE events to a socket appender on port 7500 and
 * repeats a nested trace scenario 100 times, waiting for input between rounds, so a receiver such
 * as LogServer can be watched.
 */
package com.velronia.license.log;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

public class PerfTester {

	private void pause() {
		try {
			// Sleeps 0 to 999 ms at random; an interrupt just ends the sleep early.
			Thread.sleep((long) (Math.random() * 1000));
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Six ENTERs nest to depths 0 through 5, and each after the first is followed by a log3 call
	 * at one level from DEBUG up to FATAL. The six EXITs then pop them innermost first, leaving
	 * the thread's stack empty for the next round.
	 */
	private void runScenario() {
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.ENTER, this, StringDecoder.decode(""));
		PerfLog.log3(PerfLog.FATAL, this, StringDecoder.decode(""));
		pause();
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
		PerfLog.trace(PerfLog.EXIT, this, StringDecoder.decode(""));
	}

	public static void main(String[] args) {
		// Attached only to the PERFORMANCE logger, so of the calls in runScenario only trace
		// output goes to port 7500.
		PerfLog.addSocketAppender(StringDecoder.decode(""), 7500);
		PerfLog.log3(PerfLog.INFO, StringDecoder.decode(""), StringDecoder.decode(""));
		PerfTester pt;
		pt = new PerfTester();
		for (int idx = 0; idx < 100; idx++) {
			pt.runScenario();
			pt.pause();
			try {
				System.out.println(StringDecoder.decode(""));
				// Blocks until a character or end of input arrives; a read failure is ignored and
				// the loop goes on.
				new InputStreamReader(System.in).read();
			} catch (IOException e) {
			}
		}
	}

}
