package com.velronia.wefmanager.cache;

import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.io.File;

/**
 * A lock on one file, given by the mounting point of its tracked folder and its path below it.
 * LockedFileRegistry keeps these by the physical file.
 */
public class LockedFileEntry {

	/** How long a lock lasts unless an expiry is given: one day. */
	static final long DEFAULT_DURATION = 24 * 60 * 60 * 1000L;

	private String mountingPoint;
	private String path;
	private String lockedBy;
	private long lockedAt;
	private long expiresOn;

	/**
	 * Leaves every field unset, so expiresOn stays 0, which isExpired reads as never expiring.
	 */
	public LockedFileEntry() {
	}

	public LockedFileEntry(String mountingPoint, String path) {
		this.mountingPoint = mountingPoint;
		this.path = path;
		this.lockedAt = System.currentTimeMillis();
		// The lock runs DEFAULT_DURATION from now: locked at 1,000 ms, it expires at 86,401,000
		// ms.
		this.expiresOn = lockedAt + DEFAULT_DURATION;
	}

	/**
	 * @return the physical file, or null when the mounting point is not a known tracked folder
	 */
	public File getFile() {
		if (mountingPoint == null || path == null) {
			return null;
		}
		// The item is looked up by label or name, ignoring case, on every call, so a renamed or
		// removed item makes this null.
		TrackedItem item = ItemRegistry.getInstance().findItem(mountingPoint);
		if (item == null) {
			return null;
		}
		return new File(item.getRootPath(), path);
	}

	public String getOwner() {
		return lockedBy;
	}

	/** A lock is active when it has an owner and a file. */
	public boolean isActive() {
		// An empty owner counts as no owner.
		return lockedBy != null && lockedBy.length() > 0 && mountingPoint != null && path != null;
	}

	public boolean isExpired() {
		// An expiry of zero or less never expires.
		return expiresOn > 0 && expiresOn < System.currentTimeMillis();
	}

	public String getMountingPoint() {
		return mountingPoint;
	}

	public void setMountingPoint(String mountingPoint) {
		this.mountingPoint = mountingPoint;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public long getLockedAt() {
		return lockedAt;
	}

	public void setLockedAt(long lockedAt) {
		this.lockedAt = lockedAt;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}
}
