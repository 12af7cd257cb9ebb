package com.velronia.common.audit;

import com.velronia.common.util.log.LogTarget;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named root of resources whose changes are written to a log store.
 */
public abstract class ResourceRootBase {

	public abstract String getName();

	protected abstract LogTarget getStore();

	/** @return the time as the audit log writes it */
	public static String formatTime(long time) {
		// A new format for each call, because SimpleDateFormat is not thread-safe; it uses the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
