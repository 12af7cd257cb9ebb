package com.velronia.common.archive.progress;

/** State of the running download/extract job (UpdateTask): idle, running, done or failed with a message */
public class ProgressReporter {

	public enum State { IDLE, RUNNING, DONE, FAILED }

	private static ProgressReporter instance = null;

	private State state = State.IDLE;
	private String message;

	public static synchronized ProgressReporter getInstance() {
		if (instance == null) {
			instance = new ProgressReporter();
		}
		return instance;
	}

	public synchronized void start() {
		state = State.RUNNING;
		// A new run clears the previous failure message.
		message = null;
	}

	public synchronized void complete() {
		// The message is kept when the run completes.
		state = State.DONE;
	}

	public synchronized void fail(String message) {
		state = State.FAILED;
		this.message = message;
	}

	public synchronized void reset() {
		// The message stays until the next start.
		state = State.IDLE;
	}
}
