package com.velronia.util;

/**
 * FlaggedBase adds a boolean flag to FolderStats.
 */
public class FlaggedBase extends FolderStats {

	private boolean flag;

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public FlaggedBase(int count, long size) {
		super(count, size);
	}
}
