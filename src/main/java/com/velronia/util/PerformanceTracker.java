package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A utility class which keeps track of checkpoints and various elapsed times
 * between them. To use this tracker, you just have to create an instance of
 * this class and invoke mark () API at the desired location. Once you decide to
 * generate a report, invoke getReport (), getSortedReport () or dump () API.
 */
public class PerformanceTracker {
	private static final String loggerName = "PerformanceTracker"; 

	private String label;

	/** The last recorded time, measured in ms */
	private long lastTime;

	/** List of checkpoints */
	private List<Checkpoint> checkpoints;

	/**
	 * 
	 * Create a new PerformanceTracker to track the time between 2 points
	 * 
	 * @param lbl
	 *            the name/alias used to identify the tracker
	 */
	public PerformanceTracker(String lbl) {
		this.lastTime = System.currentTimeMillis();
		this.checkpoints = new ArrayList<Checkpoint>();
		this.label = lbl;
	}

	/**
	 * Creates a checkpoint. Elapsed time is measured between this call and the
	 * last invocation. <br>
	 * The checkpoints are not sorted and their relative position is used when
	 * presenting the report.
	 * 
	 * @param checkpointName
	 *            the name of the checkpoint
	 */
	public void mark(String checkpointName) {
		checkpoints.add(new Checkpoint(this, lastTime, checkpointName));
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * @return the list of all recorded checkpoints, sorted descending by elapsed time
	 */
	public List<String> getSortedReport() {
		List<Checkpoint> duplicate = new ArrayList<Checkpoint> ();
		duplicate.addAll(this.checkpoints);
		Collections.sort(duplicate);
		List<String> out = new ArrayList<String> ();
		for (Checkpoint cp: duplicate) {
			out.add(cp.toString());
		}
		return out;
	}

	/**
	 * @return the list of all recorded checkpoints (not sorted)
	 */
	public List<String> getReport() {
		List<String> result = new ArrayList<String>();
		for (Checkpoint cp : this.checkpoints) {
			result.add(cp.toString());
		}
		return result;

	}

	/**
	 * Generates a sorted report and writes it to the log
	 */
	public void dump() {
		PerfLog.log (PerfLog.DEBUG, loggerName, StringDecoder.decode("") + label + StringDecoder.decode(""));
		try {
			List<String> msgs = getSortedReport();
			for (String msg : msgs) {
				PerfLog.log (PerfLog.DEBUG, loggerName, msg);
			}
		} catch (Throwable e) {
			PerfLog.log (PerfLog.ERROR, loggerName,  StringDecoder.decode("") + e.getMessage());
		}
		PerfLog.log (PerfLog.DEBUG, loggerName, StringDecoder.decode("") + label + StringDecoder.decode(""));
	}
}
