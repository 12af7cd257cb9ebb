package com.velronia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external program, collects what it writes to its output and error
 * streams and returns its exit code: -1 when it cannot be started, TIMEOUT when
 * it was stopped after the given time.
 */
public class ProcessRunner {

	/**
	 * This is negative and differs from -1, so a caller can tell a time-out from a failed start.
	 */
	public static final int TIMEOUT = -100;

	/**
	 * @param env the environment as NAME=value entries, null to inherit this one
	 * @param input lines written to the program's input, may be null
	 * @param timeoutMs time after which the program is stopped, 0 for no limit
	 */
	public int run(String[] cmd, OutputStream out, OutputStream err, String[] env, String[] input, int timeoutMs) {
		Process process;
		try {
			// A null or empty cmd makes exec throw, which is reported as -1 like a missing
			// program.
			process = Runtime.getRuntime().exec(cmd, env);
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		// Both streams are drained on their own threads before any input is written. Otherwise a
		// program that fills its output pipe while waiting for input could block forever.
		Thread outPump = pump(process.getInputStream(), out);
		Thread errPump = pump(process.getErrorStream(), err);
		// Closing the writer closes the program's input, so it reaches end of input after the
		// given lines.
		try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
			for (int i = 0; input != null && i < input.length; i++) {
				writer.write(input[i] + System.lineSeparator());
			}
		} catch (IOException e) {
			// the program does not read its input
		}
		try {
			// On a time-out this returns without joining the pumps; they are daemon threads.
			if (timeoutMs > 0 && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				return TIMEOUT;
			}
			// Joining the pumps after exit ensures all output has been copied before the code is
			// returned.
			int code = process.waitFor();
			outPump.join();
			errPump.join();
			return code;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	public int run(String[] cmd, OutputStream out, OutputStream err, String[] env) {
		return run(cmd, out, err, env, null, 0);
	}

	public int run(String[] cmd, StringBuffer out, StringBuffer err, int timeoutMs) {
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		int code = run(cmd, outBytes, errBytes, null, null, timeoutMs);
		if (out != null) {
			// The bytes are decoded with the platform's default charset.
			out.append(outBytes.toString());
		}
		if (err != null) {
			err.append(errBytes.toString());
		}
		return code;
	}

	public int run(String[] cmd, StringBuffer out, StringBuffer err) {
		return run(cmd, out, err, 0);
	}

	/** @return true when the program ran and exited with 0 */
	public boolean run(String[] cmd, StringBuffer out) {
		// A time-out (-100) or a failed start (-1) also gives false.
		return run(cmd, out, null, 0) == 0;
	}

	public int runWithTimeout(String[] cmd, StringBuffer out, StringBuffer err, int timeoutMs) {
		return run(cmd, out, err, timeoutMs);
	}

	public int execute(String[] cmd, StringBuffer out, StringBuffer err, int timeoutMs) {
		return run(cmd, out, err, timeoutMs);
	}

	public int execute(String[] cmd, StringBuffer out, StringBuffer err) {
		return run(cmd, out, err, 0);
	}

	/** Runs a command line, split at white space. */
	public int execute(String cmd, StringBuffer out, StringBuffer err) {
		// Quoted arguments are not kept together: "a 'b c'" becomes three parts.
		return run(cmd.trim().split("\\s+"), out, err, 0);
	}

	public boolean execute(String[] cmd, StringBuffer out) {
		return run(cmd, out);
	}

	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// A read of 0 also stops the copy. A null target discards the output.
				for (int n; (n = in.read(buffer)) > 0;) {
					if (out != null) {
						out.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the program has ended
			}
		});
		// Daemon, so a pump still running after a time-out does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
