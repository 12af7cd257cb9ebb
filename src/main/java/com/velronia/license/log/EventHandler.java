/*
 * A callback that is handed PerfEvent records to process.
 */
package com.velronia.license.log;

public interface EventHandler {
	void handle(PerfEvent event);
}
