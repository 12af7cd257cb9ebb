package com.velronia.common.tracking;

/**
 * What happened to a file that ActivityTracker records.
 */
public enum TrackEvent {
	/**
	 * name() of each constant is written to the activity list, so renaming one changes the entries
	 * written.
	 */
	UPLOAD, SAVE, DELETE, RENAME
}
