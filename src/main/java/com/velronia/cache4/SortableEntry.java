package com.velronia.cache4;

/**
 * Wraps an index and a priority value.
 * Instances are ordered by the priority.
 * 
 */
public class SortableEntry implements Comparable<SortableEntry> {

	private int priority;

	private int index;

	public int compareTo(final SortableEntry entry) {
		if (this.priority - entry.priority < 0) {
			return -1;
		} else if (this.priority - entry.priority > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	public int getIndex() {
		return index;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setIndex(final int index) {
		this.index = index;
	}
}
