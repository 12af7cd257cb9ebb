package com.velronia.common.tracking;

import java.io.File;

/**
 * Records what users do with files (who, from where, through which client, into which shared
 * folder) in the server's recent-activity list, sradef.build.ActivityTracker.
 */
public class ActivityTracker {

	private static ActivityTracker instance;

	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	/**
	 * @param source what reports the event, or null
	 * @param category the list the entry is filed under (the shared folder)
	 * @return the number of entries now in the list
	 */
	public int track(Object source, File file, TrackEvent event, String user, String address, String via,
			String endUserEmail, String category, long size) {
		StringBuilder origin = new StringBuilder(String.valueOf(user)).append('@').append(address);
		if (endUserEmail != null && endUserEmail.length() > 0) {
			origin.append(' ').append(endUserEmail);
		}
		StringBuilder detail = new StringBuilder(file.getPath());
		// The size is added only when positive; a via value only when non-empty.
		if (size > 0) {
			detail.append(' ').append(size);
		}
		if (via != null && via.length() > 0) {
			detail.append(' ').append(via);
		}
		// A null category is filed as the empty one; the file and event must not be null.
		return com.velronia.sradef.build.ActivityTracker.getInstance().record(origin.toString(), event.name(),
				detail.toString(), category == null ? "" : category);
	}
}
