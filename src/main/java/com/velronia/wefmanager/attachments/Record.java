/*
 * Plain holder of a count, a timestamp and a label.
 */
package com.velronia.wefmanager.attachments;

class Record {
	
	int count = 0;
	long timestamp = 0L;
	String label = null;
}
