/*
 * Callback that is handed a RecordEntry through onRecord.
 */
package com.velronia.cache3;

import com.velronia.core.util.RecordEntry;

public interface RecordListener {

	public void onRecord(RecordEntry r);
}
