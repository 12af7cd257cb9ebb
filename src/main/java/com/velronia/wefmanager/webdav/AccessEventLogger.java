/*
 * Records WebDAV change events as database rows, doing each insert on a new background thread so
 * onChange returns without waiting for the database. onChange drops events whose old file name
 * equals the readme name from SessionWebResource, then logAccessEvent borrows a pooled connection,
 * inserts one record and releases the connection in a finally block. The record holds raw and
 * lower-cased directory and file names, old and new, plus hash codes of the lower-cased joined
 * paths, with normalizeKey turning null names into empty strings.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.common.audit.ChangeEvent;
import com.velronia.common.audit.ChangeListener;
import com.velronia.common.audit.ResourceRootBase;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.wefmanager.database.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes WebDAV change events to the database.
 * 
 *
 */
public class AccessEventLogger implements ChangeListener {

	@Override
	public String getName() {
		return unnamed.A.F("");
	}
	
	@Override
	public void onChange(final ChangeEvent event_) {
		// equals is called on the readme name, so a null old file name fails the test instead of
		// throwing.
		if (SessionWebResource.getReadmeFileName().equals(event_.getOldFileName())) return;
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				try {
					Thread.currentThread().setName(unnamed.A.F("") + System.currentTimeMillis());
					logAccessEvent(event_);
				}
				catch (Throwable th_) {
					// Any failure, including a non-numeric id or an SQL error, is logged here and
					// ends only this thread.
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + th_.getMessage());
				}
			}
		};
		// Each event gets its own thread, so inserts from events arriving close together may
		// finish in any order.
		new Thread(runnable).start();
	}

	/**
	 * Returns an empty string for a null key value, otherwise the key value,
	 * lower-cased when requested.
	 * 
	 * @param keyValue_	Key value
	 * @param reduceCase_  Flag to indicate if lower_case should be applied to incoming keyvalue
	 * @return the normalized key value
	 */
	public static String normalizeKey(String keyValue_, boolean reduceCase_) {
		if (keyValue_ == null) return "";
		if (reduceCase_) return keyValue_.toLowerCase();
		return keyValue_;
	}
	
	/**
	 * @param event_
	 * @throws SQLException
	 */
	private void logAccessEvent(ChangeEvent event_) throws SQLException {
		Connection con = ConnectionPool.getInstance().getConnection();
		Record rcd = new Record(con);
		try {
			// The joined path is concatenated before normalizeKey runs, so a null directory or
			// file name appears as the text "null" in the hashed value.
			rcd.assignAndInsert(
					Integer.parseInt(event_.id),
					new Timestamp(System.currentTimeMillis()),
					event_.getHost(),
					event_.getClientIp(),
					ResourceRootBase.formatTime(event_.time),
					event_.category,
					event_.level,
					event_.tag,
					normalizeKey(event_.getDirectory(), false),
					normalizeKey(event_.getFileName(), false),
					normalizeKey(event_.getDirectory(), true),
					normalizeKey(event_.getFileName(), true),
					normalizeKey(event_.getDirectory() + "" + event_.getFileName(), true).hashCode(),
					normalizeKey(event_.getOldDirectory(), false),
					normalizeKey(event_.getOldFileName(), false),
					normalizeKey(event_.getOldDirectory(), true),
					normalizeKey(event_.getOldFileName(), true),
					normalizeKey(event_.getOldDirectory() + "" + event_.getOldFileName(), true).hashCode(),
					event_.detail
					);
		} finally {
			// Runs even when the insert throws, so the pool always gets the connection back.
			ConnectionPool.getInstance().releaseConnection(con);
		}
	}
}
